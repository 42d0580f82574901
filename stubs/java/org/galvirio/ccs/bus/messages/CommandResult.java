/*
 * Stand-in for the agents' framework: the outcome of a command: its result, or the exception it threw.
 */
package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

public class CommandResult extends BusMessage<Serializable, Serializable> {

    private static final long serialVersionUID = 1L;
    private final boolean success;

    public CommandResult(Serializable result, boolean success) {
        super(result);
        this.success = success;
    }

    public boolean wasSuccessful() {
        return success;
    }

    /** The command's return value, or the Throwable it failed with. */
    public Object getResult() {
        return getObject();
    }
}

/*
 * Stand-in for the agents' framework: an agent refused a command.
 */
package org.galvirio.ccs.bus.messages;

public class CommandNack extends BusMessage<String, String> {

    private static final long serialVersionUID = 1L;

    public CommandNack(String reason) {
        super(reason);
    }

    public String getReason() {
        return getObject();
    }
}

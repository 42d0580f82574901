/*
 * Stand-in for the agents' framework: a status message an agent publishes; its encoded data is the payload in plain form.
 */
package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

public abstract class StatusMessage<T extends Serializable, U> extends BusMessage<T, U> {

    private static final long serialVersionUID = 1L;

    protected StatusMessage(T object) {
        super(object);
    }

    @SuppressWarnings("unchecked")
    public U getEncodedData() {
        return (U) getObject();
    }
}

/*
 * Stand-in for the agents' framework: an agent accepted a command; it may ask the sender to wait longer for the result.
 */
package org.galvirio.ccs.bus.messages;

import java.time.Duration;

public class CommandAck extends BusMessage<Duration, Duration> {

    private static final long serialVersionUID = 1L;

    /** @param timeout time the result may take, or null for the sender's own */
    public CommandAck(Duration timeout) {
        super(timeout);
    }

    public Duration getTimeout() {
        return getObject();
    }
}

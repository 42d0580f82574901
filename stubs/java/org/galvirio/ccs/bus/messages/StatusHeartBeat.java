/*
 * Stand-in for the agents' framework: the periodic sign of life of an agent; the payload is its period in milliseconds.
 */
package org.galvirio.ccs.bus.messages;

public class StatusHeartBeat extends StatusMessage<Integer, Integer> {

    private static final long serialVersionUID = 1L;

    public StatusHeartBeat(int periodMillis) {
        super(periodMillis);
    }
}

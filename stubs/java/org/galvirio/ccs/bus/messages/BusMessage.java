/*
 * Stand-in for the agents' framework: the base of every message on the bus: its origin, time and payload.
 */
package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * @param <T> type of the payload
 * @param <U> type of the payload's encoded form (see StatusMessage.getEncodedData)
 */
public abstract class BusMessage<T extends Serializable, U> implements Serializable {

    private static final long serialVersionUID = 1L;
    private AgentInfo origin;
    private final CCSTimeStamp timeStamp = CCSTimeStamp.currentTime();
    private final T object;

    protected BusMessage(T object) {
        this.object = object;
    }

    public AgentInfo getOriginAgentInfo() {
        return origin;
    }

    /** Set by the messaging layer when the message is sent. */
    public void setOriginAgentInfo(AgentInfo origin) {
        this.origin = origin;
    }

    public CCSTimeStamp getCCSTimeStamp() {
        return timeStamp;
    }

    /** Milliseconds since the epoch. */
    public long getTimeStamp() {
        return timeStamp.getUTCInstant().toEpochMilli();
    }

    public T getObject() {
        return object;
    }

    public String getSummary() {
        return getClass().getSimpleName() + " from " + origin;
    }

    @Override
    public String toString() {
        return getSummary() + (object == null ? "" : ": " + object);
    }
}

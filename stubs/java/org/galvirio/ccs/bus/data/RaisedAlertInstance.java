/*
 * Stand-in for the agents' framework: one raising of an alert, with its level, time and cause.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

import org.galvirio.ccs.bus.states.AlertState;

public class RaisedAlertInstance implements Serializable {

    private static final long serialVersionUID = 1L;
    private final AlertState state;
    private final long timestamp;
    private final String cause;

    public RaisedAlertInstance(AlertState state, long timestamp, String cause) {
        this.state = state;
        this.timestamp = timestamp;
        this.cause = cause;
    }

    public AlertState getAlertState() {
        return state;
    }

    /** Milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public String getCause() {
        return cause;
    }
}

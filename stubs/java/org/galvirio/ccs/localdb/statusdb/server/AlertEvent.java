/*
 * Stand-in for the status database server: one recorded change of an alert.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import org.galvirio.ccs.bus.states.AlertState;

public class AlertEvent {

    private long time;
    private AlertState severity;
    private String cause;

    public AlertEvent() {
    }

    public AlertEvent(long time, AlertState severity, String cause) {
        this.time = time;
        this.severity = severity;
        this.cause = cause;
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return time;
    }

    public AlertState getSeverity() {
        return severity;
    }

    public String getCause() {
        return cause;
    }
}

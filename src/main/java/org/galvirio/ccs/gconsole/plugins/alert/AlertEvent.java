package org.galvirio.ccs.gconsole.plugins.alert;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;

/**
 * An agent's raised alerts changed: its current summary, and the alert raised, or null when alerts
 * were cleared.
 */
public class AlertEvent {

    private final String source;
    private final RaisedAlertSummary summary;
    private final Alert alert;

    public AlertEvent(String source, RaisedAlertSummary summary, Alert alert) {
        this.source = source;
        this.summary = summary;
        this.alert = alert;
    }

    /** The agent's name. */
    public String getSource() {
        return source;
    }

    public RaisedAlertSummary getSummary() {
        return summary;
    }

    public Alert getAlert() {
        return alert;
    }
}

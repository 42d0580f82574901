/*
 * Stand-in for the agents' framework: an agent raised (or changed the level of) an alert; carries the agent's current alert summary.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;

public class StatusRaisedAlert extends StatusMessage<RaisedAlertSummary, RaisedAlertSummary> {

    private static final long serialVersionUID = 1L;
    private final Alert alert;
    private final AlertState state;
    private final String cause;

    public StatusRaisedAlert(RaisedAlertSummary summary, Alert alert, AlertState state, String cause) {
        super(summary);
        this.alert = alert;
        this.state = state;
        this.cause = cause;
    }

    public RaisedAlertSummary getRaisedAlertSummary() {
        return getObject();
    }

    public Alert getRaisedAlert() {
        return alert;
    }

    public AlertState getAlertState() {
        return state;
    }

    public String getCause() {
        return cause;
    }
}

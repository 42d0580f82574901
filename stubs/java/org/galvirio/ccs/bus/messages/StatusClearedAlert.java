/*
 * Stand-in for the agents' framework: an agent cleared alerts; carries the agent's current alert summary.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.RaisedAlertSummary;

public class StatusClearedAlert extends StatusMessage<RaisedAlertSummary, RaisedAlertSummary> {

    private static final long serialVersionUID = 1L;
    private final String[] ids;

    public StatusClearedAlert(RaisedAlertSummary summary, String... ids) {
        super(summary);
        this.ids = ids;
    }

    public RaisedAlertSummary getRaisedAlertSummary() {
        return getObject();
    }

    public String[] getClearAlertIds() {
        return ids.clone();
    }
}

/*
 * Stand-in for the agents' framework: the alerts an agent currently holds raised, by id.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RaisedAlertSummary implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, RaisedAlertHistory> histories = new LinkedHashMap<>();

    public RaisedAlertSummary() {
    }

    /** A copy of another summary, so a message can carry the state of one moment. */
    public RaisedAlertSummary(RaisedAlertSummary other) {
        other.histories.forEach((id, h) -> {
            RaisedAlertHistory copy = new RaisedAlertHistory(h.getLatestAlert());
            h.getRaisedAlertInstancesList().forEach(i -> copy.addAlertInstance(h.getLatestAlert(), i));
            histories.put(id, copy);
        });
    }

    public void addAlert(Alert alert, RaisedAlertInstance instance) {
        histories.computeIfAbsent(alert.getAlertId(), id -> new RaisedAlertHistory(alert)).addAlertInstance(alert, instance);
    }

    public boolean clearAlert(String alertId) {
        return histories.remove(alertId) != null;
    }

    public RaisedAlertHistory getRaisedAlert(String alertId) {
        return histories.get(alertId);
    }

    public Set<RaisedAlertHistory> getAllRaisedAlertHistories() {
        return new LinkedHashSet<>(histories.values());
    }
}

/*
 * Stand-in for the agents' framework: every raising of one alert since it was last cleared.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galvirio.ccs.bus.states.AlertState;

public class RaisedAlertHistory implements Serializable {

    private static final long serialVersionUID = 1L;
    private Alert latestAlert;
    private final List<RaisedAlertInstance> instances = new ArrayList<>();

    public RaisedAlertHistory(Alert alert) {
        latestAlert = alert;
    }

    public void addAlertInstance(Alert alert, RaisedAlertInstance instance) {
        latestAlert = alert;
        instances.add(instance);
    }

    public Alert getLatestAlert() {
        return latestAlert;
    }

    public List<RaisedAlertInstance> getRaisedAlertInstancesList() {
        return Collections.unmodifiableList(instances);
    }

    private RaisedAlertInstance latest() {
        return instances.get(instances.size() - 1);
    }

    public AlertState getLatestAlertState() {
        return latest().getAlertState();
    }

    public long getLatestAlertTimestamp() {
        return latest().getTimestamp();
    }

    public String getLatestAlertCause() {
        return latest().getCause();
    }

    public AlertState getHighestAlertState() {
        AlertState out = AlertState.NOMINAL;
        for (RaisedAlertInstance i : instances) {
            if (i.getAlertState().compareTo(out) > 0) {
                out = i.getAlertState();
            }
        }
        return out;
    }
}

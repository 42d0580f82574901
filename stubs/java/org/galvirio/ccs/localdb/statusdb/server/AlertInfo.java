/*
 * Stand-in for the status database server: an alert an agent has raised.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.util.ArrayList;
import java.util.List;

public class AlertInfo {

    /** The alerts of an agent, as the server sends them. */
    public static class AlertInfoList {

        public List<AlertInfo> list = new ArrayList<>();
    }

    private String alertId;
    private String subsystemName;
    private String alertDescription;

    public AlertInfo() {
    }

    public AlertInfo(String alertId, String subsystemName, String alertDescription) {
        this.alertId = alertId;
        this.subsystemName = subsystemName;
        this.alertDescription = alertDescription;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    public String getAlertDescription() {
        return alertDescription;
    }
}

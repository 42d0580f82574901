/*
 * Contract for a view fed with subsystem monitoring data: a full state builds the channels, then
 * values, limits and state bits update them, and subsystems can be disabled.
 */
package org.galvirio.ccs.subsystem.monitor.ui;

import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;

public interface MonitorTrendingView {

    void setSubsystems(String... sNames);

    void updateTableModel(String sName, MonitorFullState s);

    void updateTableValue(String sName, String cName, double value);

    void updateTableLimit(String sName, String cName, String limName, String value);

    void updateTableState(String sName, MonitorState status);

    void disableSystem(String sName);
}

/*
 * Wraps a MonitorGui.Panel so it can be registered wherever an AgentStatusListener is expected,
 * keeping the wrapped panel in a final field fixed at construction.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import org.galvirio.ccs.gconsole.agent.AgentStatusEvent;
import org.galvirio.ccs.gconsole.agent.AgentStatusListener;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorGui;

public class AdapterMonitorGuiPanel implements AgentStatusListener {
    /**
     * Final and assigned only in the constructor, so each adapter stays bound to one panel for its
     * lifetime.
     */
    private final MonitorGui.Panel monPanel;

    public AdapterMonitorGuiPanel (MonitorGui.Panel monitorPanel) {
        // Stores the reference exactly as passed; a null argument is accepted without a check.
        this.monPanel = monitorPanel;
    }

    
    @Override
    public void connect(AgentStatusEvent ase) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect(AgentStatusEvent ase) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void statusChanged(AgentStatusEvent ase) {
        throw new UnsupportedOperationException();
    }

    
}

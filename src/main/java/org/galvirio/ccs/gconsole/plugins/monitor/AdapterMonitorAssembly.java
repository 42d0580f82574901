/*
 * Wraps a MonitorAssembly so it can be registered wherever an AgentStatusListener is expected,
 * keeping the wrapped assembly in a final field fixed at construction.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import org.galvirio.ccs.gconsole.agent.AgentStatusEvent;
import org.galvirio.ccs.gconsole.agent.AgentStatusListener;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorAssembly;

public class AdapterMonitorAssembly implements AgentStatusListener  {

    /**
     * Set once in the constructor and never reassigned, so each adapter stays bound to one
     * assembly for its lifetime.
     */
    private final MonitorAssembly monAss;            

    public AdapterMonitorAssembly(MonitorAssembly monitorAssembly) {
        // Stores the reference exactly as passed; a null argument is accepted without a check.
        this.monAss = monitorAssembly;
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

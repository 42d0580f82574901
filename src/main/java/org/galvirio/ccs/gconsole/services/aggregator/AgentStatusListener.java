package org.galvirio.ccs.gconsole.services.aggregator;

/**
 * Told of agents joining (connect), publishing their channels (configure), channel values
 * changing (statusChanged) and agents leaving (disconnect).
 */
public interface AgentStatusListener {

    void connect(AgentStatusEvent e);

    void configure(AgentStatusEvent e);

    void statusChanged(AgentStatusEvent e);

    void disconnect(AgentStatusEvent e);
}

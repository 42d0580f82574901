package org.galvirio.ccs.gconsole.services.aggregator;

import java.util.List;
import java.util.Map;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A change of agents' channels: the agents concerned, the channels added or removed, and the
 * channels whose attributes changed with the keys that did.
 */
public class AgentStatusEvent {

    private final List<AgentInfo> agents;
    private final List<AgentChannel> added;
    private final List<AgentChannel> removed;
    private final Map<AgentChannel, List<String>> changes;

    public AgentStatusEvent(List<AgentInfo> agents, List<AgentChannel> added, List<AgentChannel> removed,
            Map<AgentChannel, List<String>> changes) {
        this.agents = agents;
        this.added = added;
        this.removed = removed;
        this.changes = changes;
    }

    public List<AgentInfo> getAgents() {
        return agents;
    }

    public List<AgentChannel> getAddedChannels() {
        return added;
    }

    public List<AgentChannel> getRemovedChannels() {
        return removed;
    }

    public Map<AgentChannel, List<String>> getStatusChanges() {
        return changes;
    }

    /** True if no channel was added, removed or changed. */
    public boolean isEmpty() {
        return added.isEmpty() && removed.isEmpty() && changes.isEmpty();
    }
}

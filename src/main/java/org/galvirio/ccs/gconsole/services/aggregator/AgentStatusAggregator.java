/*
 * Builds a channel map for each agent from bus messages and passes events on to the registered
 * listeners. A dictionary message replaces an agent's whole map and fires configure; a data
 * message updates values in the existing map and fires statusChanged with the channels whose set
 * reported a change; presence events fire connect and disconnect. The map is guarded by
 * synchronizing on it, and the listener list is copy-on-write, so listeners can be added or
 * removed while events are being fired.
 */
package org.galvirio.ccs.gconsole.services.aggregator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.messages.StatusDataProviderDictionary;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;

/**
 * Turns the channels and values the agents publish into channels, and tells its listeners, each
 * through its filter's agents, of agents joining and leaving, channels published and values
 * changing. A listener added late is told of the channels already known. Channels of an agent
 * that left lose their value.
 */
public class AgentStatusAggregator {

    /**
     * accepts lets an agent through when there is no filter, when the filter's agent set is null,
     * or when that set contains the agent's name.
     */
    private record Entry(AgentStatusListener listener, AgentChannelsFilter filter) {

        boolean accepts(AgentInfo agent) {
            return filter == null || filter.getAgents() == null || filter.getAgents().contains(agent.getName());
        }
    }

    /**
     * Channels by agent, then by path inside the agent; the insertion order is kept, so a late
     * listener hears of agents in that order.
     */
    private final Map<AgentInfo, Map<String, BasicChannel>> channels = new LinkedHashMap<>();
    private final List<Entry> listeners = new CopyOnWriteArrayList<>();

    public AgentStatusAggregator(AgentMessagingLayer messaging) {
        messaging.addBusMessageListener(m -> {
            AgentInfo agent = m.getOriginAgentInfo();
            // A new dictionary replaces any earlier map for the agent, so channels it no longer
            // lists are dropped and the old channel objects stop being updated.
            if (m instanceof StatusDataProviderDictionary) {
                Map<String, BasicChannel> map = new LinkedHashMap<>();
                for (DataProviderInfo info : ((StatusDataProviderDictionary) m).getDataProviderDictionary().getDataProviderInfos()) {
                    map.put(info.getPath(), new BasicChannel(agent, info.getPath(), info.getAttributes()));
                }
                // Only access to the map is locked; listeners are called outside the lock.
                synchronized (channels) {
                    channels.put(agent, map);
                }
                fire(agent, e -> e.configure(new AgentStatusEvent(List.of(agent), new ArrayList<>(map.values()), List.of(), Map.of())));
            } else if (m instanceof StatusSubsystemData) {
                Map<String, BasicChannel> map;
                synchronized (channels) {
                    map = channels.get(agent);
                }
                // Data from an agent whose dictionary has not arrived, or that has left, are
                // ignored.
                if (map != null) {
                    Map<AgentChannel, List<String>> changes = new LinkedHashMap<>();
                    ((StatusSubsystemData) m).getEncodedData().forEach((path, value) -> {
                        BasicChannel c = map.get(path);
                        // A path missing from the dictionary is skipped, and a channel counts as
                        // changed only when set returns true.
                        if (c != null && c.set(value)) {
                            changes.put(c, List.of(AgentChannel.Key.VALUE));
                        }
                    });
                    // Fired even when no value changed, in which case the change map is empty.
                    fire(agent, e -> e.statusChanged(new AgentStatusEvent(List.of(agent), List.of(), List.of(), changes)));
                }
            }
        });
        messaging.addAgentPresenceListener(new AgentPresenceListener() {
            @Override
            public void connected(AgentInfo... agents) {
                for (AgentInfo agent : agents) {
                    // Connect events carry only the agent, with no channels.
                    fire(agent, e -> e.connect(new AgentStatusEvent(List.of(agent), List.of(), List.of(), Map.of())));
                }
            }

            @Override
            public void disconnected(AgentInfo... agents) {
                for (AgentInfo agent : agents) {
                    Map<String, BasicChannel> map;
                    synchronized (channels) {
                        // Once the map is removed, data arriving later for this agent are ignored
                        // until a new dictionary arrives.
                        map = channels.remove(agent);
                    }
                    List<AgentChannel> removed = map == null ? List.of() : new ArrayList<>(map.values());
                    // Values are cleared before listeners hear of the disconnect, so a listener
                    // reading the removed channels sees no value.
                    removed.forEach(c -> ((BasicChannel) c).set(AgentChannel.Key.VALUE, null));
                    fire(agent, e -> e.disconnect(new AgentStatusEvent(List.of(agent), List.of(), removed, Map.of())));
                }
            }
        });
    }

    private void fire(AgentInfo agent, Consumer<AgentStatusListener> call) {
        // Accepting listeners are called on the calling thread, in the order they were added.
        listeners.stream().filter(e -> e.accepts(agent)).forEach(e -> call.accept(e.listener()));
    }

    /** Adds a listener of the agents its filter accepts (all with a null filter). */
    public void addListener(AgentStatusListener listener, AgentChannelsFilter filter) {
        // The entry is added before the snapshot is taken, so an event fired meanwhile can also
        // reach the listener, and it may hear of an agent both ways.
        Entry entry = new Entry(listener, filter);
        listeners.add(entry);
        Map<AgentInfo, Map<String, BasicChannel>> known;
        synchronized (channels) {
            // The copy is taken under the lock, and configure is called from the copy outside it.
            known = new LinkedHashMap<>(channels);
        }
        known.forEach((agent, map) -> {
            if (entry.accepts(agent)) {
                listener.configure(new AgentStatusEvent(List.of(agent), new ArrayList<>(map.values()), List.of(), Map.of()));
            }
        });
    }

    public void removeListener(AgentStatusListener listener) {
        // Removes, by identity, every entry of this listener, whatever its filter.
        listeners.removeIf(e -> e.listener() == listener);
    }
}

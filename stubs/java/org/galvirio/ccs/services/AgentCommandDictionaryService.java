/*
 * Stand-in for the agents' framework: keeps the command dictionaries the agents on the bus publish
 * and tells listeners when an agent's dictionaries arrive (ADDED), when it leaves (REMOVED) and
 * when its lock changes (UPDATED). A listener added late is told ADDED for the agents already known.
 */
package org.galvirio.ccs.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusCommandDictionary;
import org.galvirio.ccs.bus.messages.StatusLock;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.SupportedOption;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;

public class AgentCommandDictionaryService {

    /** The option that lets a command lock its agent for its own run. */
    public static final SupportedOption withLockOption = new SupportedOption("withLock",
            "Locks the agent for the duration of the command");

    public interface AgentCommandDictionaryListener {

        void handleEvent(AgentCommandDictionaryEvent e);
    }

    public static class AgentCommandDictionaryEvent {

        public enum EventType {
            ADDED, REMOVED, UPDATED
        }

        private final AgentInfo agent;
        private final EventType type;
        private final Map<String, Dictionary> dictionary;

        AgentCommandDictionaryEvent(AgentInfo agent, EventType type, Map<String, Dictionary> dictionary) {
            this.agent = agent;
            this.type = type;
            this.dictionary = dictionary;
        }

        public AgentInfo getAgentInfo() {
            return agent;
        }

        public EventType getEventType() {
            return type;
        }

        /** Dictionaries by component path; empty for REMOVED. */
        public Map<String, Dictionary> getDictionary() {
            return dictionary;
        }
    }

    private final Map<AgentInfo, Map<String, Dictionary>> known = new LinkedHashMap<>();
    private final List<AgentCommandDictionaryListener> listeners = new CopyOnWriteArrayList<>();

    public AgentCommandDictionaryService(AgentMessagingLayer messaging) {
        messaging.addBusMessageListener(m -> {
            AgentInfo agent = m.getOriginAgentInfo();
            if (m instanceof StatusCommandDictionary) {
                Map<String, Dictionary> d = ((StatusCommandDictionary) m).getDictionaries();
                synchronized (known) {
                    known.put(agent, d);
                }
                fire(new AgentCommandDictionaryEvent(agent, AgentCommandDictionaryEvent.EventType.ADDED, d));
            } else if (m instanceof StatusLock && isKnown(agent)) {
                fire(new AgentCommandDictionaryEvent(agent, AgentCommandDictionaryEvent.EventType.UPDATED, Map.of()));
            }
        });
        messaging.addAgentPresenceListener(new AgentPresenceListener() {
            @Override
            public void disconnected(AgentInfo... agents) {
                for (AgentInfo agent : agents) {
                    synchronized (known) {
                        known.remove(agent);
                    }
                    fire(new AgentCommandDictionaryEvent(agent, AgentCommandDictionaryEvent.EventType.REMOVED, Map.of()));
                }
            }
        });
    }

    private boolean isKnown(AgentInfo agent) {
        synchronized (known) {
            return known.containsKey(agent);
        }
    }

    private void fire(AgentCommandDictionaryEvent e) {
        listeners.forEach(l -> l.handleEvent(e));
    }

    public void addAgentCommandDictionaryListener(AgentCommandDictionaryListener l) {
        listeners.add(l);
        Map<AgentInfo, Map<String, Dictionary>> copy;
        synchronized (known) {
            copy = new LinkedHashMap<>(known);
        }
        copy.forEach((agent, d) -> l.handleEvent(new AgentCommandDictionaryEvent(agent, AgentCommandDictionaryEvent.EventType.ADDED, d)));
    }

    public void removeAgentCommandDictionaryListener(AgentCommandDictionaryListener l) {
        listeners.remove(l);
    }
}

/*
 * Each channel is bound to one agent and one path within it, and keeps its attributes in a
 * concurrent map that set updates and get reads. The channel's full path and its text form are
 * built from the agent's name, so they follow whatever name the agent reports.
 */
package org.galvirio.ccs.gconsole.services.aggregator;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A channel whose attributes the aggregator sets as the agent publishes them.
 */
public class BasicChannel implements MutableAgentChannel {

    private final AgentInfo agent;
    private final String localPath;
    /**
     * A ConcurrentHashMap takes no null keys or values, so a null value in the map given to the
     * constructor throws NullPointerException, and set stores a null value by removing the key.
     */
    private final Map<Object, Object> attributes = new ConcurrentHashMap<>();

    public BasicChannel(AgentInfo agent, String localPath, Map<String, ?> attributes) {
        this.agent = agent;
        this.localPath = localPath;
        this.attributes.putAll(attributes);
    }

    @Override
    public String getPath() {
        // For example, agent "ts8" and local path "temp/T1" give "ts8/temp/T1".
        return agent.getName() + "/" + localPath;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public AgentInfo getAgent() {
        return agent;
    }

    @Override
    public String getAgentName() {
        return agent.getName();
    }

    @Override
    public Object get(Object key) {
        return attributes.get(key);
    }

    /** Sets (or, with null, removes) an attribute; true if it changed. */
    @Override
    public boolean set(Object key, Object value) {
        // The previous value, or null if the key was absent, is compared with the new one. Putting
        // 5 over 5, or removing a key that was absent, returns false.
        Object old = value == null ? attributes.remove(key) : attributes.put(key, value);
        return !Objects.equals(old, value);
    }

    @Override
    public boolean set(Object value) {
        // The one-argument set stores under Key.VALUE, so get(Key.VALUE) reads it back.
        return set(Key.VALUE, value);
    }

    @Override
    public String toString() {
        return getPath();
    }
}

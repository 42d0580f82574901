/*
 * Stand-in for the agents' framework: the named states of an agent (such as its operating mode).
 */
package org.galvirio.ccs.bus.states;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class StateBundle implements Serializable {

    private static final long serialVersionUID = 1L;
    private final TreeMap<String, String> states = new TreeMap<>();

    public StateBundle(Map<String, String> states) {
        this.states.putAll(states);
    }

    public String getState(String name) {
        return states.get(name);
    }

    /** The states of this bundle that are missing from, or differ in, the other one. */
    public StateBundle diffState(StateBundle other) {
        Map<String, String> diff = new TreeMap<>();
        states.forEach((k, v) -> {
            if (other == null || !Objects.equals(v, other.states.get(k))) {
                diff.put(k, v);
            }
        });
        return new StateBundle(diff);
    }

    @Override
    public String toString() {
        return states.toString();
    }
}

/*
 * Stand-in for the agents' framework: published channel values of an agent, by channel path.
 */
package org.galvirio.ccs.bus.messages;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class StatusSubsystemData extends StatusMessage<TreeMap<String, Serializable>, Map<String, Serializable>> {

    private static final long serialVersionUID = 1L;

    public StatusSubsystemData(Map<String, ? extends Serializable> values) {
        super(new TreeMap<>(values));
    }
}

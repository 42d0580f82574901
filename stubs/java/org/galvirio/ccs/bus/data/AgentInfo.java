/*
 * Stand-in for the agents' framework: identity of an agent on the bus.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Properties;

public class AgentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum AgentType {
        CONSOLE("Console"), WORKER("Worker"), SERVICE("Service"), LISTENER("Listener");

        private final String displayName;

        AgentType(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    private final String name;
    private final AgentType type;
    private final Properties properties;

    public AgentInfo(String name, AgentType type, Properties properties) {
        this.name = name;
        this.type = type;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public AgentType getType() {
        return type;
    }

    public Properties getAgentProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AgentInfo && ((AgentInfo) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

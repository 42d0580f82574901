/*
 * Stand-in for the agents' framework: the configuration an agent runs with.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

public class ConfigurationInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String description;

    public ConfigurationInfo(String description) {
        this.description = description;
    }

    public String getConfigurationDescription() {
        return description;
    }
}

/*
 * Stand-in for the agents' framework: the configuration an agent runs with.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.ConfigurationInfo;

public class StatusConfigurationInfo extends StatusMessage<ConfigurationInfo, ConfigurationInfo> {

    private static final long serialVersionUID = 1L;

    public StatusConfigurationInfo(ConfigurationInfo info) {
        super(info);
    }

    public ConfigurationInfo getConfigurationInfo() {
        return getObject();
    }
}

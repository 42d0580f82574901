/*
 * Stand-in for the agents' framework: an agent announcing itself.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.AgentInfo;

public class StatusAgentInfo extends StatusMessage<AgentInfo, AgentInfo> {

    private static final long serialVersionUID = 1L;

    public StatusAgentInfo(AgentInfo info) {
        super(info);
    }

    public AgentInfo getAgentInfo() {
        return getObject();
    }
}

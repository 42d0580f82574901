package org.galvirio.ccs.plugin.jas3.dictionary;

import java.util.List;

/**
 * Lists the connected agents for an AgentListPanel.
 */
public interface CommandListener {

    List<String> getConnectedAgents();
}

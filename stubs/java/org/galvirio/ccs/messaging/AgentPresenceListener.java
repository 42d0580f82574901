/*
 * Stand-in for the agents' framework: told when agents join or leave the bus.
 */
package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.data.AgentInfo;

public interface AgentPresenceListener {

    default void connected(AgentInfo... agents) {
    }

    default void disconnected(AgentInfo... agents) {
    }
}

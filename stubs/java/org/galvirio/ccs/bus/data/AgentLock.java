/*
 * Stand-in for the agents' framework: a lock that one agent (usually a console) holds on another.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

public class AgentLock implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String owner;
    private final String lockedAgent;

    public AgentLock(String owner, String lockedAgent) {
        this.owner = owner;
        this.lockedAgent = lockedAgent;
    }

    /** Name of the agent that holds the lock. */
    public String getAgentName() {
        return owner;
    }

    public String getLockedAgent() {
        return lockedAgent;
    }

    @Override
    public String toString() {
        return lockedAgent + " locked by " + owner;
    }
}

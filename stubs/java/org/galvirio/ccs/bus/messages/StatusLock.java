/*
 * Stand-in for the agents' framework: an agent's lock changed; the lock is null when the agent is free.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.AgentLock;

public class StatusLock extends StatusMessage<AgentLock, AgentLock> {

    private static final long serialVersionUID = 1L;
    private final int level;

    public StatusLock(AgentLock lock, int level) {
        super(lock);
        this.level = level;
    }

    public AgentLock getLock() {
        return getObject();
    }

    /** The lock holder's level. */
    public int getLevel() {
        return level;
    }
}

/*
 * Stand-in for the agents' framework: locks this console takes on agents, and its level on each.
 * The highest level a user may take is a setting (ccs.lock.maxLevel, default 3).
 */
package org.galvirio.ccs.services;

import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.messaging.AgentMessagingLayer;

public class AgentLockService {

    private final AgentMessagingLayer messaging;

    public AgentLockService(AgentMessagingLayer messaging) {
        this.messaging = messaging;
    }

    public void lockAgent(String agent) {
        messaging.lock(agent);
    }

    public void unlockAgent(String agent) {
        messaging.unlock(agent);
    }

    /** The lock on the agent, whoever holds it, or null. */
    public AgentLock getLockForAgent(String agent) {
        return AgentMessagingLayer.getLock(agent);
    }

    /** This console's level on the agent; 0 unless it holds the lock. */
    public int getLevelForAgent(String agent) {
        AgentLock lock = getLockForAgent(agent);
        boolean mine = lock != null && lock.getAgentName().equals(messaging.getAgentInfo().getName());
        return mine ? AgentMessagingLayer.getLockLevel(agent) : 0;
    }

    public void setLevelForAgent(String agent, int level) {
        if (level < 0 || level > getMaxLevel(agent)) {
            throw new IllegalArgumentException("Level " + level + " is not allowed on " + agent + " (0 to " + getMaxLevel(agent) + ")");
        }
        messaging.setLevel(agent, level);
    }

    public int getMaxLevel(String agent) {
        return Integer.getInteger("ccs.lock.maxLevel", 3);
    }
}

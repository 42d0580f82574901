package org.galvirio.ccs.gconsole.services.lock;

/**
 * Lock states of agents as seen by this console.
 */
public class LockService {

    public enum State {
        /** Nobody holds the agent's lock. */
        UNLOCKED,
        /** Another console holds the agent's lock. */
        LOCKED,
        /** This console holds the agent's lock. */
        ATTACHED
    }
}

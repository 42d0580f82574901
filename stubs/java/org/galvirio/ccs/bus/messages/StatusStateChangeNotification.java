/*
 * Stand-in for the agents' framework: a change of an agent's states.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.states.StateBundle;

public class StatusStateChangeNotification extends StatusMessage<StateBundle, StateBundle> {

    private static final long serialVersionUID = 1L;
    private final StateBundle oldState;

    public StatusStateChangeNotification(StateBundle newState, StateBundle oldState) {
        super(newState);
        this.oldState = oldState;
    }

    public StateBundle getNewState() {
        return getObject();
    }

    public StateBundle getOldState() {
        return oldState;
    }
}

/*
 * Stand-in for the agents' framework: the current states of an agent.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.states.StateBundle;

public class StatusStateBundle extends StatusMessage<StateBundle, StateBundle> {

    private static final long serialVersionUID = 1L;

    public StatusStateBundle(StateBundle state) {
        super(state);
    }

    public StateBundle getState() {
        return getObject();
    }
}

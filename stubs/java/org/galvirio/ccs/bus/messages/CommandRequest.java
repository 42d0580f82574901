/*
 * Stand-in for the agents' framework: a command sent to an agent ("agent" or "agent/component").
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.command.TokenizedCommand;

public class CommandRequest extends BusMessage<TokenizedCommand, TokenizedCommand> {

    private static final long serialVersionUID = 1L;
    private final String destination;

    public CommandRequest(String destination, TokenizedCommand command) {
        super(command);
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    /** The agent part of the destination. */
    public String getDestinationAgent() {
        int i = destination.indexOf('/');
        return i < 0 ? destination : destination.substring(0, i);
    }

    public TokenizedCommand getBasicCommand() {
        return getObject();
    }
}

package org.galvirio.ccs.gconsole.services.command;

import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.base.Console;

/**
 * The console's service for sending commands to agents.
 */
public class CommandService {

    /** A new sender over the console's bus connection, with its own handle and timeout. */
    public CommandSender getSender() {
        Console console = Console.getConsole();
        return new CommandSender(console.getMessagingAccess(), console.getScheduler());
    }
}

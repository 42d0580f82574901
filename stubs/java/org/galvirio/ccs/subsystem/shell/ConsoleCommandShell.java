/*
 * Stand-in for the agents' framework: the command shell of a console. A line
 * "agent[/component] command args" is sent over the bus; the shell prints the result, the refusal
 * (nack), the failure or the timeout. The wait for the result is 10 s unless the ack asks for more.
 */
package org.galvirio.ccs.subsystem.shell;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jline.console.ConsoleReader;

import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.command.TokenizedCommand;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.shell.JLineShell;

public class ConsoleCommandShell {

    private static final Pattern LINE = Pattern.compile("(\\S+)\\s+(\\S.*)");
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    public static JLineShell createJLineShell(AgentMessagingLayer messaging, ConsoleReader reader) {
        return new JLineShell(reader, "ccs> ", (line, out) -> execute(messaging, line, out));
    }

    /** Sends a command line and prints its outcome. */
    public static void execute(AgentMessagingLayer messaging, String line, PrintWriter out) throws InterruptedException {
        Matcher m = LINE.matcher(line);
        if (!m.matches()) {
            out.println("Usage: agent[/component] command [arguments]");
            return;
        }
        BlockingQueue<BusMessage<?, ?>> replies = new LinkedBlockingQueue<>();
        messaging.sendCommand(new CommandRequest(m.group(1), new TokenizedCommand(m.group(2))), replies::add);
        Duration timeout = TIMEOUT;
        while (true) {
            BusMessage<?, ?> reply = replies.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (reply == null) {
                out.println("Timed out after " + timeout.toSeconds() + " s waiting for " + m.group(1));
                return;
            } else if (reply instanceof CommandAck) {
                Duration t = ((CommandAck) reply).getTimeout();
                if (t != null) {
                    timeout = t;
                }
            } else if (reply instanceof CommandNack) {
                out.println("Command rejected: " + ((CommandNack) reply).getReason());
                return;
            } else if (reply instanceof CommandResult) {
                CommandResult result = (CommandResult) reply;
                Object value = result.getResult();
                if (!result.wasSuccessful()) {
                    out.println("Command failed: " + value);
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).forEach(out::println);
                } else {
                    out.println(value == null ? "OK" : value);
                }
                return;
            }
        }
    }
}

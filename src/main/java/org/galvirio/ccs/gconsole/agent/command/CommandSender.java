/*
 * Sends each command as one bus request whose replies come back to a callback. send creates a
 * CommandTask and starts its timer before sending. Replies go through onReply, and every ending
 * (reply, send failure or timeout) goes through end. There, CommandTask.end lets only the first
 * ending reach the handle. The handle and timeout are read once per command, so the setters affect
 * only later sends.
 */
package org.galvirio.ccs.gconsole.agent.command;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.command.TokenizedCommand;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.utilities.scheduler.Scheduler;

/**
 * Sends commands over the bus and tells its handle, on the Swing thread, of each ack and outcome.
 * A command with no result within the timeout ends with TIMEOUT; an ack that carries its own
 * timeout gives the command that long from the ack.
 */
public class CommandSender {

    private final AgentMessagingLayer messaging;
    private final Scheduler scheduler;
    private volatile CommandHandle handle = new CommandHandle() {
    };
    private volatile Duration timeout = Duration.ofSeconds(10);

    public CommandSender(AgentMessagingLayer messaging, Scheduler scheduler) {
        this.messaging = messaging;
        this.scheduler = scheduler;
    }

    public void setCommandHandle(CommandHandle handle) {
        this.handle = handle;
    }

    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }

    /**
     * @param destination "agent" or "agent/component"
     * @param arguments the command's arguments and options as text
     */
    public CommandTask send(String destination, String command, String arguments) {
        CommandTask task = new CommandTask();
        // Read once so that every callback for this command uses the same handle, even if
        // setCommandHandle runs meanwhile.
        CommandHandle h = handle;
        // Started before sending, so an ending that comes at once finds the timer already in place
        // and cancels it.
        startTimer(task, h, timeout);
        try {
            // Command and arguments are joined by one space; "status" with "" gives "status ".
            messaging.sendCommand(new CommandRequest(destination, new TokenizedCommand(command + " " + arguments)),
                    reply -> onReply(task, h, reply));
        } catch (RuntimeException x) {
            end(task, h, CommandCode.SEND_FAIL, x);
        }
        return task;
    }

    private void startTimer(CommandTask task, CommandHandle h, Duration t) {
        // CommandTask.setTimeout cancels any pending timer. With the default 10 s and an ack at 3
        // s carrying 60 s, TIMEOUT comes at about 63 s.
        task.setTimeout(scheduler.schedule(() -> end(task, h, CommandCode.TIMEOUT,
                new TimeoutException("No response within " + t.toSeconds() + " s.")), t.toMillis(), TimeUnit.MILLISECONDS));
    }

    private void onReply(CommandTask task, CommandHandle h, BusMessage<?, ?> reply) {
        if (reply instanceof CommandAck) {
            CommandAck ack = (CommandAck) reply;
            if (ack.getTimeout() != null) {
                startTimer(task, h, ack.getTimeout());
            }
            // An ack does not end the task; replies of any other type are ignored.
            SwingUtilities.invokeLater(() -> h.onAck(ack, task));
        } else if (reply instanceof CommandNack) {
            end(task, h, CommandCode.NACK, reply);
        } else if (reply instanceof CommandResult) {
            CommandResult result = (CommandResult) reply;
            end(task, h, result.wasSuccessful() ? CommandCode.SUCCESS : CommandCode.EXEC_FAIL, result.getResult());
        }
    }

    private void end(CommandTask task, CommandHandle h, CommandCode code, Object result) {
        // False once the task has ended, so a result arriving after TIMEOUT is dropped.
        if (task.end()) {
            SwingUtilities.invokeLater(() -> h.onResult(code, result, task));
        }
    }
}

/*
 * Stand-in for the agents' framework: a text console agent. It joins the bus as a console, runs
 * command lines ("agent[/component] command args") and reports their outcome through message(),
 * and hands the log messages of the bus to messageFromBus().
 */
package org.galvirio.ccs.subsystems.console;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.subsystem.shell.ConsoleCommandShell;

public abstract class BaseConsole {

    private static final AtomicInteger count = new AtomicInteger();
    private final AgentMessagingLayer messaging;

    protected BaseConsole() {
        messaging = new AgentMessagingLayer("text-console-" + count.incrementAndGet(), AgentInfo.AgentType.CONSOLE, new Properties());
        messaging.addBusMessageListener(m -> {
            if (m instanceof LogMessage) {
                messageFromBus(m.getOriginAgentInfo().getName() + ": " + ((LogMessage) m).getFormattedDetails());
            }
        });
        messaging.connect();
    }

    protected AgentMessagingLayer getMessagingFactory() {
        return messaging;
    }

    /** Runs a command line and reports its outcome. */
    protected void execute(String line) throws HardwareException {
        StringWriter out = new StringWriter();
        try {
            ConsoleCommandShell.execute(messaging, line, new PrintWriter(out, true));
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
            throw new HardwareException("Interrupted", x);
        } catch (RuntimeException x) {
            message("Error: " + x.getMessage(), true);
            return;
        }
        message(out.toString().stripTrailing(), false);
    }

    /** Leaves the bus. */
    protected void shutdown() {
        messaging.disconnect();
    }

    protected abstract void message(String message, boolean isError);

    protected abstract void messageFromBus(String message);
}

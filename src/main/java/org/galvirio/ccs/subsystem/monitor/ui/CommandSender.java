package org.galvirio.ccs.subsystem.monitor.ui;

/**
 * Sends a command about a channel of a monitoring subsystem, such as changing one of its limits.
 */
public interface CommandSender {

    void sendCommand(String subsystem, String channel, String command, String target, double value);
}

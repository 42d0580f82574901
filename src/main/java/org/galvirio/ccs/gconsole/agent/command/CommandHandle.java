package org.galvirio.ccs.gconsole.agent.command;

import org.galvirio.ccs.bus.messages.CommandAck;

/**
 * Told, on the Swing thread, of the ack and then the outcome of each command a CommandSender sends.
 */
public interface CommandHandle {

    /** Longest text shorten leaves whole. */
    int MAX_LENGTH = 200;

    default void onAck(CommandAck ack, CommandTask source) {
    }

    default void onResult(CommandCode code, Object result, CommandTask source) {
    }

    /**
     * Cuts a text for display to its first line and at most MAX_LENGTH characters, adding "..."
     * when anything was cut; null gives an empty string.
     */
    default String shorten(String text) {
        if (text == null) {
            return "";
        }
        int end = text.indexOf('\n');
        end = Math.min(end < 0 ? text.length() : end, MAX_LENGTH);
        return end < text.length() ? text.substring(0, end) + "..." : text;
    }
}

/*
 * Stand-in for the agents' framework: a log record published by an agent.
 */
package org.galvirio.ccs.bus.messages;

public class LogMessage extends BusMessage<String, String> {

    private static final long serialVersionUID = 1L;
    private final String level;

    /**
     * @param level a java.util.logging level name, such as "WARNING"
     */
    public LogMessage(String level, String text) {
        super(text);
        this.level = level;
    }

    public String getLevel() {
        return level;
    }

    public String getFormattedDetails() {
        return getObject();
    }
}

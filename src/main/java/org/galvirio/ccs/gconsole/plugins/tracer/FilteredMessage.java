package org.galvirio.ccs.gconsole.plugins.tracer;

import java.awt.Color;
import java.util.EnumSet;

import org.galvirio.ccs.bus.messages.BusMessage;

/**
 * A bus message on its way through a message viewer's filter, with the text, color and flags the
 * filter gives it.
 */
public class FilteredMessage {

    public enum Flag {
        /** Beep when the message is shown. */
        ATTENTION
    }

    private final BusMessage<?, ?> message;
    private String text;
    private Color color;
    private EnumSet<Flag> flags;

    public FilteredMessage(BusMessage<?, ?> message) {
        this.message = message;
    }

    /** A copy, for a filter that must not change the original. */
    public FilteredMessage(FilteredMessage other) {
        message = other.message;
        text = other.text;
        color = other.color;
        flags = other.flags == null ? null : EnumSet.copyOf(other.flags);
    }

    public BusMessage<?, ?> getMessage() {
        return message;
    }

    /** The text to show, or null if no filter formatted the message. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /** The flags, or null if there are none. */
    public EnumSet<Flag> getFlags() {
        return flags;
    }

    public void addFlag(Flag flag) {
        if (flags == null) {
            flags = EnumSet.noneOf(Flag.class);
        }
        flags.add(flag);
    }

    /**
     * A property of the bus message, read through its getter: "Level" reads getLevel(). Null if
     * the message has no such property.
     */
    public Object getProperty(String name) {
        String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            return message.getClass().getMethod(getter).invoke(message);
        } catch (ReflectiveOperationException | RuntimeException x) {
            return null;
        }
    }
}

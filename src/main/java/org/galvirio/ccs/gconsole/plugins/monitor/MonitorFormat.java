package org.galvirio.ccs.gconsole.plugins.monitor;

import java.awt.Color;
import java.util.IllegalFormatException;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.gconsole.plugins.alert.LsstAlertPlugin;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * Formats channel fields for display, and colors a value by the channel's limits.
 */
public class MonitorFormat {

    /** The field's text: a value in the channel's format, other attributes as they are. */
    public String format(MonitorField field, AgentChannel channel) {
        Object o = channel == null ? null : channel.get(field.getKey());
        if (o == null) {
            return "";
        }
        Object format = channel.get(AgentChannel.Key.FORMAT);
        if (field == MonitorField.VALUE && format != null && o instanceof Number) {
            try {
                return String.format(format.toString(), o);
            } catch (IllegalFormatException x) {
                return o.toString();
            }
        }
        return o.toString();
    }

    /** Where the value stands against the channel's warning and alarm limits. */
    public AlertState getState(AgentChannel channel) {
        Object o = channel == null ? null : channel.get();
        if (!(o instanceof Number)) {
            return AlertState.NOMINAL;
        }
        double v = ((Number) o).doubleValue();
        if (v < limit(channel, AgentChannel.Key.LOW_ALARM, -Double.MAX_VALUE) || v > limit(channel, AgentChannel.Key.HIGH_ALARM, Double.MAX_VALUE)) {
            return AlertState.ALARM;
        }
        if (v < limit(channel, AgentChannel.Key.LOW_WARN, -Double.MAX_VALUE) || v > limit(channel, AgentChannel.Key.HIGH_WARN, Double.MAX_VALUE)) {
            return AlertState.WARNING;
        }
        return AlertState.NOMINAL;
    }

    private static double limit(AgentChannel channel, String key, double none) {
        Object o = channel.get(key);
        try {
            return o == null ? none : Double.parseDouble(o.toString());
        } catch (NumberFormatException x) {
            return none;
        }
    }

    /** The color of the value: by its state, gray when the channel has no value. */
    public Color getColor(AgentChannel channel) {
        return channel == null || channel.get() == null ? Color.GRAY : LsstAlertPlugin.COLOR.get(getState(channel));
    }
}

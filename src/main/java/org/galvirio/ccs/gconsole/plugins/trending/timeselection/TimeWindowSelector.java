package org.galvirio.ccs.gconsole.plugins.trending.timeselection;

import java.util.List;

import javax.swing.JComboBox;

/**
 * Lets the user choose a time window among the presets: the last 10 minutes, hour, 6 hours or day.
 */
public class TimeWindowSelector extends JComboBox<TimeWindow> {

    private static final long MINUTE = 60_000;
    public static final List<TimeWindow> PRESETS = List.of(
            new TimeWindow("Last 10 minutes", -10 * MINUTE, 0, true),
            new TimeWindow("Last hour", -60 * MINUTE, 0, true),
            new TimeWindow("Last 6 hours", -360 * MINUTE, 0, true),
            new TimeWindow("Last day", -1440 * MINUTE, 0, true));

    public TimeWindowSelector() {
        super(PRESETS.toArray(TimeWindow[]::new));
        setSelectedIndex(1);
    }

    /** The window chosen. */
    public TimeWindow getTimeWindow() {
        return (TimeWindow) getSelectedItem();
    }

    /** The window a compressed string describes; the last hour if it is null or not valid. */
    public TimeWindow getTimeWindow(String compressed) {
        try {
            return TimeWindow.parseCompressedString(compressed);
        } catch (RuntimeException x) {
            return PRESETS.get(1);
        }
    }
}

package org.galvirio.ccs.gconsole.plugins.trending;

import java.awt.Color;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.galvirio.ccs.gconsole.plugins.trending.timeselection.TimeWindow;
import org.galvirio.ccs.gconsole.plugins.trending.timeselection.TimeWindowSelector;

/**
 * The history of one channel over a time window, as shown by a TrendPlotter.
 */
public class Trend {

    /**
     * Metadata a plot can show: on-point kinds as error bars around each value, off-point kinds as
     * lines of their own.
     */
    public enum Meta {
        RMS(true, Color.BLUE, "rms"),
        MINMAX(true, Color.BLUE, "min", "max"),
        ALARM(false, Color.RED, "alarmLow", "alarmHigh"),
        WARNING(false, Color.ORANGE, "warnLow", "warnHigh");

        private final boolean onPoint;
        private final Color color;
        private final List<String> keys;

        Meta(boolean onPoint, Color color, String... keys) {
            this.onPoint = onPoint;
            this.color = color;
            this.keys = List.of(keys);
        }

        public boolean isOnPoint() {
            return onPoint;
        }

        public Color getColor() {
            return color;
        }

        /** The metadata keys of the data this kind shows. */
        public List<String> getKeys() {
            return keys;
        }

        /**
         * The minus and plus error bars of on-point metadata.
         *
         * @param in the values, then the metadata values of each key; a missing value gives no bar
         */
        public double[][] getBars(double[][] in) {
            int n = in[0].length;
            double[] minus = new double[n], plus = new double[n];
            for (int i = 0; i < n; i++) {
                if (this == RMS && i < in[1].length) {
                    minus[i] = plus[i] = in[1][i];
                } else if (this == MINMAX && i < in[1].length && i < in[2].length) {
                    minus[i] = in[0][i] - in[1][i];
                    plus[i] = in[2][i] - in[0][i];
                }
            }
            return new double[][]{minus, plus};
        }

        public static EnumSet<Meta> getOnPointSet() {
            return EnumSet.of(RMS, MINMAX);
        }

        public static EnumSet<Meta> getOffPointSet() {
            return EnumSet.of(ALARM, WARNING);
        }
    }

    private final TrendingChannel channel;
    private TimeWindow timeWindow = TimeWindowSelector.PRESETS.get(1);
    private TrendData data;
    private long[] timeRange;
    private TrendPlotter plotter;

    public Trend(TrendingChannel channel) {
        this.channel = channel;
    }

    public TrendingChannel getChannel() {
        return channel;
    }

    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
        if (plotter != null) {
            plotter.onTimeWindowChange(this);
        }
    }

    /** The time range (ms) of the data, or of the window now while there are none. */
    public long[] getTimeRange() {
        if (timeRange != null) {
            return timeRange;
        }
        long now = System.currentTimeMillis();
        return new long[]{timeWindow.getLowerEdge(now), timeWindow.getUpperEdge(now)};
    }

    public TrendData getData() {
        return data;
    }

    /** New data fetched for the time range (ms); the plotter shows them. */
    void setData(TrendData data, long[] timeRange) {
        this.data = data;
        this.timeRange = timeRange;
        if (plotter != null) {
            plotter.onDataChange(this);
        }
    }

    void onRefreshRequest() {
        if (plotter != null) {
            plotter.onRefreshRequest(this);
        }
    }

    public void setPlotter(TrendPlotter plotter) {
        this.plotter = plotter;
    }

    /**
     * A trend as saved (see TrendPlotter.TrendDescriptor), made from a channel's path.
     */
    public static class Descriptor extends TrendPlotter.TrendDescriptor {

        private static final long serialVersionUID = 1L;

        public Descriptor(String path) {
            setPath(path);
        }

        public String getDisplayPath() {
            return getTitle();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Descriptor d && Objects.equals(getPath(), d.getPath()) && Objects.equals(getTitle(), d.getTitle())
                    && Objects.equals(getTimeWindow(), d.getTimeWindow());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getPath(), getTitle(), getTimeWindow());
        }
    }
}

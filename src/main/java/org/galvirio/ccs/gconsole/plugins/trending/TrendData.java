package org.galvirio.ccs.gconsole.plugins.trending;

import java.util.Map;

/**
 * The history of a channel: times (ms) and values, metadata values by key (such as "rms", "min",
 * "max") at the same times, and limits by key as lines across the time range.
 */
public class TrendData {

    private final long[] time;
    private final double[] value;
    private final Map<String, double[]> meta;
    private final Map<String, Double> limits;

    public TrendData(long[] time, double[] value, Map<String, double[]> meta, Map<String, Double> limits) {
        this.time = time;
        this.value = value;
        this.meta = meta;
        this.limits = limits;
    }

    public long[] getTime() {
        return time;
    }

    public double[] getValue() {
        return value;
    }

    /** The times of the key's values: the point times for metadata, the range's ends for a limit. */
    public long[] getTime(String key) {
        if (limits.containsKey(key)) {
            return time.length == 0 ? new long[0] : new long[]{time[0], time[time.length - 1]};
        }
        return meta.containsKey(key) ? time : new long[0];
    }

    /** The key's values, or an empty array if the data have none. */
    public double[] getValue(String key) {
        if (limits.containsKey(key)) {
            return time.length == 0 ? new double[0] : new double[]{limits.get(key), limits.get(key)};
        }
        return meta.getOrDefault(key, new double[0]);
    }
}

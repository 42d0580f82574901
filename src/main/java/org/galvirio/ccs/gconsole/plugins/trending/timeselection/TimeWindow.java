package org.galvirio.ccs.gconsole.plugins.trending.timeselection;

import java.util.Objects;

/**
 * A time range: fixed edges, or edges relative to the current time (the last hour, say).
 */
public final class TimeWindow {

    private final String name;
    private final long lower;
    private final long upper;
    private final boolean relative;

    /**
     * @param lower,upper milliseconds since the epoch, or offsets from the current time if relative
     */
    public TimeWindow(String name, long lower, long upper, boolean relative) {
        this.name = name;
        this.lower = lower;
        this.upper = upper;
        this.relative = relative;
    }

    public long getLowerEdge(long now) {
        return relative ? now + lower : lower;
    }

    public long getUpperEdge(long now) {
        return relative ? now + upper : upper;
    }

    /** True if the other window has the same edges. */
    public boolean equalsTime(TimeWindow other) {
        return other != null && lower == other.lower && upper == other.upper && relative == other.relative;
    }

    /** "name|lower|upper|R" (relative) or "name|lower|upper|A" (fixed). */
    public String toCompressedString() {
        return name + "|" + lower + "|" + upper + "|" + (relative ? "R" : "A");
    }

    /**
     * @throws IllegalArgumentException if the text is not of toCompressedString's form
     */
    public static TimeWindow parseCompressedString(String s) {
        String[] p = s.split("\\|");
        if (p.length != 4 || !(p[3].equals("R") || p[3].equals("A"))) {
            throw new IllegalArgumentException("Not a time window: " + s);
        }
        return new TimeWindow(p[0], Long.parseLong(p[1]), Long.parseLong(p[2]), p[3].equals("R"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeWindow && equalsTime((TimeWindow) o) && Objects.equals(name, ((TimeWindow) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lower, upper, relative);
    }

    @Override
    public String toString() {
        return name;
    }
}

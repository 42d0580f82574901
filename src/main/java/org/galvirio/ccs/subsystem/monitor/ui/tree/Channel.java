/*
 * Pairs a subsystem name with a channel description, which answers the fixed properties such as
 * name, units, format, page and alarms. Beside that it keeps its own state that callers set: the
 * current value, the two limits and four flags. The limits start as the description's limits;
 * after that they change only through set, never from the description again.
 */
package org.galvirio.ccs.subsystem.monitor.ui.tree;

import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;

/**
 * A monitoring channel of a subsystem: its description, current value, limits and flags.
 */
public class Channel {

    private final String subsystem;
    private final MonitorChan chan;
    /**
     * NaN until a value is set, so a channel that has not been read yet shows no number.
     */
    private double value = Double.NaN;
    private double lowLimit;
    private double highLimit;
    /**
     * Nothing here sets the two limit-changed flags when a limit changes; only their setters do.
     */
    private boolean online, good, lowLimitChanged, highLimitChanged;

    public Channel(String subsystem, MonitorChan chan) {
        this.subsystem = subsystem;
        this.chan = chan;
        lowLimit = chan.getLowLimit();
        highLimit = chan.getHighLimit();
    }

    /** "subsystem/name". */
    public String getPath() {
        // For example, subsystem "thermal" and name "T1" give "thermal/T1".
        return subsystem + "/" + chan.getName();
    }

    public String getSubsystemName() {
        return subsystem;
    }

    public String getName() {
        return chan.getName();
    }

    public String getDescription() {
        return chan.getDescription();
    }

    public String getUnits() {
        return chan.getUnits();
    }

    public String getFormat() {
        return chan.getFormat();
    }

    public int getPage() {
        return chan.getPage();
    }

    public String getLowAlarm() {
        return chan.getLowAlarm();
    }

    public String getHighAlarm() {
        return chan.getHighAlarm();
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getLowLimit() {
        return lowLimit;
    }

    public double getHighLimit() {
        return highLimit;
    }

    /** Sets the value, or a limit (LOW, HIGH); other fields are not numbers. */
    public void set(Field field, double v) {
        // Only VALUE, LOW and HIGH are stored; any other field throws IllegalArgumentException and
        // changes nothing.
        switch (field) {
            case VALUE -> value = v;
            case LOW -> lowLimit = v;
            case HIGH -> highLimit = v;
            default -> throw new IllegalArgumentException("Not a numeric field: " + field);
        }
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isGood() {
        return good;
    }

    public void setGood(boolean good) {
        this.good = good;
    }

    public boolean isLowLimitChanged() {
        return lowLimitChanged;
    }

    public void setLowLimitChanged(boolean changed) {
        lowLimitChanged = changed;
    }

    public boolean isHighLimitChanged() {
        return highLimitChanged;
    }

    public void setHighLimitChanged(boolean changed) {
        highLimitChanged = changed;
    }
}

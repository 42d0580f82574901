/*
 * Stand-in for the agents' framework: description of a channel of a monitoring subsystem.
 */
package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;

public class MonitorChan implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name, description, units, format, lowAlarm, highAlarm;
    private final int page;
    private final double lowLimit, highLimit;

    public MonitorChan(String name, String description, String units, String format, int page,
            double lowLimit, String lowAlarm, double highLimit, String highAlarm) {
        this.name = name;
        this.description = description;
        this.units = units;
        this.format = format;
        this.page = page;
        this.lowLimit = lowLimit;
        this.lowAlarm = lowAlarm;
        this.highLimit = highLimit;
        this.highAlarm = highAlarm;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUnits() {
        return units;
    }

    public String getFormat() {
        return format;
    }

    /** Index of the display page the channel belongs to. */
    public int getPage() {
        return page;
    }

    public double getLowLimit() {
        return lowLimit;
    }

    public String getLowAlarm() {
        return lowAlarm;
    }

    public double getHighLimit() {
        return highLimit;
    }

    public String getHighAlarm() {
        return highAlarm;
    }
}

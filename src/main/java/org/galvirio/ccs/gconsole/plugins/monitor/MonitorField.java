/*
 * Describes monitor view columns as an attribute key with a title. Each standard constant
 * registers itself by name in STANDARD while the class initializes. getInstance looks a name up
 * there, and for any other name makes a new field whose key and title are both that name. Standard
 * fields are shared instances, while other names get a new object on each call.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * A column of a monitor view: a channel attribute with a title.
 */
public final class MonitorField {

    /**
     * Declared before the constants because static initializers run in textual order and
     * standard() writes to this map. LinkedHashMap keeps declaration order.
     */
    private static final Map<String, MonitorField> STANDARD = new LinkedHashMap<>();

    public static final MonitorField VALUE = standard("VALUE", AgentChannel.Key.VALUE, "Value");
    public static final MonitorField UNITS = standard("UNITS", AgentChannel.Key.UNITS, "Units");
    public static final MonitorField LOW_ALARM = standard("LOW_ALARM", AgentChannel.Key.LOW_ALARM, "Low Alarm");
    public static final MonitorField LOW_WARN = standard("LOW_WARN", AgentChannel.Key.LOW_WARN, "Low Warn");
    public static final MonitorField ALERT_LOW = standard("ALERT_LOW", AgentChannel.Key.ALERT_LOW, "Low Alert");
    public static final MonitorField HIGH_WARN = standard("HIGH_WARN", AgentChannel.Key.HIGH_WARN, "High Warn");
    public static final MonitorField HIGH_ALARM = standard("HIGH_ALARM", AgentChannel.Key.HIGH_ALARM, "High Alarm");
    public static final MonitorField ALERT_HIGH = standard("ALERT_HIGH", AgentChannel.Key.ALERT_HIGH, "High Alert");
    public static final MonitorField DESCR = standard("DESCR", AgentChannel.Key.DESCR, "Description");

    /**
     * The AgentChannel attribute key whose value the column shows.
     */
    private final String key;
    private final String title;

    private MonitorField(String key, String title) {
        this.key = key;
        this.title = title;
    }

    /**
     * Registers the field under its constant name, which is kept apart from its key.
     */
    private static MonitorField standard(String name, String key, String title) {
        MonitorField f = new MonitorField(key, title);
        STANDARD.put(name, f);
        return f;
    }

    /**
     * The standard field of that name (VALUE, UNITS, ...), or a field showing the attribute of
     * that key; null for a blank name.
     */
    public static MonitorField getInstance(String name) {
        // Null and whitespace-only names give no field.
        if (name == null || name.isBlank()) {
            return null;
        }
        // Surrounding whitespace is ignored, so " VALUE " finds the standard field; lookup is case
        // sensitive, so "value" gets a separate field keyed and titled "value".
        MonitorField f = STANDARD.get(name.strip());
        // Not cached; since equals is not overridden, two fields made for the same non-standard
        // name are not equal.
        return f == null ? new MonitorField(name.strip(), name.strip()) : f;
    }

    /** See getInstance. */
    public static MonitorField stringToField(String name) {
        return getInstance(name);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // The title is what appears wherever the field is shown through toString.
        return title;
    }
}

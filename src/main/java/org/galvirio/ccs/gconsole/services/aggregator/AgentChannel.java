package org.galvirio.ccs.gconsole.services.aggregator;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A data channel an agent publishes: its value and attributes (units, format, limits, alert
 * names, description) by key.
 */
public interface AgentChannel {

    /** Standard attribute keys. */
    interface Key {

        String VALUE = "value";
        String UNITS = "units";
        String FORMAT = "format";
        String LOW_ALARM = "alarmLow";
        String LOW_WARN = "warnLow";
        String ALERT_LOW = "alertLow";
        String HIGH_ALARM = "alarmHigh";
        String HIGH_WARN = "warnHigh";
        String ALERT_HIGH = "alertHigh";
        String DESCR = "description";
    }

    /** The full path, "agent/local/path". */
    String getPath();

    /** The path inside the agent. */
    String getLocalPath();

    AgentInfo getAgent();

    String getAgentName();

    /** The attribute under the key, or null. */
    Object get(Object key);

    /** The current value. */
    default Object get() {
        return get(Key.VALUE);
    }
}

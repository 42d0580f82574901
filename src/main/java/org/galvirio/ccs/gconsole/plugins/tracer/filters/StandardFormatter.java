/*
 * Turns each bus message into display text that starts with its timestamp and, optionally, its
 * origin agent name, and picks a highlight color from its content. apply works on the
 * FilteredMessage passed in: it sets the color while dispatching on type, sets the text at the
 * end, and returns the same object, or null to drop a blank log message. Message types are tested
 * in a fixed else-if chain, and types that match no check are shown through their toString. Brief
 * mode cuts long payloads to 200 characters and leaves out counts and properties. Four annotated
 * factories build Tracers that use only this formatter as their filter.
 */
package org.galvirio.ccs.gconsole.plugins.tracer.filters;

import java.awt.Color;
import java.util.Properties;
import java.util.logging.Level;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.bus.messages.StatusAgentInfo;
import org.galvirio.ccs.bus.messages.StatusClearedAlert;
import org.galvirio.ccs.bus.messages.StatusCommandDictionary;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.bus.messages.StatusDataProviderDictionary;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;
import org.galvirio.ccs.bus.messages.StatusLock;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusRaisedAlert;
import org.galvirio.ccs.bus.messages.StatusStateChangeNotification;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.gconsole.annotations.services.persist.Create;
import org.galvirio.ccs.gconsole.annotations.services.persist.Par;
import org.galvirio.ccs.gconsole.base.Const;
import org.galvirio.ccs.gconsole.plugins.tracer.FilteredMessage;
import org.galvirio.ccs.gconsole.plugins.tracer.MessageFilter;
import org.galvirio.ccs.gconsole.plugins.tracer.Tracer;

/**
 * Standard message formatter. Takes any message, changes the display text to
 * something more user friendly, and colors the message according to its content.
 */
public class StandardFormatter implements MessageFilter{
        
    /**
     * Color scheme used to highlight negative results.
     */
    public static final Color COLOR_ERROR = new Color(200, 0, 0);
    
    /**
     * Color scheme used to highlight uncritical problems.
     */
    public static final Color COLOR_WARNING = new Color(0, 0, 255);
    
    /**
     * Color scheme used to highlight positive results.
     */
    public static final Color COLOR_GOOD = new Color(0, 200, 0);
    
    /**
     * Color scheme used to highlight messages not indicating error, warning or
     * success.
     */
    public static final Color COLOR_FINE = new Color(100, 100, 100);
    
    /**
     * When true, log, data and fallback status text is cut to 200 characters, and dictionary and
     * agent-info details are skipped.
     */
    private final boolean brief;
    /**
     * Controls the bracketed origin agent name after the timestamp.
     */
    private final boolean includeAgent;

    /**
     * Constructor.
     * @param brief whether to use brief formatting.
     * @param includeSubsystemName whether to include the originating subsystem
     * name into the formatted message.
     */
    public StandardFormatter(boolean brief, boolean includeSubsystemName) {
        this.brief = brief;
        this.includeAgent = includeSubsystemName;
    }
    
    @Override
    public FilteredMessage apply(FilteredMessage t) {
        BusMessage<?, ?> bm = t.getMessage();
        StringBuilder sb = new StringBuilder();
        // Every line starts with the UTC timestamp in the console's default format, followed by a
        // space.
        sb.append(Const.DEFAULT_T_FORMAT.format(bm.getCCSTimeStamp().getUTCInstant())).append(" ");
        if (includeAgent) {
            sb.append("[").append(bm.getOriginAgentInfo().getName()).append("] ");
        }
        if (bm instanceof LogMessage) {
            LogMessage lm = (LogMessage) bm;
            // Blank text, or text that is a LogRecord's default Object.toString, carries nothing
            // readable, so the whole message is dropped.
            String s = lm.getFormattedDetails().trim();
            if (s.isEmpty() || s.contains("java.util.logging.LogRecord@")) {
                return null;
            }
            if (brief) {
                appendShortenned(s, sb, 200);
            } else {
                sb.append(s);
            }
            // Colors follow the parsed level. SEVERE (1000) or above is red, WARNING (900) up to
            // that is blue, and FINE (500) or below is gray, while INFO and CONFIG leave the color
            // untouched. An unknown level parses to ALL and so turns gray.
            int level = StandardConfigurableFilter.parseLevel(lm.getLevel()).intValue();
            if (level >= Level.SEVERE.intValue()) {
                t.setColor(COLOR_ERROR);
            } else if (level >= Level.WARNING.intValue()) {
                t.setColor(COLOR_WARNING);
            } else if (level <= Level.FINE.intValue()) {
                t.setColor(COLOR_FINE);
            }
        } else if (bm instanceof StatusMessage) {
            StatusMessage sm = (StatusMessage) bm;
            // Within status messages the first matching check wins, so the order of these branches
            // decides how a type that passes several checks is shown.
            if (sm instanceof StatusHeartBeat) {
                sb.append("Heart Beat.");
            } else if (sm instanceof StatusSubsystemData) {
                String s;
                try {
                    // Any exception while getting or printing the encoded data falls back to the
                    // message's own toString.
                    s = sm.getEncodedData().toString();
                } catch (Exception x) {
                    s = sm.toString();
                }
                if (brief) {
                    appendShortenned(s, sb, 200);
                } else {
                    sb.append(s);
                }
            } else if (sm instanceof StatusStateChangeNotification) {
                StatusStateChangeNotification notification = (StatusStateChangeNotification) sm;
                // Only the bundle returned by diffState of the new state against the old one is
                // printed, not the full new state.
                StateBundle change = notification.getNewState().diffState(notification.getOldState());
                sb.append("State change: ").append(change);
            } else if (sm instanceof StatusRaisedAlert) {
                StatusRaisedAlert raised = (StatusRaisedAlert) sm;
                AlertState level = raised.getAlertState();
                // ALARM is red, WARNING blue and NOMINAL green; other states leave the color as it
                // was.
                switch (level) {
                    case ALARM:
                        t.setColor(COLOR_ERROR);
                        break;
                    case WARNING:
                        t.setColor(COLOR_WARNING);
                        break;
                    case NOMINAL:
                        t.setColor(COLOR_GOOD);
                        break;
                }
                sb.append(level).append(" ");
                Alert alarm = raised.getRaisedAlert();
                // The cause goes on a second line after the alert id and description.
                sb.append(alarm.getAlertId()).append(" ").append(alarm.getDescription()).append("\n");
                sb.append("Cause: ").append(raised.getCause());
            } else if (sm instanceof StatusClearedAlert) {
                sb.append("Cleared alerts: ");
                StatusClearedAlert cleared = (StatusClearedAlert) sm;
                for (String id : cleared.getClearAlertIds()) {
                    sb.append(id).append(", ");
                }
                // Each id is followed by ", ", so deleting the last two characters removes the
                // trailing separator.
                sb.delete(sb.length() - 2, sb.length());
                t.setColor(COLOR_GOOD);
            } else if (sm instanceof StatusDataProviderDictionary) {
                sb.append("Data dictionary received");
                if (brief) {
                    sb.append(".");
                } else {
                    // This is the same object as sm, cast for the dictionary accessor; the channel
                    // count is the number of data provider infos.
                    StatusDataProviderDictionary dictionary = (StatusDataProviderDictionary) bm;
                    sb.append(", ").append(dictionary.getDataProviderDictionary().getDataProviderInfos().size()).append(" channels.");
                }
                t.setColor(COLOR_FINE);
            } else if (sm instanceof StatusCommandDictionary) {
                sb.append("Command dictionary received.");
            } else if (sm instanceof StatusConfigurationInfo) {
                ConfigurationInfo ci = ((StatusConfigurationInfo) sm).getConfigurationInfo();
                sb.append("Configuration: ").append(ci.getConfigurationDescription());
                t.setColor(COLOR_FINE);
            } else if (sm instanceof StatusLock) {
                StatusLock lock = (StatusLock) sm;
                sb.append("Agent lock, level ").append(lock.getLevel());
            } else if (sm instanceof StatusAgentInfo) {
                sb.append("AgentInfo message");
                if (brief) {
                    sb.append(".");
                } else {
                    AgentInfo info = ((StatusAgentInfo) sm).getAgentInfo();
                    sb.append(", type ").append(info.getType()).append(", properties:\n");
                    Properties pp = info.getAgentProperties();
                    // Writes one indented key=value line per property name, each ending in a
                    // newline.
                    for (String key : pp.stringPropertyNames()) {
                        sb.append("  ").append(key).append("=").append(pp.getProperty(key)).append("\n");
                    }
                    // Removes the newline after the last property so the text does not end in a
                    // blank line.
                    sb.delete(sb.length() -1 , sb.length());
                }
            } else {
                // Status types without a branch above are shown like subsystem data: the encoded
                // data if it can be read, else toString, cut in brief mode.
                String s;
                try {
                    s = sm.getEncodedData().toString();
                } catch (Exception x) {
                    s = sm.toString();
                }
                if (brief) {
                    appendShortenned(s, sb, 200);
                } else {
                    sb.append(s);
                }
            }
        } else if (bm instanceof CommandRequest) {
            CommandRequest cr = (CommandRequest) bm;
            sb.append("Command ").append(cr.getBasicCommand().getCommand()).append(" to ").append(cr.getDestination()).append(".");
        } else if (bm instanceof CommandNack) {
            CommandNack cn = (CommandNack) bm;
            sb.append("Command not accepted. Reason: ").append(cn.getReason());
            // A rejected command is a warning (blue) and a failed one an error (red); accepted and
            // successful commands leave the color untouched.
            t.setColor(COLOR_WARNING);
        } else if (bm instanceof CommandAck) {
            sb.append("Command accepted.");
        } else if (bm instanceof CommandResult) {
            CommandResult cr = (CommandResult) bm;
            if (cr.wasSuccessful()) {
                sb.append("Command executed");
                Object out = cr.getResult();
                // A successful command with a null result ends with a period instead of ": null".
                if (out == null) {
                    sb.append(".");
                } else {
                    sb.append(": ").append(out);
                }
            } else {
                sb.append("Command failed: ").append(cr.getResult());
                t.setColor(COLOR_ERROR);
            }
        } else {
            // Types outside log, status and command messages are shown by their toString, uncut
            // even in brief mode.
            sb.append(bm);
        }
        // Text is set only here, after coloring, and the same FilteredMessage is returned rather
        // than a copy.
        t.setText(sb.toString());
        return t;
    }

    /**
     * Strings shorter than limit are appended whole; otherwise the first limit characters are
     * appended followed by "...". With limit 200, a 199-character string is kept as is, while a
     * 200-character one becomes its 200 characters plus "...", 203 in all.
     */
    private static void appendShortenned(String s, StringBuilder sb, int limit) {
        if (s.length() < limit) {
            sb.append(s);
        } else {
            sb.append(s, 0, limit).append("...");
        }
    }

    @Create(name="Brief Format", path="Built-In/Formatters/Brief",
            category="Tracer", description="Accepts all messages, applies brief version of default formatting.")
    public static Tracer brief(
            @Par(desc = "Include the source subsystem name into the displayed message.", def = "false") boolean includeSubsystemName) {
        Tracer tracer = new Tracer();
        // Unlike the StandardConfigurableFilter factories, this sets no agent, level or type
        // filtering and no viewer name.
        tracer.setFilter(new StandardFormatter(true, includeSubsystemName));
        return tracer;
    }


    @Create(name="Long Format", path="Built-In/Formatters/Long",
            category="Tracer", description="Accepts all messages, applies long version of default formatting.")
    public static Tracer longf(
            @Par(desc = "Include the source subsystem name into the displayed message.", def = "false") boolean includeSubsystemName) {
        Tracer tracer = new Tracer();
        // Same as brief, but with full-length text and the dictionary and agent-info details.
        tracer.setFilter(new StandardFormatter(false, includeSubsystemName));
        return tracer;
    }


    @Create(name="Default Format", path="Built-In/Formatters/Default With Subsystem",
            category="Tracer", description="Accepts all messages, applies default formatting, includes the source subsystem name.")
    public static Tracer defWithName() {
        Tracer tracer = new Tracer();
        // Brief formatting with the agent name; defNoName below differs only in leaving the name
        // out.
        tracer.setFilter(new StandardFormatter(true, true));
        return tracer;
    }


    @Create(name="Default Format", path="Built-In/Formatters/Default No Subsystem",
            category="Tracer", description="Accepts all messages, applies default formatting, no source subsystem name.")
    public static Tracer defNoName() {
        Tracer tracer = new Tracer();
        tracer.setFilter(new StandardFormatter(true, false));
        return tracer;
    }
    
}

/*
 * Filters bus messages by origin agent, by log level and by type, then passes the rest to a
 * StandardFormatter that sets their text and color. The constructor turns the comma list into a
 * name set and the level into an integer threshold. apply then checks agent, level and type in
 * that order before formatting, and a null result means the message is not shown. parseLevel maps
 * level strings to java.util.logging levels, and the formatter also uses it to pick colors. Two
 * annotated factories build Tracer instances that use this filter.
 */
package org.galvirio.ccs.gconsole.plugins.tracer.filters;

import java.util.HashSet;
import java.util.logging.Level;

import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.bus.messages.StatusAgentInfo;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;
import org.galvirio.ccs.bus.messages.StatusStateBundle;
import org.galvirio.ccs.gconsole.annotations.services.persist.Create;
import org.galvirio.ccs.gconsole.annotations.services.persist.Par;
import org.galvirio.ccs.gconsole.plugins.tracer.FilteredMessage;
import org.galvirio.ccs.gconsole.plugins.tracer.MessageFilter;
import org.galvirio.ccs.gconsole.plugins.tracer.Tracer;

/**
 * Configurable message filter for general use.
 */
public class StandardConfigurableFilter implements MessageFilter {

    /**
     * Names to accept. Null means messages from every agent pass.
     */
    private final HashSet<String> agents;
    /**
     * Threshold as a Level.intValue, compared against each log message's parsed level; it is INFO
     * (800) when no level is given.
     */
    private final int logLevel;
    private final StandardFormatter formatter;

    /**
     * Constructor.
     * @param agent comma separated list of agent names, if not {@code null} only
     * messages from those agents are included.
     * @param level log level; normal log messages with log level below the given
     * will be rejected.
     * @param brief whether a brief version of formatting is to be used.
     */
    public StandardConfigurableFilter(String agent, Level level, boolean brief) {
        // A null or blank list leaves the filter unrestricted rather than matching nothing.
        if (agent == null || agent.trim().isEmpty()) {
            agents = null;
        } else {
            String[] names = agent.split(",");
            // Twice the name count as initial capacity keeps the set under HashSet's default 0.75
            // load factor, so adding all names never rehashes.
            HashSet<String> agentSet = new HashSet<>(names.length * 2);
            for (String s : names) {
                s = s.trim();
                if (!s.isEmpty()) {
                    agentSet.add(s);
                }
            }
            // Input like " , ," gives an empty set, which is treated as no restriction.
            agents = agentSet.isEmpty() ? null : agentSet;
        }
        if (level == null) {
            level = Level.INFO;
        }
        this.logLevel = level.intValue();
        // The origin name is printed only when messages from all agents are shown; when a name
        // list is given, it is left out of each line.
        formatter = new StandardFormatter(brief,agents==null);
    }
    
    @Override
    public FilteredMessage apply(FilteredMessage t) {
        BusMessage bm = t.getMessage();
        // The agent check runs first, so messages from other agents are dropped whatever their
        // type.
        if (agents != null && !agents.contains(bm.getOriginAgentInfo().getName())) {
            return null;
        }
        if(bm instanceof LogMessage){
            String level = ((LogMessage) bm).getLevel();
            // With the INFO threshold (800), "warn" parses to WARNING (900) and passes, while
            // "debug" parses to FINE (500) and is dropped. An unrecognized level parses to ALL,
            // whose value is Integer.MIN_VALUE, so such messages pass only when the threshold
            // itself is ALL.
            if(parseLevel(level).intValue() < logLevel){
                return null;
            }
        } else if (bm instanceof StatusHeartBeat) {
            return null;
        } else if (bm instanceof StatusAgentInfo) {
            return null;
        } else if (bm instanceof StatusStateBundle) {
            return null;
        } else if (bm instanceof CommandAck) {
            return null;
        }           
        return formatter.apply(t);
    }

    /**
     * Parses user's input in regards to desired log level. String characters
     * (e.g. case) are ignored. Alert level characters included are: A=Level.All,
     * OFF=Level.OFF, FINE=FINE, FINER=FINER, FINEST=FINEST, WARNING, WARN=WARNING, 
     * SEVERE, ERROR=SEVERE, CONFIG, INFO. If no match found then returned is Level.All
     * @param s string to parse
     * @return alert level.
     */
    public static Level parseLevel(String s) {
        if (s == null) {
            return Level.ALL;
        }
        // Upper-casing makes matching case-insensitive, so "warn", "Warn" and "w" all give
        // WARNING.
        switch (s.toUpperCase()) {
            case "OFF":             return Level.OFF;
            case "O":               return Level.OFF;
            case "SEVERE":          return Level.SEVERE;
            case "FATAL":           return Level.SEVERE;
            case "ERROR":           return Level.SEVERE;
            case "S":               return Level.SEVERE;
            case "E":               return Level.SEVERE;
            case "WARNING":         return Level.WARNING;
            case "WARN":            return Level.WARNING;
            case "W":               return Level.WARNING;
            case "INFO":            return Level.INFO;
            case "I":               return Level.INFO;
            case "CONFIG":          return Level.CONFIG;
            case "C":               return Level.CONFIG;
            case "FINE":            return Level.FINE;
            case "F":               return Level.FINE;
            case "DEBUG":           return Level.FINE;
            case "D":               return Level.FINE;
            case "FINER":           return Level.FINER;
            case "FINEST":          return Level.FINEST;
            case "T":               return Level.FINEST;
            case "TRACE":           return Level.FINEST;
            case "ALL":             return Level.ALL;
            case "A":               return Level.ALL;
        }
        // Anything unmatched, like "verbose", falls through to ALL.
        return Level.ALL;
    }
    
    @Create(name="Default", path="Built-In/Core/Default",
            category="Tracer", description="Default message viewer that displays a minimal set of messages for each subsystem, with default formatting.")
    public static Tracer defaultTracer(
            @Par(desc = "Viewer name. Optional.", def = "_null_") String name,
            @Par(desc = "Subsystem name. If not given, all subsystems are included.", def = "_null_") String subsystem) {
        Tracer tracer = new Tracer();
        tracer.getDescriptor().setName(name);
        // Fixed at INFO with brief formatting. The subsystem string still goes through the comma
        // split, so a list works here too.
        tracer.setFilter(new StandardConfigurableFilter(subsystem, Level.INFO, true));
        return tracer;
    }


    @Create(name="Messages", path="Built-In/Core/Standard",
            category="Tracer", description="Standard configurable message viewer, with default formatting.")
    public static Tracer standardTracer(
            @Par(desc = "Viewer name. Optional.", def = "_null_") String name,
            @Par(desc = "Comma-separated list of subsystem names. If not given, all subsystems are included.", def = "_null_") String subsystem,
            @Par(desc = "Log messages at or above this level are displayed.", def = "INFO") String level,
            @Par(desc = "Use brief formatting.", def = "true") boolean brief) {
        Tracer tracer = new Tracer();
        tracer.getDescriptor().setName(name);
        // The level string passes through parseLevel, so a misspelled level becomes ALL and shows
        // every log message.
        tracer.setFilter(new StandardConfigurableFilter(subsystem, parseLevel(level), brief));
        return tracer;
    }
    
}

package org.galvirio.ccs.gconsole.plugins.alert;

import java.awt.Color;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.bus.messages.StatusClearedAlert;
import org.galvirio.ccs.bus.messages.StatusRaisedAlert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.gconsole.Plugin;
import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.agent.command.CommandUtil;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.command.CommandService;

/**
 * Follows the alerts the agents raise and clear, and shows them in an AlertViewer that opens on
 * the first alert. Properties: history (show every instance of an alert), mute (no beep on an
 * alert) and toFront (bring the viewer forward on an alert).
 */
@Plugin(name = "LSST Alert Notification Plugin", id = "alert",
        description = "Displays the alerts raised by the agents.")
public class LsstAlertPlugin extends ConsolePlugin {

    /** Display colors of the alert levels. */
    public static final Map<AlertState, Color> COLOR;

    static {
        EnumMap<AlertState, Color> c = new EnumMap<>(AlertState.class);
        c.put(AlertState.NOMINAL, new Color(0, 170, 0));
        c.put(AlertState.WARNING, new Color(0, 0, 170));
        c.put(AlertState.ALARM, new Color(170, 0, 0));
        COLOR = Collections.unmodifiableMap(c);
    }

    private static final String VIEWER = "viewer";
    private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private AlertViewer viewer;

    @Override
    public void initialize() {
        getServices().addProperty("history", false);
        getServices().addProperty("mute", false);
        getServices().addProperty("toFront", true);
        viewer = new AlertViewer(this, (AlertViewer.Descriptor) getServices().getProperty(VIEWER));
        addAlertListener(viewer);
    }

    /** The viewer's window settings are kept as a property. */
    @Override
    public void stop() {
        getServices().setProperty(VIEWER, viewer.save());
    }

    @Override
    public void start() {
        getConsole().getMessagingAccess().addBusMessageListener(m -> {
            String agent = m.getOriginAgentInfo().getName();
            if (m instanceof StatusRaisedAlert) {
                StatusRaisedAlert raised = (StatusRaisedAlert) m;
                fire(new AlertEvent(agent, raised.getRaisedAlertSummary(), raised.getRaisedAlert()));
            } else if (m instanceof StatusClearedAlert) {
                fire(new AlertEvent(agent, ((StatusClearedAlert) m).getRaisedAlertSummary(), null));
            }
        });
    }

    public void addAlertListener(AlertListener listener) {
        listeners.add(listener);
    }

    private void fire(AlertEvent event) {
        listeners.forEach(l -> l.onAlert(event));
    }

    /**
     * Asks agents to clear alerts.
     *
     * @param alerts the ids to clear by agent name; null ids clear all of that agent's alerts
     */
    public void clearAlerts(Map<String, String[]> alerts) {
        CommandSender sender = getConsole().getSingleton(CommandService.class).getSender();
        alerts.forEach((agent, ids) -> sender.send(agent, "clearAlerts",
                ids == null ? "" : CommandUtil.combineArguments(ids)));
    }
}

/*
 * Adds a Monitoring menu entry for each filter class in FILTERS, using its @ConsoleLookup name,
 * path and description. Choosing an entry asks for the constructor's parameters by name, with no
 * dialog when there are none. The filter is then built by reflection from the entered text and
 * shown in table view pages fed by the AgentStatusAggregator. A GenericFilter with separate pages
 * gives one page per matching connected worker agent. Pages with a Persistable filter are recorded
 * in open, which savePage reads and restorePage rebuilds from; closing a page drops its entry and
 * detaches its view from the aggregator.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.Plugin;
import org.galvirio.ccs.gconsole.agent.filter.GenericFilter;
import org.galvirio.ccs.gconsole.agent.filter.MonitorOnly;
import org.galvirio.ccs.gconsole.annotations.ConsoleLookup;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.base.panel.PanelType;
import org.galvirio.ccs.gconsole.services.aggregator.AgentStatusAggregator;
import org.galvirio.ccs.gconsole.services.persist.PersistenceService;
import org.galvirio.ccs.gconsole.services.persist.Persistable;
import org.galvirio.ccs.subsystem.monitor.ui.tree.Channel;

/**
 * Opens monitoring pages: the channel filters registered with @ConsoleLookup are offered in the
 * Monitoring menu by their paths; their constructor parameters are asked, blank meaning none.
 */
@Plugin(name = "LSST Monitoring Plugin", id = "monitor",
        description = "Displays the agents' monitored channels.")
public class LsstMonitorPlugin extends ConsolePlugin {

    private static final List<Class<? extends AgentChannelsFilter>> FILTERS = List.of(MonitorOnly.class);
    /**
     * Name of the constructor parameter that is set to a single agent's name when one page per
     * agent is opened.
     */
    private static final String AGENTS = "agents";
    /**
     * Maps each open page's panel to its stored form; only pages with Persistable filters get an
     * entry.
     */
    private final Map<Component, Page> open = new HashMap<>();

    @Override
    public void initialize() {
        for (Class<? extends AgentChannelsFilter> type : FILTERS) {
            ConsoleLookup lookup = type.getAnnotation(ConsoleLookup.class);
            // Slashes in the lookup path become further submenu levels under Monitoring, so path
            // "a/b" adds ":a:b".
            getServices().addMenu(new AbstractAction(lookup.name()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    open(type, lookup);
                }
            }, "400: CCS Tools :-1:4: Monitoring :" + lookup.path().replace('/', ':'));
        }
    }

    private void open(Class<? extends AgentChannelsFilter> type, ConsoleLookup lookup) {
        // Uses the first public constructor that reflection returns.
        Constructor<?> constructor = type.getConstructors()[0];
        // The reflected parameter names label the form and are matched against AGENTS, so they
        // must be kept in the compiled class (otherwise they read arg0, arg1, ...).
        Parameter[] pars = constructor.getParameters();
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        JTextField[] fields = new JTextField[pars.length];
        for (int i = 0; i < pars.length; i++) {
            form.add(new JLabel(pars[i].getName()));
            fields[i] = new JTextField(20);
            form.add(fields[i]);
        }
        JPanel box = new JPanel(new BorderLayout(5, 5));
        box.add(new JLabel("<html><body style='width:400px'>" + lookup.description()), BorderLayout.NORTH);
        box.add(form, BorderLayout.CENTER);
        // The dialog appears only when there are parameters; cancelling or closing it opens
        // nothing.
        if (pars.length > 0 && JOptionPane.showConfirmDialog(getConsole().getWindow(), box, lookup.name(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        String[] values = new String[pars.length];
        for (int i = 0; i < pars.length; i++) {
            // Stripped, so a blank entry becomes an empty string, which make turns into null.
            values[i] = fields[i].getText().strip();
        }
        try {
            open(constructor, values, lookup.name());
        } catch (ReflectiveOperationException | RuntimeException x) {
            getConsole().error("Unable to open " + lookup.name(), x);
        }
    }

    /**
     * Makes the filter from its constructor parameters as text (blank for none) and opens its
     * view; with separatePagesForAgents, a view per connected agent the filter takes.
     *
     * @return the views opened
     */
    List<PersistableMonitorView> open(Constructor<?> constructor, String[] values, String title) throws ReflectiveOperationException {
        List<PersistableMonitorView> views = new ArrayList<>();
        // Built once from the entered values, to learn the page mode and the filter's agent list.
        AgentChannelsFilter filter = make(constructor, values);
        if (filter instanceof GenericFilter && ((GenericFilter) filter).isSeparatePagesForAgents()) {
            Parameter[] pars = constructor.getParameters();
            for (AgentInfo agent : getConsole().getMessagingAccess().getConnectedAgents()) {
                // Only worker agents qualify; a non-null filter agent list narrows them further to
                // the names it contains.
                if (agent.getType() == AgentInfo.AgentType.WORKER
                        && (filter.getAgents() == null || filter.getAgents().contains(agent.getName()))) {
                    // Overwrites the "agents" entry of the caller's values array in place, once
                    // for each qualifying agent, before the per-agent filter is built.
                    for (int i = 0; i < pars.length; i++) {
                        if (pars[i].getName().equals(AGENTS)) {
                            values[i] = agent.getName();
                        }
                    }
                    // A new filter per agent, and that page is titled with the agent name instead
                    // of the given title.
                    views.add(openView(make(constructor, values), agent.getName()));
                }
            }
        } else {
            // One page, with the caller's title.
            views.add(openView(filter, title));
        }
        return views;
    }

    private static AgentChannelsFilter make(Constructor<?> constructor, String[] values) throws ReflectiveOperationException {
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Boolean parameters get Boolean.parseBoolean, so anything other than "true" in any
            // case is false; other parameters get the text, or null when it is empty. Example:
            // values {"", "TRUE"} for (String, boolean) give arguments {null, true}.
            args[i] = types[i] == boolean.class ? Boolean.parseBoolean(values[i]) : values[i].isEmpty() ? null : values[i];
        }
        return (AgentChannelsFilter) constructor.newInstance(args);
    }

    /** A monitoring page as stored: its filter's settings and title. */
    private record Page(Persistable.Descriptor filter, String title) implements Serializable {
    }

    @Override
    public Serializable savePage(Component page) {
        // Null for pages that were never recorded.
        return open.get(page);
    }

    @Override
    public void restorePage(Serializable descriptor) {
        if (descriptor instanceof Page page) {
            // The stored filter descriptor is turned back into a filter by the persistence
            // service, and the page reopens under its stored title.
            openView((AgentChannelsFilter) PersistenceService.getService().make(page.filter()), page.title());
        }
    }

    /** Opens a table view of the filter's channels as a page; closing the page stops it. */
    public PersistableMonitorView openView(AgentChannelsFilter filter, String title) {
        // The filter and formatter are set before the view is registered with the aggregator.
        MonitorTableView view = new MonitorTableView();
        view.setFilter(filter);
        view.setFormatter(new MonitorFormat());
        AgentStatusAggregator aggregator = getConsole().getSingleton(AgentStatusAggregator.class);
        Map<Panel, Object> state = new EnumMap<>(Panel.class);
        state.put(Panel.TYPE, PanelType.DATA);
        state.put(Panel.TITLE, title);
        getConsole().getPanelManager().open(view.getPanel(), state);
        // Listens to this view's panel only; when OPEN turns false, it drops the stored entry and
        // stops aggregator updates to the closed page.
        getConsole().getPanelManager().addListener(e -> {
            if (e.hasKey(Panel.OPEN) && !(Boolean) e.getNewValue()) {
                open.remove(view.getPanel());
                aggregator.removeListener(view);
            }
        }, view.getPanel());
        // The filter decides which channels the aggregator sends to this view.
        aggregator.addListener(view, filter);
        if (filter instanceof Persistable) {
            // Stored once at open time, so a save records the settings the filter had at that
            // moment.
            open.put(view.getPanel(), new Page(((Persistable) filter).save(), title));
        }
        return view;
    }

    /**
     * Writes monitoring channels as text, a line per channel: name, value, units, low and high
     * limits, separated by tabs.
     *
     * @param mimeType only "text/plain" is written
     */
    public static void saveData(OutputStream out, String mimeType, List<Channel> channels) {
        // Any other type, null included, throws before anything is written.
        if (!"text/plain".equals(mimeType)) {
            throw new IllegalArgumentException("Cannot save monitoring data as " + mimeType);
        }
        // UTF-8 output; the writer is flushed but not closed, so the stream stays open for the
        // caller.
        PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        for (Channel c : channels) {
            // Each value is concatenated as text, so a null field prints as "null".
            w.println(c.getPath() + "\t" + c.getValue() + "\t" + c.getUnits() + "\t" + c.getLowLimit() + "\t" + c.getHighLimit());
        }
        w.flush();
    }
}

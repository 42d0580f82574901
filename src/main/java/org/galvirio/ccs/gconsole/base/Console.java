package org.galvirio.ccs.gconsole.base;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.freehep.application.studio.Studio;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.base.panel.PanelManager;
import org.galvirio.ccs.gconsole.plugins.alert.LsstAlertPlugin;
import org.galvirio.ccs.gconsole.plugins.commandbrowser.LsstCommandBrowserPlugin;
import org.galvirio.ccs.gconsole.plugins.console.LsstConsolePlugin;
import org.galvirio.ccs.gconsole.plugins.monitor.LsstMonitorPlugin;
import org.galvirio.ccs.gconsole.plugins.tracer.LsstTracerPlugin;
import org.galvirio.ccs.gconsole.plugins.trending.LsstTrendingPlugin;
import org.galvirio.ccs.gconsole.services.rest.LsstRestService;
import org.galvirio.ccs.gconsole.services.aggregator.AgentStatusAggregator;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.services.AgentCommandDictionaryService;
import org.galvirio.ccs.services.AgentLockService;
import org.galvirio.ccs.utilities.scheduler.Scheduler;
import org.openide.util.Lookup;

/**
 * The graphical console: its window, its connection to the bus, its services and plugins.
 * The console's name on the bus is the setting ccs.console.name.
 */
public class Console extends Studio {

    private static final Logger logger = Logger.getLogger(Console.class.getName());
    private static final List<Class<? extends ConsolePlugin>> PLUGINS = List.of(LsstConsolePlugin.class,
            LsstCommandBrowserPlugin.class, LsstAlertPlugin.class, LsstTracerPlugin.class,
            LsstMonitorPlugin.class, LsstTrendingPlugin.class);
    private static final String ORDER = "menuOrder";

    private static Console console;

    private final AgentMessagingLayer messaging;
    private final Scheduler scheduler = new Scheduler("console", 4);
    private final PanelManager panelManager;
    private final Map<Class<?>, Object> agentServices = new LinkedHashMap<>();
    private final Map<Class<?>, Object> singletons = new LinkedHashMap<>();
    private final Map<Integer, String> statusMessages = new LinkedHashMap<>();
    private final List<ConsolePlugin> plugins = new ArrayList<>();
    private int lastStatusId;

    private Console() {
        super("CCS Console");
        console = this;
        panelManager = new PanelManager(getPageArea(), getControlArea());
        messaging = new AgentMessagingLayer(System.getProperty("ccs.console.name", "ccs-console"),
                AgentInfo.AgentType.CONSOLE, new Properties());
        agentServices.put(AgentLockService.class, new AgentLockService(messaging));
        agentServices.put(AgentCommandDictionaryService.class, new AgentCommandDictionaryService(messaging));
        singletons.put(CommandService.class, new CommandService());
        singletons.put(AgentStatusAggregator.class, new AgentStatusAggregator(messaging));
        addToLookup(new LsstRestService());
    }

    public static void main(String[] args) throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(Console::start);
    }

    /**
     * Creates the console, joins the bus, creates the plugins with the properties stored at the
     * last exit and initializes them, shows the window, starts the plugins, then opens again the
     * pages open at the last exit. Call it on the event dispatch thread.
     */
    public static Console start() {
        Console c = new Console();
        c.messaging.connect();
        State state = State.read(getSettingsFolder().resolve(STATE_FILE));
        for (Class<? extends ConsolePlugin> type : PLUGINS) {
            try {
                ConsolePlugin plugin = type.getDeclaredConstructor().newInstance();
                c.singletons.put(type, plugin);
                c.plugins.add(plugin);
                plugin.getServices().getProperties().putAll(state.properties.getOrDefault(type.getName(), Map.of()));
            } catch (ReflectiveOperationException x) {
                c.error("Unable to create plugin " + type.getSimpleName(), x);
            }
        }
        c.plugins.forEach(ConsolePlugin::initialize);
        c.getFrame().addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                c.saveState(getSettingsFolder().resolve(STATE_FILE));
            }
        });
        c.getFrame().setVisible(true);
        c.plugins.forEach(ConsolePlugin::start);
        c.restorePages(state);
        return c;
    }

    private static final String STATE_FILE = "console.ser";

    /** An open page's settings, and the class name of the plugin that stores and opens it. */
    private record Page(String plugin, Serializable descriptor) implements Serializable {
    }

    /** What the console stores at exit: plugin properties, and the settings of the open pages. */
    private static class State implements Serializable {

        private static final long serialVersionUID = 1L;
        final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
        final List<Page> pages = new ArrayList<>();

        /** The stored state; empty if there is none or it cannot be read. */
        static State read(Path file) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
                return (State) in.readObject();
            } catch (Exception x) {
                return new State();
            }
        }
    }

    /** Stores the plugins' properties and the settings of the open pages in the file. */
    void saveState(Path file) {
        State state = new State();
        plugins.forEach(ConsolePlugin::stop);
        for (ConsolePlugin plugin : plugins) {
            Map<String, Object> props = new LinkedHashMap<>();
            plugin.getServices().getProperties().forEach((k, v) -> {
                if (v instanceof Serializable) {
                    props.put(k, v);
                }
            });
            state.properties.put(plugin.getClass().getName(), props);
        }
        for (Component page : panelManager.getPanels()) {
            for (ConsolePlugin plugin : plugins) {
                Serializable d = plugin.savePage(page);
                if (d != null) {
                    state.pages.add(new Page(plugin.getClass().getName(), d));
                    break;
                }
            }
        }
        try {
            Files.createDirectories(file.getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
                out.writeObject(state);
            }
        } catch (IOException x) {
            logger.log(Level.WARNING, "Unable to store the console's settings in " + file, x);
        }
    }

    /** Opens again the pages of a stored state; a page that fails is left out. */
    void restorePages(Path file) {
        restorePages(State.read(file));
    }

    private void restorePages(State state) {
        for (Page page : state.pages) {
            for (ConsolePlugin plugin : plugins) {
                if (plugin.getClass().getName().equals(page.plugin())) {
                    try {
                        plugin.restorePage(page.descriptor());
                    } catch (RuntimeException x) {
                        logger.log(Level.WARNING, "Unable to open a page again", x);
                    }
                }
            }
        }
    }

    public static Console getConsole() {
        return console;
    }

    /** The folder the console keeps its settings in: the setting ccs.settings. */
    public static Path getSettingsFolder() {
        return Paths.get(System.getProperty("ccs.settings", System.getProperty("user.home") + "/.ccs-gconsole"));
    }

    public PanelManager getPanelManager() {
        return panelManager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /** The host's lookup of services. */
    public Lookup getConsoleLookup() {
        return getLookup();
    }

    public AgentMessagingLayer getMessagingAccess() {
        return messaging;
    }

    public AgentInfo getAgentInfo() {
        return messaging.getAgentInfo();
    }

    /** The console's service of that class on the bus: AgentLockService or AgentCommandDictionaryService. */
    public <T> T getAgentService(Class<T> type) {
        return type.cast(agentServices.get(type));
    }

    /** The plugin or console service of that class, or null. */
    public <T> T getSingleton(Class<T> type) {
        return type.cast(singletons.get(type));
    }

    public Window getWindow() {
        return getFrame();
    }

    public void error(String message) {
        error(message, null);
    }

    /** Logs the error and shows it in a dialog. */
    public void error(String message, Exception x) {
        logger.log(Level.WARNING, message, x);
        String text = x == null ? message : message + "\n" + x;
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getFrame(), text, "Error", JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Shows a message in the status line.
     *
     * @param message the text, or null to remove the message of that id
     * @param id the id of the message to replace, or 0 for a new one
     * @return the message's id
     */
    public int setStatusMessage(String message, int id) {
        synchronized (statusMessages) {
            if (message == null) {
                statusMessages.remove(id);
            } else {
                id = id == 0 ? ++lastStatusId : id;
                statusMessages.put(id, message);
            }
            String shown = statusMessages.values().stream().reduce((a, b) -> b).orElse(null);
            SwingUtilities.invokeLater(() -> setStatusText(shown));
            return id;
        }
    }

    /** See ConsolePlugin.Services.addMenu for the form of the path. */
    void addMenu(Action action, String path) {
        JComponent parent = getFrame().getJMenuBar();
        List<Integer> order = new ArrayList<>();
        for (String part : path.split(":")) {
            part = part.strip();
            if (part.matches("-?\\d+")) {
                order.add(Integer.valueOf(part));
            } else if (!part.isEmpty()) {
                JMenu menu = null;
                for (Component c : children(parent)) {
                    if (c instanceof JMenu && ((JMenu) c).getText().equals(part)) {
                        menu = (JMenu) c;
                    }
                }
                if (menu == null) {
                    menu = new JMenu(part);
                    insert(parent, menu, order);
                }
                parent = menu;
                order = new ArrayList<>();
            }
        }
        insert(parent, new JMenuItem(action), order);
        getFrame().getJMenuBar().revalidate();
    }

    private static Component[] children(JComponent parent) {
        return parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents();
    }

    /** Inserts before the first sibling whose order is greater. */
    private static void insert(JComponent parent, JComponent item, List<Integer> order) {
        item.putClientProperty(ORDER, order);
        Component[] siblings = children(parent);
        int index = siblings.length;
        for (int i = 0; i < siblings.length; i++) {
            Object o = ((JComponent) siblings[i]).getClientProperty(ORDER);
            if (o instanceof List && compare(order, (List<?>) o) < 0) {
                index = i;
                break;
            }
        }
        if (parent instanceof JMenu) {
            ((JMenu) parent).insert((JMenuItem) item, index);
        } else {
            parent.add(item, index);
        }
    }

    private static int compare(List<Integer> a, List<?> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = Integer.compare(a.get(i), (Integer) b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }
}

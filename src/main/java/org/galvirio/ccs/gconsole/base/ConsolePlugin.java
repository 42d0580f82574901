package org.galvirio.ccs.gconsole.base;

import java.awt.Component;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * Base of the console's plugins. The console creates each plugin, calls initialize() before its
 * window shows and start() after.
 */
public abstract class ConsolePlugin {

    private final Services services = new Services();

    /** Adds menus and properties; the console's window is not shown yet. */
    public void initialize() {
    }

    /** Called once the console's window shows. */
    public void start() {
    }

    /** Called when the console exits, before the plugin's properties are stored. */
    public void stop() {
    }

    /** The settings of one of the plugin's open pages, to store at exit; null if it is not its page. */
    public Serializable savePage(Component page) {
        return null;
    }

    /** Opens again a page whose settings savePage gave. */
    public void restorePage(Serializable descriptor) {
    }

    public Console getConsole() {
        return Console.getConsole();
    }

    public Services getServices() {
        return services;
    }

    /**
     * What the console offers a plugin: menu items and named properties.
     */
    public class Services {

        private final Map<String, Object> properties = new HashMap<>();

        /**
         * Adds a menu item. The path names the menus, separated by ':'; a number before a menu name
         * orders that menu among its siblings, and numbers after the last name order the item.
         * For example "400: CCS Tools :-1:1".
         */
        public void addMenu(Action action, String path) {
            getConsole().addMenu(action, path);
        }

        /** Gives a property its default value unless it has a value already. */
        public void addProperty(String key, Object defaultValue) {
            properties.putIfAbsent(key, defaultValue);
        }

        public Object getProperty(String key) {
            return properties.get(key);
        }

        public void setProperty(String key, Object value) {
            properties.put(key, value);
        }

        /** All properties, by key. */
        public Map<String, Object> getProperties() {
            return properties;
        }
    }
}

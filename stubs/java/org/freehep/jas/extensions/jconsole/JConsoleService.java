/*
 * Stand-in for the host's jconsole extension: creates consoles of a registered kind and opens each
 * as a page of the host.
 */
package org.freehep.jas.extensions.jconsole;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.freehep.application.studio.Studio;

public class JConsoleService {

    private final Studio host;
    private final Map<Class<?>, JLineConsoleProvider> providers = new HashMap<>();

    public JConsoleService(Studio host) {
        this.host = host;
    }

    public void addConsoleProvider(Class<?> type, JLineConsoleProvider provider) {
        providers.put(type, provider);
    }

    /**
     * @param icon not shown by this host
     * @param options not used by this host
     * @throws IllegalArgumentException if no provider of that kind is registered
     */
    public Component createConsole(Class<?> type, String name, Icon icon, Object options) {
        JLineConsoleProvider provider = providers.get(type);
        if (provider == null) {
            throw new IllegalArgumentException("No console provider for " + type.getName());
        }
        JLineConsole console = provider.createConsole(name);
        host.openPage(name, console);
        return console;
    }
}

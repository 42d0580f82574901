/*
 * Opens command consoles backed by a JLine shell from a menu action. start registers a provider
 * for JLineConsole with the console service. The menu action later asks that same service for a
 * JLineConsole named by defaultConsoleName. Each new console gets a shell built over the console's
 * reader, and that shell runs on its own thread.
 */
package org.galvirio.ccs.gconsole.plugins.console;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.freehep.jas.extensions.jconsole.JConsoleService;
import org.freehep.jas.extensions.jconsole.JLineConsole;
import org.freehep.jas.extensions.jconsole.JLineConsoleProvider;
import org.galvirio.ccs.gconsole.Plugin;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.shell.JLineShell;
import org.galvirio.ccs.subsystem.shell.ConsoleCommandShell;

@Plugin(name = "LSST Console Plugin", id = "console",
        description = "LSST command console plugin.")
public class LsstConsolePlugin extends ConsolePlugin {
    
    /**
     * Every console opened from the menu gets this same name, which also becomes the suffix of its
     * input thread's name.
     */
    private final String defaultConsoleName = "LSST CCS Command Console";

    @Override
    public synchronized void initialize() {
        // Add a menu item that activates a new console with a custom console shell.
        Action newConsoleAction = new AbstractAction("Command Line") {
            @Override
            public void actionPerformed(ActionEvent e) {
                createCommandConsole(defaultConsoleName);
            }
        };

        // Only registers the menu entry; no console exists until the action fires.
        getServices().addMenu(newConsoleAction, "400: CCS Tools :-1:1");
    }

    @Override
    public synchronized void start() {
        JConsoleService cs = getConsole().getConsoleLookup().lookup(JConsoleService.class);
        // A missing service stops start with an exception rather than leaving a menu entry that
        // would later do nothing.
        if (cs == null) {
            throw new IllegalStateException("JConsole service is not available");
        }
        // The provider is registered against JLineConsole.class, the same key createCommandConsole
        // passes to createConsole.
        cs.addConsoleProvider(JLineConsole.class, new JLineConsoleProvider());
    }
    
    /**
     * Returns the new console, or null when the service is absent or creation throws; the menu
     * action ignores the return value.
     */
    private synchronized JLineConsole createCommandConsole(String name) {
        try {
            JConsoleService cs = getConsole().getConsoleLookup().lookup(JConsoleService.class);
            // Unlike start, a missing service here is not reported; the method just returns null.
            if (cs == null) {
                return null;
            }
            JLineConsole console = (JLineConsole) cs.createConsole(JLineConsole.class, name, null, null);
            final JLineShell shell = ConsoleCommandShell.createJLineShell(getConsole().getMessagingAccess(), console.getConsoleReader());
            // The shell runs on its own named thread, so the menu action hands control back to the
            // Swing event thread at once.
            Thread t = new Thread("ConsoleInput-" + name) {
                @Override
                public void run() {
                    try {
                        shell.run();
                    } catch (IOException x) {
                        // Shell I/O failures are reported through the console's error channel
                        // instead of ending the thread silently.
                        getConsole().error("Error in command shell", x);
                    }
                }
            };
            t.start();
            return console;
        } catch (Exception x) {
            // Any failure while creating the console or building its shell, including the cast
            // above, is logged with the console name.
            getConsole().error("Failed to start Console: " + name, x);
            return null;
        }
    }

}

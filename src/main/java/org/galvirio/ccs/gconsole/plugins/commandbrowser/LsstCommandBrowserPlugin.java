/*
 * Registers the Command Browser menu entry and the timing display property. It opens Browser pages
 * in the console's panel manager, and each page is registered as the listener of its own panel.
 * Saving a page delegates to Browser.save. Restoring opens a new Browser and hands it the stored
 * descriptor, but only when that descriptor is an AgentPanel.Descriptor.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractAction;

import org.galvirio.ccs.gconsole.Plugin;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.base.panel.PanelType;

/**
 * Opens command browser pages, where the user picks agents and their commands, sends them and
 * reads the outcome.
 */
@Plugin(name = "LSST Command Browser Plugin", id = "command-browser",
        description = "Browses the agents' command dictionaries and sends commands.")
public class LsstCommandBrowserPlugin extends ConsolePlugin {

    /** Property: whether the output shows ack and total times of each command. */
    static final String DISPLAY_TIMING = "displayTiming";

    @Override
    public void initialize() {
        // Defaults to true; isDisplayTiming reads it back with a Boolean cast.
        getServices().addProperty(DISPLAY_TIMING, true);
        getServices().addMenu(new AbstractAction("Command Browser") {
            @Override
            public void actionPerformed(ActionEvent e) {
                openBrowser();
            }
        }, "400: CCS Tools :-1:2");
    }

    Browser openBrowser() {
        Browser browser = new Browser();
        // The EnumMap keyed by Panel carries the page's initial type and title to the panel
        // manager.
        Map<Panel, Object> state = new EnumMap<>(Panel.class);
        state.put(Panel.TYPE, PanelType.DATA);
        state.put(Panel.TITLE, "Command Browser");
        getConsole().getPanelManager().open(browser, state);
        // The browser is both listener and panel here, so it receives the changes to its own
        // panel.
        getConsole().getPanelManager().addListener(browser, browser);
        return browser;
    }

    @Override
    public Serializable savePage(Component page) {
        // Pages not made by this plugin give null.
        return page instanceof Browser ? ((Browser) page).save() : null;
    }

    @Override
    public void restorePage(Serializable descriptor) {
        if (descriptor instanceof AgentPanel.Descriptor) {
            // Other descriptor types are ignored, so no page opens for them.
            openBrowser().restore(descriptor);
        }
    }

    public boolean isDisplayTiming() {
        return (Boolean) getServices().getProperty(DISPLAY_TIMING);
    }
}

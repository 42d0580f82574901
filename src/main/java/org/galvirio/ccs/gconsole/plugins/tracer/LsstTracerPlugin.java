/*
 * Adds Message Viewers menu entries that build Tracer viewers through the persistence service and
 * shows each viewer as a console page. Every path that opens a viewer ends in open(Tracer), which
 * records the page in the open map, titles it and listens for it closing. savePage and restorePage
 * use that map and Tracer descriptors to persist viewers.
 */
package org.galvirio.ccs.gconsole.plugins.tracer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.swing.AbstractAction;

import org.galvirio.ccs.gconsole.Plugin;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.base.panel.PanelType;
import org.galvirio.ccs.gconsole.plugins.tracer.filters.StandardConfigurableFilter;
import org.galvirio.ccs.gconsole.plugins.tracer.filters.StandardFormatter;
import org.galvirio.ccs.gconsole.services.persist.PersistenceService;

/**
 * Opens message viewers: the factories of category "Tracer" and the saved viewers are offered in
 * the Message Viewers menu by their paths.
 */
@Plugin(name = "LSST Message Viewer Plugin", id = "tracer",
        description = "Displays bus messages through configurable filters.")
public class LsstTracerPlugin extends ConsolePlugin {

    private static final String MENU = "400: CCS Tools :-1:3: Message Viewers :";
    /**
     * Maps each page component to its viewer; an entry is removed when its page closes, so
     * savePage returns null for closed pages and for pages this plugin did not open.
     */
    private final Map<Component, Tracer> open = new HashMap<>();

    @Override
    public void initialize() {
        PersistenceService service = PersistenceService.getService();
        service.registerFactories(StandardConfigurableFilter.class, StandardFormatter.class);
        for (String path : service.getPaths(Tracer.CATEGORY)) {
            // The menu label is the last path segment, and the menu location swaps '/' for ':', so
            // a saved path "a/b" gets the label "b" under MENU + "a:b".
            getServices().addMenu(new AbstractAction(path.substring(path.lastIndexOf('/') + 1)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    open(() -> (Tracer) service.make(Tracer.CATEGORY, path, getConsole().getWindow()));
                }
            }, MENU + path.replace('/', ':'));
        }
        getServices().addMenu(new AbstractAction("Open...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                open(() -> (Tracer) service.make(null, "Open message viewer", getConsole().getWindow(), Tracer.CATEGORY));
            }
        }, MENU + "1");
    }

    private void open(Supplier<Tracer> maker) {
        // A CancellationException from the maker is ignored; any other runtime failure is reported
        // to the console instead of escaping the menu action.
        try {
            open(maker.get());
        } catch (CancellationException x) {
            // the user changed their mind
        } catch (RuntimeException x) {
            getConsole().error("Unable to open the message viewer", x);
        }
    }

    @Override
    public Serializable savePage(Component page) {
        Tracer tracer = open.get(page);
        return tracer == null ? null : tracer.save();
    }

    @Override
    public void restorePage(Serializable descriptor) {
        // Other descriptor types are ignored, and no page is restored for them.
        if (descriptor instanceof Tracer.Descriptor) {
            open((Tracer) PersistenceService.getService().make((Tracer.Descriptor) descriptor));
        }
    }

    /** Shows the viewer as a page; closing the page stops it. */
    public Component open(Tracer tracer) {
        Component page = tracer.open();
        open.put(page, tracer);
        Map<Panel, Object> state = new EnumMap<>(Panel.class);
        state.put(Panel.TYPE, PanelType.DATA);
        String name = tracer.getDescriptor().getName();
        // A viewer without a name gets the title "Messages".
        state.put(Panel.TITLE, name == null ? "Messages" : name);
        getConsole().getPanelManager().open(page, state);
        getConsole().getPanelManager().addListener(e -> {
            // Only a change of OPEN to false counts as closing; the mapping is dropped first and
            // then the viewer is stopped.
            if (e.hasKey(Panel.OPEN) && !(Boolean) e.getNewValue()) {
                open.remove(page);
                tracer.close();
            }
        }, page);
        return page;
    }
}

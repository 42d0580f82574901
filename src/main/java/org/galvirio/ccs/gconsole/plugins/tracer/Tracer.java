/*
 * Shows bus messages in a console page. open builds the page, wraps its console in a writer and
 * registers a bus listener that runs each message through the descriptor's current filter before
 * printing it, and close unregisters that listener. The filter lives in the descriptor, so save
 * and restore carry it, and setFilter takes effect from the next message without reopening. The
 * page's popup menu edits the filter or clears the text.
 */
package org.galvirio.ccs.gconsole.plugins.tracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.freehep.jas.plugin.console.Console;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.gconsole.base.panel.DataPage;
import org.galvirio.ccs.gconsole.services.persist.Persistable;

/**
 * A message viewer: a page that shows the bus messages its filter accepts, as the filter formats
 * them. The page's right-click menu edits the filter.
 */
public class Tracer implements Persistable {

    public static final String CATEGORY = "Tracer";

    /**
     * Starts as an empty descriptor so getFilter works before any restore; restore stores a clone
     * of the given descriptor, and save returns a clone rather than this instance.
     */
    private Descriptor descriptor = new Descriptor();
    private Page page;
    /**
     * Kept so close can remove the same listener instance that open registered.
     */
    private Consumer<BusMessage<?, ?>> listener;

    public Tracer() {
    }

    public Tracer(Descriptor descriptor) {
        restore(descriptor);
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Descriptor save() {
        return descriptor.clone();
    }

    @Override
    public void restore(Persistable.Descriptor d) {
        // A descriptor of any other type is ignored, leaving the current settings in place.
        if (d instanceof Descriptor) {
            descriptor = ((Descriptor) d).clone();
        }
    }

    public MessageFilter getFilter() {
        return descriptor.filter;
    }

    public void setFilter(MessageFilter filter) {
        descriptor.filter = filter;
    }

    /** The viewer's page, or null while it is not shown. */
    public Component getPanel() {
        return page;
    }

    /**
     * Makes the viewer's page and starts showing the messages of the bus.
     */
    public Component open() {
        page = new Page();
        TracerWriter writer = new TracerWriter(page.console);
        // A null filter shows every message unchanged; a filter that returns null drops the
        // message, and one that throws a RuntimeException drops it too instead of breaking the bus
        // listener.
        listener = m -> {
            MessageFilter filter = getFilter();
            FilteredMessage fm = new FilteredMessage(m);
            try {
                fm = filter == null ? fm : filter.apply(fm);
            } catch (RuntimeException x) {
                fm = null;
            }
            if (fm != null) {
                writer.println(fm);
            }
        };
        // Registered only after the page and writer exist, so the first message that arrives
        // already has somewhere to go.
        org.galvirio.ccs.gconsole.base.Console.getConsole().getMessagingAccess().addBusMessageListener(listener);
        return page;
    }

    /** Stops showing messages. */
    public void close() {
        org.galvirio.ccs.gconsole.base.Console.getConsole().getMessagingAccess().removeBusMessageListener(listener);
        // With the page cleared, getPanel reports the viewer as not shown.
        page = null;
    }

    private class Page extends JPanel implements DataPage {

        final Console console = new Console();

        Page() {
            super(new BorderLayout());
            add(new JScrollPane(console), BorderLayout.CENTER);
        }

        @Override
        public JPopupMenu modifyPopup(JPopupMenu menu, Component component, Point point) {
            // A cancelled edit ends in a CancellationException, caught here so the filter stays as
            // it was.
            menu.add(new AbstractAction("Edit filter...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        TracerEditor.edit(Tracer.this, Page.this);
                    } catch (CancellationException x) {
                        // nothing changed
                    }
                }
            });
            menu.add(new AbstractAction("Clear") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Empties only the console text; the filter and the bus listener are
                    // untouched.
                    console.setText("");
                }
            });
            return menu;
        }
    }

    /**
     * A viewer's settings: its name, saved path and filter.
     */
    public static class Descriptor extends Persistable.Descriptor {

        private static final long serialVersionUID = 1L;
        /**
         * Saved with the viewer's settings, so saving a viewer saves its filter; null means every
         * message is shown.
         */
        private MessageFilter filter;

        @Override
        public String getCategory() {
            return CATEGORY;
        }

        @Override
        public Descriptor clone() {
            return (Descriptor) super.clone();
        }
    }
}

/*
 * Keeps one entry per opened component, in opening order, holding its stored properties, its
 * listeners, its tab label and, while undocked, its window. open records the given state and
 * places the panel in a tab or a window. get reads docking, selection, size, location, window
 * state and device from the live tab or window, and every other key from the stored map. set
 * changes a property, reads it again through get, and tells the panel's listeners only when the
 * value differs. close can be reached from set, from the tab's close button or from the window's
 * close box; it fires OPEN becoming false, then drops the entry and removes its tab or window.
 */
package org.galvirio.ccs.gconsole.base.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.freehep.swing.popup.GlobalMouseListener;
import org.freehep.swing.popup.GlobalPopupListener;
import org.freehep.swing.popup.HasPopupItems;

/**
 * Opens components as panels: pages of the console's page area (CONTROL panels in its control
 * area), or windows of their own when DOCKED is false. Reads and changes their properties, closes them, and tells listeners when a
 * property changes, OPEN becoming false when a panel closes. Call it on the event dispatch thread.
 */
public class PanelManager {

    /**
     * Docked pages go here; area() picks this one unless TYPE is CONTROL.
     */
    private final JTabbedPane pageArea;
    private final JTabbedPane controlArea;
    /**
     * Keyed by the panel's component, and its insertion order is what getPanels reports. Entries
     * leave only through close.
     */
    private final Map<Component, Entry> panels = new LinkedHashMap<>();

    public PanelManager(JTabbedPane pageArea, JTabbedPane controlArea) {
        this.pageArea = pageArea;
        this.controlArea = controlArea;
    }

    /**
     * The panel's component inside a holder that gives a DataPage its right-click items, and an
     * item that docks or undocks the panel. The popup listener goes with the holder into the page
     * area or a window of its own.
     */
    private class Holder extends JPanel implements HasPopupItems {

        private final Component component;

        Holder(Component component) {
            super(new BorderLayout());
            this.component = component;
            add(component, BorderLayout.CENTER);
            // Attaches the freehep global popup listener to this holder, which as HasPopupItems
            // supplies the menu items on a right click.
            new GlobalMouseListener(this).addMouseListener(new GlobalPopupListener());
        }

        @Override
        public JPopupMenu modifyPopupMenu(JPopupMenu menu, Component source, Point point) {
            // The docked state is read when the menu is built, so the item's label and the value
            // it sets stay paired.
            boolean docked = Boolean.TRUE.equals(get(component, Panel.DOCKED));
            menu.add(new JMenuItem(new AbstractAction(docked ? "Undock page" : "Dock page") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    set(component, Panel.DOCKED, !docked);
                }
            }));
            // Any other component gets the menu back with only the dock item added.
            return component instanceof DataPage ? ((DataPage) component).modifyPopup(menu, source, point) : menu;
        }
    }

    private class Entry {

        final Component component;
        final Holder holder;
        final Map<Panel, Object> properties = new EnumMap<>(Panel.class);
        final List<PanelListener> listeners = new ArrayList<>();
        final JLabel tabTitle = new JLabel();
        /**
         * Non-null exactly while the panel is undocked; get and set test it to tell docked from
         * undocked.
         */
        JFrame window;

        Entry(Component component) {
            this.component = component;
            holder = new Holder(component);
        }

        JTabbedPane area() {
            // A null or DATA type puts the panel in the page area.
            return properties.get(Panel.TYPE) == PanelType.CONTROL ? controlArea : pageArea;
        }

        String title() {
            Object t = properties.get(Panel.TITLE);
            // Falls back to the component's name, and to "" when that is null too.
            return t == null ? Objects.toString(component.getName(), "") : t.toString();
        }
    }

    public void open(Component component, Map<Panel, Object> state) {
        Entry e = new Entry(component);
        // The given state is copied, and OPEN is forced to true whatever it says.
        e.properties.putAll(state);
        e.properties.put(Panel.OPEN, true);
        panels.put(component, e);
        // Only an explicit false undocks; a missing or true DOCKED docks.
        if (Boolean.FALSE.equals(state.get(Panel.DOCKED))) {
            undock(e);
        } else {
            dock(e);
        }
    }

    private void dock(Entry e) {
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        tab.setOpaque(false);
        // tabTitle is the same label that set updates when TITLE changes, so the tab follows later
        // renames.
        e.tabTitle.setText(e.title());
        JButton close = new JButton("×");
        close.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        close.setContentAreaFilled(false);
        close.setToolTipText("Close");
        close.addActionListener(a -> close(e.component));
        tab.add(e.tabTitle);
        tab.add(close);
        JTabbedPane area = e.area();
        area.addTab(e.title(), e.holder);
        // The custom tab component is installed after addTab, at the holder's index, so the title
        // label and close button replace the plain tab text.
        area.setTabComponentAt(area.indexOfComponent(e.holder), tab);
        area.setSelectedComponent(e.holder);
    }

    private void undock(Entry e) {
        JFrame w = new JFrame(e.title());
        // The window does not close itself. windowClosing goes through close, so listeners hear
        // OPEN become false before the window is disposed.
        w.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        w.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                close(e.component);
            }
        });
        w.getContentPane().add(e.holder);
        Dimension size = (Dimension) e.properties.get(Panel.SIZE);
        // Without a stored size the window takes its preferred size.
        if (size == null) {
            w.pack();
        } else {
            w.setSize(size);
        }
        Point location = (Point) e.properties.get(Panel.LOCATION);
        if (location != null) {
            w.setLocation(location);
        }
        // ICONIZED and MAXIMIZED combine: both true gives ICONIFIED | MAXIMIZED_BOTH.
        int state = Boolean.TRUE.equals(e.properties.get(Panel.ICONIZED)) ? Frame.ICONIFIED : Frame.NORMAL;
        if (Boolean.TRUE.equals(e.properties.get(Panel.MAXIMIZED))) {
            state |= Frame.MAXIMIZED_BOTH;
        }
        w.setExtendedState(state);
        // Set before the window is shown, so get already sees the panel as undocked.
        e.window = w;
        w.setVisible(true);
    }

    public Object get(Component component, Panel key) {
        Entry e = panels.get(component);
        if (e == null) {
            // A component that is not managed reads as closed, and every other key reads null.
            return key == Panel.OPEN ? false : null;
        }
        JFrame w = e.window;
        switch (key) {
            case DOCKED:
                return w == null;
            case SELECTED:
                // Docked, a panel is selected when its holder is the area's selected tab;
                // undocked, when its window is active.
                return w == null ? e.area().getSelectedComponent() == e.holder : w.isActive();
            case SIZE:
                return w == null ? e.holder.getSize() : w.getSize();
            case LOCATION:
                return w == null ? null : w.getLocation();
            case ICONIZED:
                return w != null && (w.getExtendedState() & Frame.ICONIFIED) != 0;
            case MAXIMIZED:
                // Both maximized bits must be set; a window maximized in one direction only reads
                // false.
                return w != null && (w.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
            case DEVICE:
                return w == null ? null : w.getGraphicsConfiguration().getDevice().getIDstring();
            default:
                return e.properties.get(key);
        }
    }

    public void set(Component component, Panel key, Object value) {
        Entry e = panels.get(component);
        if (e == null) {
            return;
        }
        // The old value comes from get, so listeners see live values, such as the holder's current
        // size, and not only what was stored.
        Object old = get(component, key);
        JFrame w = e.window;
        switch (key) {
            case TITLE:
                e.properties.put(key, value);
                e.tabTitle.setText(e.title());
                if (w != null) {
                    w.setTitle(e.title());
                }
                break;
            case SELECTED:
                if (Boolean.TRUE.equals(value)) {
                    if (w == null) {
                        e.area().setSelectedComponent(e.holder);
                    } else {
                        // Clears only the iconified bit, keeping any maximized state, then raises
                        // the window. A false value changes nothing.
                        w.setExtendedState(w.getExtendedState() & ~Frame.ICONIFIED);
                        w.toFront();
                    }
                }
                break;
            case DOCKED:
                // A request matching the current state does nothing. Example: set(c, DOCKED,
                // false) on a tab stores the tab's size, removes the tab and opens a window; get
                // then turns from true to false, and listeners hear it.
                if (Boolean.TRUE.equals(value) && w != null) {
                    w.dispose();
                    e.window = null;
                    dock(e);
                } else if (Boolean.FALSE.equals(value) && w == null) {
                    e.properties.put(Panel.SIZE, e.holder.getSize()); // the window keeps the page's size
                    e.area().remove(e.holder);
                    undock(e);
                }
                break;
            case OPEN:
                if (Boolean.FALSE.equals(value)) {
                    close(component);
                }
                // Returns here because close fires its own event.
                return;
            default:
                e.properties.put(key, value);
                // Other keys are stored. On a window, SIZE and LOCATION also take effect at once,
                // while a docked panel only stores them.
                if (w != null && key == Panel.SIZE) {
                    w.setSize((Dimension) value);
                } else if (w != null && key == Panel.LOCATION) {
                    w.setLocation((Point) value);
                }
        }
        fire(e, key, old, get(component, key));
    }

    private void fire(Entry e, Panel key, Object old, Object value) {
        // Equal values, including both null, fire nothing.
        if (!Objects.equals(old, value)) {
            PanelEvent event = new PanelEvent(e.component, key, old, value);
            // Listeners run over a copy, so one may add or remove listeners during dispatch.
            new ArrayList<>(e.listeners).forEach(l -> l.process(event));
        }
    }

    public void close(Component component) {
        Entry e = panels.get(component);
        // A second close, such as one from a listener reacting to the first, returns here because
        // OPEN is already false.
        if (e == null || Boolean.FALSE.equals(e.properties.get(Panel.OPEN))) {
            return;
        }
        // Listeners told that OPEN became false still read the panel's other properties.
        e.properties.put(Panel.OPEN, false);
        fire(e, Panel.OPEN, true, false);
        panels.remove(component);
        if (e.window != null) {
            e.window.dispose();
        } else {
            e.area().remove(e.holder);
        }
    }

    /** Closes every panel whose properties hold all the given values. */
    public void close(Map<Panel, Object> filter) {
        // The values are copied because close removes entries during the loop.
        for (Entry e : new ArrayList<>(panels.values())) {
            // Matching uses the stored map, not the live values get reports. An empty filter
            // matches every panel.
            if (filter.entrySet().stream().allMatch(f -> Objects.equals(e.properties.get(f.getKey()), f.getValue()))) {
                close(e.component);
            }
        }
    }

    /** The components of the open panels, in the order they were opened. */
    public List<Component> getPanels() {
        // A copy, so later opens and closes do not change it.
        return new ArrayList<>(panels.keySet());
    }

    public void addListener(PanelListener listener, Component component) {
        Entry e = panels.get(component);
        // A component that is not open takes no listener.
        if (e != null) {
            e.listeners.add(listener);
        }
    }

    public void removeListener(PanelListener listener) {
        // Removes the listener from every open panel.
        panels.values().forEach(e -> e.listeners.remove(listener));
    }
}

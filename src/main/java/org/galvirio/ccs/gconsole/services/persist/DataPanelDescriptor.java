package org.galvirio.ccs.gconsole.services.persist;

import java.awt.Component;
import java.io.Serializable;
import java.util.EnumMap;

import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.base.panel.PanelManager;

/**
 * The panel properties of an open page (title, docking and window geometry), to open it again
 * the same way.
 */
public class DataPanelDescriptor implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private static final Panel[] SAVED = {Panel.TITLE, Panel.DOCKED, Panel.SIZE, Panel.LOCATION,
        Panel.ICONIZED, Panel.MAXIMIZED, Panel.DEVICE};
    private EnumMap<Panel, Object> properties = new EnumMap<>(Panel.class);

    /** The properties of the component's panel, or null if it is not open. */
    public static DataPanelDescriptor get(Component component) {
        PanelManager manager = Console.getConsole().getPanelManager();
        if (!Boolean.TRUE.equals(manager.get(component, Panel.OPEN))) {
            return null;
        }
        DataPanelDescriptor d = new DataPanelDescriptor();
        for (Panel key : SAVED) {
            Object value = manager.get(component, key);
            if (value instanceof Serializable) {
                d.properties.put(key, value);
            }
        }
        return d;
    }

    @Override
    public DataPanelDescriptor clone() {
        try {
            DataPanelDescriptor d = (DataPanelDescriptor) super.clone();
            d.properties = new EnumMap<>(properties);
            return d;
        } catch (CloneNotSupportedException x) {
            throw new AssertionError(x);
        }
    }
}

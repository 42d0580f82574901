package org.galvirio.ccs.gconsole.base.panel;

import java.awt.Component;
import java.util.EventObject;

/**
 * A change of one property of a panel; the source is the panel's component.
 */
public class PanelEvent extends EventObject {

    private final Panel key;
    private final Object oldValue;
    private final Object newValue;

    public PanelEvent(Component source, Panel key, Object oldValue, Object newValue) {
        super(source);
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public boolean hasKey(Panel key) {
        return this.key == key;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}

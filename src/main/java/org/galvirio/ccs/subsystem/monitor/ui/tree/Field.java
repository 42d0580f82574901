package org.galvirio.ccs.subsystem.monitor.ui.tree;

/**
 * Columns of a monitoring data tree, in display order.
 */
public enum Field {
    NAME("Name"), VALUE("Value"), UNITS("Units"), LOW("Low Limit"), ALERT_LOW("Al."), HIGH("High Limit"),
    ALERT_HIGH("Al."), DESCR("Description");

    private final String title;

    Field(String title) {
        this.title = title;
    }

    /** True for the fields whose content changes while a channel is shown: value and limits. */
    public boolean isUpdatable() {
        return this == VALUE || this == LOW || this == HIGH;
    }

    @Override
    public String toString() {
        return title;
    }
}

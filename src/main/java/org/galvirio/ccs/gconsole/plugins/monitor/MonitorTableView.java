/*
 * Feeds a monitor view's display channels into a MonitorTable inside a scroll pane, rebuilding the
 * rows whenever the channels are reset.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A monitor view that shows its display channels as a table, with the view's fields as columns.
 */
public class MonitorTableView extends AbstractMonitorView {

    private final MonitorTable table = new MonitorTable();
    private final JScrollPane panel = new JScrollPane(table);
    private Descriptor descriptor = new Descriptor();

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public JComponent getPanel() {
        return panel;
    }

    @Override
    protected void resetChannels() {
        List<DisplayChannelMulti> rows = new ArrayList<>();
        // Every stored channel must be a DisplayChannelMulti, or the cast throws.
        data.values().forEach(dc -> rows.add((DisplayChannelMulti) dc));
        // With no fields set, the full default columns are used, and setData replaces a null
        // formatter with a default one.
        table.setData(rows, fields == null ? MonitorTable.DEFAULT_FIELDS : fields, formatter);
    }
}

/*
 * Shows a list of display channels in a Swing table whose first column is each channel's path and
 * whose other columns are the given fields, each formatted through a MonitorFormat. setData swaps
 * in rows, fields and formatter together and hooks each row's channel so that an update repaints
 * only that row. The shared renderer colors only the VALUE column, by channel state.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table of display channels: a row per channel, a column per field, values colored by state.
 */
public class MonitorTable extends JTable {

    public static final List<MonitorField> DEFAULT_FIELDS = List.of(MonitorField.VALUE, MonitorField.UNITS,
            MonitorField.LOW_ALARM, MonitorField.LOW_WARN, MonitorField.HIGH_WARN, MonitorField.HIGH_ALARM, MonitorField.DESCR);
    public static final List<MonitorField> DEFAULT_COMPACT_FIELDS = List.of(MonitorField.VALUE);

    private final Model model = new Model();
    private MonitorFormat format = new MonitorFormat();

    private class Model extends AbstractTableModel {

        List<DisplayChannelMulti> rows = new ArrayList<>();
        List<MonitorField> fields = DEFAULT_FIELDS;

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            // One extra column holds the channel path, so the default fields give 8 columns and
            // the compact list gives 2.
            return fields.size() + 1;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Channel" : fields.get(column - 1).getTitle();
        }

        @Override
        public Object getValueAt(int row, int column) {
            DisplayChannelMulti dc = rows.get(row);
            return column == 0 ? dc.getPath() : format.format(fields.get(column - 1), dc.getChannel());
        }
    }

    public MonitorTable() {
        setModel(model);
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
                super.getTableCellRendererComponent(table, value, selected, focus, row, column);
                if (column > 0 && model.fields.get(column - 1) == MonitorField.VALUE) {
                    setForeground(format.getColor(model.rows.get(row).getChannel()));
                } else {
                    // The renderer component is reused for every cell, so the foreground must be
                    // reset here or a state color would carry into later cells.
                    setForeground(table.getForeground());
                }
                return this;
            }
        });
    }

    /** Shows these display channels with these fields; each row repaints when its channel updates. */
    public void setData(List<DisplayChannelMulti> rows, List<MonitorField> fields, MonitorFormat format) {
        // Compared before model.fields is replaced, because a different field list changes the
        // column count and the columns must then be rebuilt rather than just refreshed.
        boolean structure = !fields.equals(model.fields);
        model.rows = rows;
        model.fields = fields;
        this.format = format == null ? new MonitorFormat() : format;
        for (int i = 0; i < rows.size(); i++) {
            // A copy made on each pass of the loop, so each callback refreshes its own row index.
            int row = i;
            rows.get(i).setTarget(() -> model.fireTableRowsUpdated(row, row));
        }
        if (structure) {
            model.fireTableStructureChanged();
        } else {
            model.fireTableDataChanged();
        }
    }
}

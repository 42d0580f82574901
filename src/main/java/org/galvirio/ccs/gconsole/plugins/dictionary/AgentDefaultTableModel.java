package org.galvirio.ccs.gconsole.plugins.dictionary;

import javax.swing.table.DefaultTableModel;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * Rows of agents: the AgentInfo, and whether the agent is in engineering mode.
 */
public class AgentDefaultTableModel extends DefaultTableModel {

    public AgentDefaultTableModel() {
        super(new Object[]{"Agent", "Engineering"}, 0);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? AgentInfo.class : Boolean.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 1;
    }

    /** Removes the agent's row, if any. */
    public void removeRow(AgentInfo agent) {
        for (int i = getRowCount() - 1; i >= 0; i--) {
            if (agent.equals(getValueAt(i, 0))) {
                removeRow(i);
            }
        }
    }

    /** Replaces all rows. */
    public void update(Object[][] data) {
        setRowCount(0);
        for (Object[] row : data) {
            addRow(row.length > 1 ? row : new Object[]{row[0], false});
        }
    }
}

/*
 * Shows agents from an AgentDefaultTableModel through a row sorter whose filter reads the types
 * set. Item events from the type checkboxes change that set and trigger a refilter. An empty set
 * hides every row. The engineering column is edited through an EngineeringModeButtonEditor bound
 * to this table.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * The agents, showing those of the types whose boxes are checked; the engineering column's button
 * switches an agent's mode.
 */
public class AgentTable extends JTable implements ItemListener {

    /**
     * Starts empty, so every row is filtered out until a type box is selected.
     */
    private final EnumSet<AgentInfo.AgentType> types = EnumSet.noneOf(AgentInfo.AgentType.class);
    private final TableRowSorter<AgentDefaultTableModel> sorter;

    public AgentTable() {
        super(new AgentDefaultTableModel());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sorter = new TableRowSorter<>((AgentDefaultTableModel) getModel());
        sorter.setRowFilter(new RowFilter<AgentDefaultTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends AgentDefaultTableModel, ? extends Integer> entry) {
                // Column 0 holds the AgentInfo, as the model's column class declares.
                return types.contains(((AgentInfo) entry.getValue(0)).getType());
            }
        });
        setRowSorter(sorter);
        getColumnModel().getColumn(1).setCellEditor(new EngineeringModeButtonEditor(this));
    }

    /** A type box was checked or unchecked: its name is the AgentType's. */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // The checkbox's component name must equal an AgentType constant name, or valueOf throws
        // IllegalArgumentException.
        AgentInfo.AgentType type = AgentInfo.AgentType.valueOf(((JCheckBox) e.getItem()).getName());
        if (e.getStateChange() == ItemEvent.SELECTED) {
            types.add(type);
        } else {
            types.remove(type);
        }
        // The filter reads the set only while filtering, so the sorter must be told to refilter
        // after each change.
        sorter.allRowsChanged();
    }
}

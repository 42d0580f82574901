/*
 * A table cell editor that shows a button whose icon reflects a Boolean engineering-mode cell.
 * getTableCellEditorComponent records the cell's value and picks the icon. A click ends editing at
 * once, and the table then reads back the value recorded when editing began, so the editor itself
 * never changes the cell.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;

public class EngineeringModeButtonEditor extends AbstractCellEditor implements TableCellEditor, ActionListener, ListSelectionListener {

    private JButton button;
    // the selected row's cell value, stored in case the user stops editing
    // and the cell's value should be retrieved
    private boolean value;

    public EngineeringModeButtonEditor(AgentTable table) {
        button = new JButton();
        button.setOpaque(true);
                
        button.addActionListener(this);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The cell value must be a non-null Boolean; it is kept so getCellEditorValue can return
        // it later.
        this.value = (Boolean) value;
        String s;
        // true selects the red icon and false the black one.
        if ((Boolean) value) {
//            We are in EngineeringMode --> switchToNormal icon            
            s = "/org/galvirio/ccs/gconsole/plugins/jas3/dictionary/ic_settings_red_18dp.png";
        }
        else {
//            We are in Normal mode -> switchToEngineering
            s = "/org/galvirio/ccs/gconsole/plugins/jas3/dictionary/ic_settings_black_18dp.png";
        }
        // The icon is loaded again each time editing starts.
        button.setIcon(new ImageIcon(this.getClass().getResource(s)));
        button.setToolTipText("switch to Engineering/Normal mode");
        return button;
    }
    
    @Override
    public Object getCellEditorValue() {
        // Only the value captured at edit start is returned; the button's selected state is
        // printed but never returned.
        System.out.println("getcelleditorvalue " + button.isSelected());
        return value;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Ending the edit makes the table call getCellEditorValue and store that value back into
        // the cell.
        fireEditingStopped();        
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
    }

}

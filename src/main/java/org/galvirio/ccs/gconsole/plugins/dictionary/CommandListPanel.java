/*
 * Shows the commands of the dictionary held by the tree node that became selected, and builds a
 * new model on every tree selection event. Each row shows the command name with its description as
 * tooltip. Every row is drawn red while updateRenderer has set engineering mode.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.utilities.structs.TreeBranch;

/**
 * The commands of the dictionary selected in the tree; in engineering mode drawn red.
 */
public class CommandListPanel extends JList<DictionaryCommand> implements TreeSelectionListener {

    /**
     * Read by the renderer at each paint; updateRenderer repaints so a change shows at once.
     */
    private boolean engineeringMode;

    public CommandListPanel() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                DictionaryCommand c = (DictionaryCommand) value;
                super.getListCellRendererComponent(list, c.getCommandName(), index, sel, focus);
                setToolTipText(c.getDescription());
                if (engineeringMode) {
                    // Set after super so red overrides the default colours, selected rows
                    // included.
                    setForeground(Color.RED);
                }
                return this;
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void valueChanged(TreeSelectionEvent e) {
        DefaultListModel<DictionaryCommand> model = new DefaultListModel<>();
        // A deselection, a null path, or a node that is not a TreeBranch leaves the list empty.
        Object node = e.getPath() == null ? null : e.getPath().getLastPathComponent();
        if (node instanceof TreeBranch && e.isAddedPath()) {
            // The cast assumes branches carry DictionaryContext content; a null dictionary also
            // gives an empty list.
            Dictionary d = ((TreeBranch<DictionaryContext>) node).getContent().getDictionary();
            if (d != null) {
                d.forEach(model::addElement);
            }
        }
        setModel(model);
    }

    public void updateRenderer(boolean isEngineeringMode) {
        engineeringMode = isEngineeringMode;
        repaint();
    }
}

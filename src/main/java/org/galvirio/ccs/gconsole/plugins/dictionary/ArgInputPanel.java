/*
 * Rebuilds a two-column label and field form each time the selection of the list it listens to
 * settles, with one row per argument of the selected command. getArgInput returns the fields in
 * argument order, so callers can pair each value with its argument by index.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.galvirio.ccs.command.DictionaryArgument;
import org.galvirio.ccs.command.DictionaryCommand;

/**
 * One field per argument of the command selected in the list.
 */
public class ArgInputPanel extends JPanel implements ListSelectionListener {

    private JTextField[] argInput = new JTextField[0];

    public ArgInputPanel() {
        // Zero rows lets the grid grow as pairs are added, so each label and its field share one
        // row.
        super(new GridLayout(0, 2, 5, 5));
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips events fired while the selection is still changing, so the form is built once per
        // settled change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        clearForm();
        // The source must be a JList; no selection, or a value that is not a DictionaryCommand,
        // leaves the form empty.
        Object selected = ((JList<?>) e.getSource()).getSelectedValue();
        if (selected instanceof DictionaryCommand) {
            DictionaryArgument[] args = ((DictionaryCommand) selected).getArguments();
            argInput = new JTextField[args.length];
            for (int i = 0; i < args.length; i++) {
                // Example: argument "count" of simple type "int" is labelled "count (int)".
                add(new JLabel(args[i].getName() + " (" + args[i].getSimpleType() + ")"));
                argInput[i] = new JTextField();
                argInput[i].setToolTipText(args[i].getDescription());
                add(argInput[i]);
            }
        }
        revalidate();
        repaint();
    }

    public void clearForm() {
        removeAll();
        // Reset together with removeAll so getArgInput never returns fields that are no longer on
        // the panel.
        argInput = new JTextField[0];
        revalidate();
        repaint();
    }

    public JTextField[] getArgInput() {
        return argInput;
    }
}

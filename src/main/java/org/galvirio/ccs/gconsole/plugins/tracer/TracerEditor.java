/*
 * Provides a modal dialog for editing a tracer's message filter as a table of steps, one row per
 * filter step. The Model holds a list of editable Step records built from the tracer's current
 * filter; cell edits go through setValueAt, which keeps target and operation compatible and
 * re-validates the row by trying to build a FilterStep from it. Apply, OK, Save and Save As all
 * call apply(), which turns every row into a MultistepFilter and installs it on the tracer. The
 * static edit() entry point blocks until the dialog closes, then either returns the edited tracer
 * or throws CancellationException.
 */
package org.galvirio.ccs.gconsole.plugins.tracer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.Const;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.services.persist.PersistenceService;
import org.openide.awt.ColorComboBox;

public final class TracerEditor extends JDialog {
    
    /**
     * Model column indexes; they line up with the entries of columnNames and columnClasses, and
     * the switch statements in the model and tooltip code depend on that order.
     */
    private final int C_OR       = 0;
    private final int C_MODE     = 1;
    private final int C_INVERT   = 2;
    private final int C_FORMAT   = 3;
    private final int C_TARGET   = 4;
    private final int C_METHOD   = 5;
    private final int C_CODE     = 6;
    private final int C_COLOR    = 7;
    private final int C_FLAG     = 8;
    
   
    private final String[] columnNames = {
        "OR",
        "Mode",
        "Invert",
        "Format",
        "Target",
        "Operation",
        "Parameters",
        "Color",
        "Flag"        
    };
    
    /**
     * Returned by getColumnClass, so JTable's default Boolean handling gives the OR, Invert and
     * Format columns check boxes; the enum columns get combo box editors in the constructor, and
     * Code and Color get custom renderers and editors.
     */
    private final Class[] columnClasses = {
        Boolean.class,              //  0 OR
        FilterStep.Mode.class,      //  1 Mode
        Boolean.class,              //  2 Invert
        Boolean.class,              //  3 Format
        FilterStep.Target.class,    //  4 Target
        FilterStep.Method.class,    //  5 Method
        String.class,               //  6 Code
        Color.class,                //  7 Color
        FilteredMessage.Flag.class  //  8 Flag
    };
    
    private final JTable table;
    private final Model model;
    /**
     * Tab title shown in the title field; apply() reads it back from the field before comparing it
     * with the descriptor name.
     */
    private String title;
    
    private JButton insertButton;
    private JButton removeButton;
    private JTextField titleField;
    private JButton upButton;
    private JButton downButton;
    private JButton saveButton;
    private JButton saveAsButton;
    private final JButton okButton;
    
    private final Tracer tracer;
    
    /**
     * Set when the window is closed from the frame or by the Cancel button; edit() reads it once
     * the modal dialog has returned.
     */
    private boolean cancelled = false;
    
    /**
     * Builds the table, its editors and both button rows. The dialog is application-modal, so
     * setVisible(true) in edit() does not return until the dialog is disposed.
     */
    private TracerEditor(Tracer tracer, Window parent) {
        super(parent, "Edit Tracer Filter", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window counts as Cancel, so edit() throws instead of returning the
                // tracer.
                cancelled = true;
            }
        });
        this.tracer = tracer;
        title = tracer == null ? "Messages" : tracer.getDescriptor().getName();
        model = new Model();
        table = new Table(model);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // Keeps the row buttons in step with the selection. With 5 rows and rows 3 to 4 selected
        // (first 3, count 2), Up is enabled because 3 > 0, and Down is disabled because 3 + 2 is
        // not below 5.
        table.getSelectionModel().addListSelectionListener(e -> {
            int first = table.getSelectedRow();
            int count = table.getSelectedRowCount();
            insertButton.setEnabled(count > 0);
            removeButton.setEnabled(count > 0);
            upButton.setEnabled(first > 0);
            downButton.setEnabled(count > 0 && (first + count) < table.getRowCount());
        });

        add(new JScrollPane(table), BorderLayout.CENTER);
        
        // Each enum column gets a combo box listing every constant; a click count of 1 opens the
        // list on the first click instead of the second.
        JComboBox combo = new JComboBox();
        for (FilterStep.Mode state : FilterStep.Mode.values()) {
            combo.addItem(state);
        }
        DefaultCellEditor editor = new DefaultCellEditor(combo);
        editor.setClickCountToStart(1);
        table.getColumnModel().getColumn(C_MODE).setCellEditor(editor);
        
        combo = new JComboBox();
        for (FilterStep.Target target : FilterStep.Target.values()) {
            combo.addItem(target);
        }
        editor = new DefaultCellEditor(combo);
        editor.setClickCountToStart(1);
        table.getColumnModel().getColumn(C_TARGET).setCellEditor(editor);
        
        combo = new JComboBox();
        for (FilterStep.Method method : FilterStep.Method.values()) {
            combo.addItem(method);
        }
        editor = new DefaultCellEditor(combo);
        editor.setClickCountToStart(1);
        table.getColumnModel().getColumn(C_METHOD).setCellEditor(editor);
        
        table.getColumnModel().getColumn(C_CODE).setCellRenderer(new CodeRenderer());
        table.getColumnModel().getColumn(C_CODE).setCellEditor(new CodeEditor());
        
        table.getColumnModel().getColumn(C_COLOR).setCellRenderer(new ColorRenderer());
        table.getColumnModel().getColumn(C_COLOR).setCellEditor(new ColorEditor());
        
        Box controls = Box.createHorizontalBox();
        controls.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        add(controls, BorderLayout.NORTH);

        JButton button = new JButton("Add");
        button.setToolTipText("Add step");
        // Any cell edit in progress is committed first; if the editor refuses to stop, the row
        // list is left untouched so the pending edit cannot land on a shifted row.
        button.addActionListener(e -> {
            TableCellEditor ce = table.getCellEditor();
            if (ce == null || ce.stopCellEditing()) {
                model.insertRow(model.getRowCount());
            }
        });
        controls.add(button);
        controls.add(Box.createHorizontalStrut(10));
        insertButton = new JButton("Insert");
        insertButton.setToolTipText("Insert step");
        insertButton.setEnabled(false);
        insertButton.addActionListener(e -> {
            TableCellEditor ce = table.getCellEditor();
            if (ce == null || ce.stopCellEditing()) {
                int i = table.getSelectedRow();
                // Inserts the new step above the first selected row, pushing that row down; with
                // no selection it goes to the top.
                model.insertRow(i < 0 ? 0 : i);
            }
        });
        controls.add(insertButton);
        controls.add(Box.createHorizontalStrut(10));
        removeButton = new JButton("Remove");
        removeButton.setToolTipText("Remove selected step");
        removeButton.setEnabled(false);
        removeButton.addActionListener(e -> {
            TableCellEditor ce = table.getCellEditor();
            if (ce == null || ce.stopCellEditing()) {
                model.removeRows(table.getSelectedRows());
            }
        });
        controls.add(removeButton);
        
        controls.add(Box.createRigidArea(Const.HDIM2));
        controls.add(Box.createHorizontalGlue());
        
        String tt = "Choose tab title for the viewer";
        JLabel label = new JLabel("Title: ");
        label.setToolTipText(tt);
        controls.add(label);
        titleField = new JTextField(title);
        titleField.setToolTipText(tt);
        // Enter in the field updates the title at once; apply() reads the field again anyway, so
        // unconfirmed text is still used on Apply or OK.
        titleField.addActionListener(e -> title = titleField.getText().trim());
        controls.add(titleField);
        
        controls.add(Box.createHorizontalGlue());
        controls.add(Box.createRigidArea(Const.HDIM2));
        
        upButton = new JButton(" Up ");
        upButton.setToolTipText("Move selected step up in sequence");
        upButton.setEnabled(false);
        upButton.addActionListener(e -> move(-1));
        controls.add(upButton);
        controls.add(Box.createHorizontalStrut(10));
        downButton = new JButton("Down");
        downButton.setToolTipText("Move selected step down in sequence");
        downButton.setEnabled(false);
        downButton.addActionListener(e -> move(+1));
        controls.add(downButton);
        
        controls = Box.createHorizontalBox();
        controls.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        add(controls, BorderLayout.SOUTH);
        
        saveButton = new JButton("Save");
        // Save needs a stored location in the descriptor; without one only Save As can persist the
        // tracer.
        saveButton.setEnabled(tracer.getDescriptor().getPath() != null);
        saveButton.addActionListener(e -> {
            // The tracer is saved only if its new filter could be built and installed; a failed
            // apply() skips the save.
            if (apply()) {
                PersistenceService.getService().save(tracer.save());
            }
        });
        controls.add(saveButton);
        controls.add(Box.createHorizontalStrut(10));
        
        saveAsButton = new JButton("Save As...");
        saveAsButton.addActionListener(e -> {
            if (apply()) {
                PersistenceService.getService().saveAs(tracer.save(), 
                        "Save", saveAsButton);
            }
        });
        controls.add(saveAsButton);
        
        controls.add(Box.createHorizontalStrut(20));
        
        controls.add(Box.createHorizontalGlue());
        
        JButton applyButton = new JButton("Apply");
        // Apply installs the filter on the tracer immediately; a later Cancel does not undo it.
        applyButton.addActionListener(e -> apply());
        controls.add(applyButton);
        controls.add(Box.createHorizontalStrut(10));
        okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            if (apply()) {
                dispose();
            }
        });
        controls.add(okButton);
        controls.add(Box.createHorizontalStrut(10));
        button = new JButton("Cancel");
        button.addActionListener(e -> cancel());
        controls.add(button);
        
        table.getColumnModel().getColumn(C_OR).setPreferredWidth(100);
        table.getColumnModel().getColumn(C_MODE).setPreferredWidth(150);
        table.getColumnModel().getColumn(C_INVERT).setPreferredWidth(150);
        table.getColumnModel().getColumn(C_FORMAT).setPreferredWidth(150);
        table.getColumnModel().getColumn(C_TARGET).setPreferredWidth(170);
        table.getColumnModel().getColumn(C_METHOD).setPreferredWidth(170);
        table.getColumnModel().getColumn(C_CODE).setPreferredWidth(800);
        table.getColumnModel().getColumn(C_COLOR).setPreferredWidth(170);
        
        table.clearSelection();
        
        pack();
        setLocationRelativeTo(getOwner());
    }
    
    /**
     * Opens the editor for the given tracer and blocks until the user closes it. Changes are made
     * in place on the passed tracer, which is also returned. Throws CancellationException when the
     * dialog was cancelled or closed from the window frame.
     */
    public static Tracer edit(Tracer tracer, Component parent) {
        Window owner;
        try {
            // The owner window is the top-level ancestor of the parent; if parent is null or not a
            // JComponent, the console's main window is used as both owner and anchor for
            // positioning.
            owner = (Window)((JComponent)parent).getTopLevelAncestor();
        } 
        catch (ClassCastException | NullPointerException x) {
            owner = Console.getConsole().getWindow();
            parent = owner;
        }
        final TracerEditor dialog = new TracerEditor(tracer, owner);
        // Overrides the size computed by the constructor's pack(), so the dialog opens at 800 by
        // 600.
        dialog.setPreferredSize(new Dimension(800, 600));
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        if (dialog.cancelled) {
            throw new CancellationException();
        }
        return tracer;
    }
        
    /**
     * Moves the selected rows one position up (dir -1) or down (dir +1) while keeping OR groups
     * intact, where an OR group is a run of adjacent rows with the OR box checked. If the
     * selection and its neighbour are all OR rows, the rows only move inside their group.
     * Otherwise the selection is widened to whole groups at both ends and swapped with the whole
     * neighbouring block.
     */
    private void move(int dir) {
        TableCellEditor ce = table.getCellEditor();
        if (ce != null) {
            if (!ce.stopCellEditing()) {
                return;
            }
        }
        int begSel = table.getSelectedRow();
        int k = table.getSelectedRowCount();
        if (k == 0) {
            return;
        }
        int endSel = begSel + k - 1;
        int n = table.getRowCount();
        // True only when every selected row is an OR row; the neighbour is checked further down.
        boolean isOrFragment = true;
        for (int i = 0; i < k; ++i) {
            isOrFragment = isOrFragment && isOR(begSel + i);
        }
        int begNext = dir > 0 ? endSel + 1 : begSel - 1;
        if (begNext < 0 || begNext >= n) {
            return;
        }
        isOrFragment = isOrFragment && isOR(begNext);
        // Moving inside one OR group. With rows A, B(or), C(or), D and B selected, moving down
        // swaps B with C, giving A, C, B, D, and the selection follows B to index 2.
        if (isOrFragment) {
            if (dir > 0) {
                model.move(begSel, endSel, begNext, begNext);
                table.getSelectionModel().setSelectionInterval(begSel+1, endSel+1);
            }
            else {
                model.move(begNext, begNext, begSel, endSel);
                table.getSelectionModel().setSelectionInterval(begSel-1, endSel-1);
            }
        }
        else {
            // A selection that starts or ends inside an OR group is widened to the whole group, so
            // a group is never split.
            if (isOR(begSel)) {
                while (begSel > 0 && isOR(begSel-1)) {
                    begSel--;
                }
            }
            if (isOR(endSel)) {
                while (endSel+1 < n && isOR(endSel+1)) {
                    endSel++;
                }
            }
            begNext = dir > 0 ? endSel + 1 : begSel - 1;
            if (begNext < 0 || begNext >= n) {
                return;
            }
            int endNext = begNext;
            // If the neighbour is an OR row, the block being jumped over extends to the end of its
            // group in the direction of the move. With A, B(or), C(or), D and A selected, moving
            // down makes B..C the block (k = 2); model.move gives B, C, A, D and the selection
            // moves to index 2.
            if (isOR(endNext)) {
                int bound = dir > 0 ? n : -1;
                while (endNext + dir != bound && isOR(endNext + dir)) {
                    endNext += dir;
                }
            }
            // The selection shifts by k, the size of the block jumped over, and uses the widened
            // bounds, so after a widening the whole group ends up selected.
            k = endNext - begNext + 1;
            if (dir > 0) {
                model.move(begSel, endSel, begNext, endNext);
                table.getSelectionModel().setSelectionInterval(begSel+k, endSel+k);
            }
            else {
                // Going up, endNext is at or before begNext, so the neighbour block is passed
                // first and the selection block second, which puts the selection in front.
                model.move(endNext, begNext, begSel, endSel);
                table.getSelectionModel().setSelectionInterval(begSel-k, endSel-k);
            }
        }
    }
    
    private boolean isOR(int rowIndex) {
        return model.rows.get(rowIndex).or;
    }
    
    /**
     * OK, Save and Save As are enabled only while every row is valid; Save also still needs a
     * stored location. The Apply button is not changed here.
     */
    private void validateTable() {
        boolean allValid = model.rows.stream().allMatch(step -> step.valid);
        okButton.setEnabled(allValid);
        saveButton.setEnabled(allValid && tracer.getDescriptor().getPath() != null);
        saveAsButton.setEnabled(allValid);
    }
    
    /**
     * Builds a filter from all rows and installs it on the tracer, then applies the title. Any
     * exception from building or installing makes it return false, and the callers then skip the
     * save or the close.
     */
    private boolean apply() {
        try {
            MessageFilter filter = model.makeFilter();
            tracer.setFilter(filter);
            title = titleField.getText().trim();
            // The name is changed only for a non-empty title that differs from the current one;
            // the open viewer's panel title is updated too when the tracer has a panel.
            if (title != null && !title.isEmpty() 
             && !title.equals(tracer.getDescriptor().getName())) {
                tracer.getDescriptor().setName(title);
                if (tracer.getPanel() != null) {
                    Console.getConsole().getPanelManager().set(
                            tracer.getPanel(), Panel.TITLE, title);
                }
            }
            return true;
        }
        catch (Exception x) {
            return false;
        }
    }
    
    /**
     * Only marks cancellation and closes the dialog; changes already applied to the tracer stay.
     */
    private void cancel() {
        cancelled = true;
        dispose();
    }
    
    /**
     * Opens the parameter dialog that fits the step. The TEMPLATE target takes two strings, a
     * template and a pattern; other targets take one string whose prompt depends on the operation,
     * except NAME, which picks another stored tracer instead. The step is changed only when the
     * user confirms.
     */
    private void editCode(Step step, Component parent) {
        switch (step.target) {
        case TEMPLATE: {
            String template, pattern;
            // A template step stores exactly two entries; any other code array, such as the single
            // empty string of a new step, starts both fields empty.
            if (step.code.length == 2) {
                template = step.code[0];
                pattern = step.code[1];
            }
            else {
                template = "";
                pattern = "";
            }
            TextFieldPanel templatePanel = new TextFieldPanel(template, "Template:", null);
            TextFieldPanel patternPanel = new TextFieldPanel(pattern, "Pattern:", null);
            Box box = Box.createVerticalBox();
            box.add(templatePanel);
            box.add(Box.createRigidArea(new Dimension(0, 10)));
            box.add(patternPanel);
            box.add(Box.createRigidArea(new Dimension(10, 5)));
            int ok = JOptionPane.showConfirmDialog(parent,
                              box,
                              "Filter definition",
                              JOptionPane.OK_CANCEL_OPTION,
                              JOptionPane.PLAIN_MESSAGE);
            if (ok == JOptionPane.OK_OPTION) {
                try {
                    step.code = new String[] { 
                        templatePanel.get(),
                        patternPanel.get()
                    };
                    // The code now defines the step, so any tracer delegate from an earlier NAME
                    // setting is dropped.
                    step.delegate = null;
                }
                catch (NullPointerException x) {}
            }
            break;
        }
        default:
            switch (step.method) {
            case REGEX:
                enterCode(step, "Regular expression:", null, parent);
                break;
            case WILDCARD:
                enterCode(step, "Wildcard:", null, parent);
                break;
            case CONTAINS:
            case EQUALS:
                enterCode(step, "String:", null, parent);
                break;
            case CLASS:
                enterCode(step, "Class name:", "Enter full or short class name", parent);
                break;
            case NAME:
                // NAME steps delegate to another tracer chosen through the persistence service,
                // seeded with the current delegate's descriptor if there is one. Any
                // RuntimeException from the selection leaves the step as it was.
                try {
                    Tracer.Descriptor desc = step.delegate == null ? null : step.delegate.getDescriptor();
                    Tracer t = (Tracer)PersistenceService.getService().make(desc, 
                            "Select filter", parent, "Tracer");
                    step.delegate = t;
                    // The code array is derived from the chosen tracer, so the Parameters column
                    // shows it.
                    step.code = FilterStep.getCode(t);                   
                }
                catch (RuntimeException x) {}
            }
            break;
        }
    }
    
    /**
     * Asks for a single string, seeded with the first code entry, so code must hold at least one
     * element. On OK the code becomes a one-element array and the delegate is cleared.
     */
    private void enterCode(Step step, String title, String description, Component parent) {
        TextFieldPanel p = new TextFieldPanel(step.code[0], title, description);
        int ok = JOptionPane.showConfirmDialog(parent,
                          p,
                          "Filter definition",
                          JOptionPane.OK_CANCEL_OPTION,
                          JOptionPane.PLAIN_MESSAGE);
        if (ok == JOptionPane.OK_OPTION) {
            step.code = new String[] { p.get() };
            step.delegate = null;
        }
    }
    
    /**
     * Labelled text field used in the parameter dialogs; get() returns the field text as typed,
     * without trimming.
     */
    private static class TextFieldPanel extends JPanel implements Supplier<String> {
        
        private JTextField field;
        
        TextFieldPanel(String seed, String title, String description) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            JLabel label = new JLabel(title);
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(label);
            add(Box.createRigidArea(new Dimension(0, 5)));
            field = new JTextField(40);
            field.setAlignmentX(Component.LEFT_ALIGNMENT);
            // A null seed leaves the field empty; description becomes the field's tooltip.
            if (seed != null) {
                field.setText(seed);
            }
            field.setToolTipText(description);
            add(field);
        }    
        
        @Override
        public String get() {
            return field.getText();
        }
    }
       
    /**
     * Table model over a list of Step records; row order is filter step order. Edits change the
     * Step objects directly, and nothing reaches the tracer until apply() builds a filter from the
     * rows.
     */
    private class Model extends AbstractTableModel {
        
        ArrayList<Step> rows;
        
        Model() {
            // Three starting cases: no filter gives one default step; a MultistepFilter gives one
            // row per step, with its parallel ors and steps arrays; any other filter becomes a
            // single NAME step that delegates to a copy of the whole tracer.
            MessageFilter filter = tracer == null ? null : tracer.getFilter();
            if (filter == null) {
                rows = new ArrayList<>(1);
                rows.add(new Step());
            }
            else if (filter instanceof MultistepFilter) {
                MultistepFilter msFilter = (MultistepFilter)filter;
                int n = msFilter.ors.length;
                rows = new ArrayList<>(n);
                for (int i = 0; i < n; ++i) {
                    rows.add(new Step(msFilter.ors[i], msFilter.steps[i]));
                }
            }
            else {
                rows = new ArrayList<>(1);
                try {
                    // The copy is made by saving the tracer and building a new one from that saved
                    // form; if this fails, a default step is used instead.
                    Tracer copy = (Tracer)PersistenceService.getService().make(tracer.save());
                    rows.add(new Step(copy));
                }
                catch (RuntimeException x) {
                    rows.add(new Step());
                }
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnClasses[columnIndex];
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            // One less than the number of names, so the last column, Flag, is not shown in the
            // table, although the model can still read and write it.
            return columnNames.length - 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Step step = rows.get(rowIndex);
            switch (columnIndex) {
            case C_OR:
                return step.or;
            case C_MODE:
                return step.mode;
            case C_INVERT:
                return step.invert;
            case C_FORMAT:
                return step.format;
            case C_TARGET:
                return step.target;
            case C_METHOD:
                return step.method;
            case C_CODE:
                return step.code;
            case C_COLOR:
                return step.color;
            case C_FLAG:
                return step.flag;
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            Step step = rows.get(rowIndex);
            switch (columnIndex) {
            case C_OR:
                step.or = (boolean)value;
                return;
            case C_MODE:
                step.mode = (FilterStep.Mode)value;
                return;
            case C_INVERT:
                step.invert = (boolean)value;
                return;
            case C_FORMAT:
                step.format = (boolean)value;
                return;
            case C_TARGET:
                // Target and operation have to fit together: CLASS works only with the MESSAGE or
                // OBJECT target and NAME only with MESSAGE. Changing the target to something that
                // does not fit switches the operation to CONTAINS; for example, NAME with a new
                // non-MESSAGE target becomes CONTAINS.
                step.target = (FilterStep.Target)value;
                switch (step.method) {
                case CLASS:
                    if (step.target != FilterStep.Target.MESSAGE && 
                        step.target != FilterStep.Target.OBJECT) {
                        step.method = FilterStep.Method.CONTAINS;
                    }
                    break;
                case NAME:
                    if (step.target != FilterStep.Target.MESSAGE) {
                        step.method = FilterStep.Method.CONTAINS;
                    }
                    break;
                }
                validateRow(step, rowIndex, columnIndex);
                return;
            case C_METHOD:
                step.method = (FilterStep.Method)value;
                // Here the operation wins: choosing CLASS or NAME with a target that does not fit
                // resets the target to MESSAGE.
                switch (step.method) {
                case CLASS:
                    if (step.target != FilterStep.Target.MESSAGE && 
                        step.target != FilterStep.Target.OBJECT) {
                        step.target = FilterStep.Target.MESSAGE;
                    }
                    break;
                case NAME:
                    if (step.target != FilterStep.Target.MESSAGE) {
                        step.target = FilterStep.Target.MESSAGE;
                    }
                    break;
                }
                validateRow(step, rowIndex, columnIndex);
                return;
            case C_CODE:
                step.code = (String[])value;
                validateRow(step, rowIndex, columnIndex);
                return;
            // Color and the check box and mode columns are stored without re-validation; only
            // target, operation and code changes can change whether a step builds.
            case C_COLOR:
                step.color = (Color)value;
                return;
            case C_FLAG:
                step.flag = (FilteredMessage.Flag)value;
            }
        }
        
        /**
         * Validity is tested by building a FilterStep from the row; any exception marks the row
         * invalid. The dialog buttons are recomputed only when validity changes, and the row is
         * always repainted so the Parameters cell turns red or back.
         */
        private void validateRow(Step step, int rowIndex, int columnIndex) {
            boolean wasValid = step.valid;
            try {
                makeFilter(step);
                step.valid = true;
            }
            catch (Exception x) {
                step.valid = false;
            }
            if (wasValid != step.valid) {
                validateTable();
            }
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }
        
        void insertRow(int i) {
            rows.add(i, new Step());
            fireTableRowsInserted(i, i);
        }
        
        /**
         * Removes the given rows. Sorting and then removing from the highest index down keeps the
         * lower indexes valid; with rows 1 and 4 selected, index 4 is removed before 1. The
         * deleted event covers the whole span from the lowest to the highest index, and buttons
         * are re-validated because an invalid row may be gone.
         */
        void removeRows(int[] ii) {
            if (ii.length == 0) {
                return;
            }
            Arrays.sort(ii);
            for (int i = ii.length; i > 0; ) {
                rows.remove(ii[--i]);
            }
            fireTableRowsDeleted(ii[0], ii[ii.length - 1]);
            validateTable();
        }
        
        /**
         * Swaps two adjacent blocks, b1..e1 and b2..e2, with b2 = e1 + 1, by rebuilding the list
         * with the second block placed before the first. Rows before b1 and after e2 keep their
         * places. The row count does not change, so an update event over b1..e2 is enough.
         */
        private void move(int b1, int e1, int b2, int e2) {
            int n = rows.size();
            ArrayList<Step> newRows = new ArrayList<>(n);
            for (int i = 0; i < b1; ++i) {
                newRows.add(rows.get(i));
            }
            for (int i = b2; i <= e2; ++i) {
                newRows.add(rows.get(i));
            }
            for (int i = b1; i <= e1; ++i) {
                newRows.add(rows.get(i));
            }
            for (int i = e2+1; i < n; ++i) {
                newRows.add(rows.get(i));
            }
            rows = newRows;
            fireTableRowsUpdated(b1, e2);
        }
        
        /**
         * Turns every row into a FilterStep, with the OR flags in a parallel array. An empty table
         * gives null, and any row that cannot be built throws out of this method, which apply()
         * reports as failure.
         */
        private MultistepFilter makeFilter() {
            int nSteps = rows.size();
            if (nSteps == 0) {
                return null;
            }
            FilterStep[] steps = new FilterStep[nSteps];
            boolean[] ors = new boolean[nSteps];
            for (int i = 0; i < nSteps; ++i) {
                Step step = rows.get(i);
                ors[i] = step.or;
                steps[i] = makeFilter(step);
            }
            return new MultistepFilter(steps, ors);
        }
        
        private FilterStep makeFilter(Step step) {
            // NAME steps are built from the delegate tracer rather than from target, method and
            // code.
            if (step.method == FilterStep.Method.NAME) {
                return new FilterStep(step.delegate, step.mode, 
                        step.invert, step.format, step.color, step.flag);
            }
            else {
                return new FilterStep(step.mode, step.invert, step.format, 
                        step.target, step.method, step.code, step.color, step.flag);
            }
        }
    }
    
    /**
     * Editable mirror of one filter step: one field per table column, plus delegate, the tracer
     * used by NAME steps, and valid, the last result of validateRow.
     */
    private static class Step {
        
        boolean or;
        FilterStep.Mode mode;
        boolean invert;
        boolean format;
        FilterStep.Target target;
        FilterStep.Method method;
        String[] code;
        Color color;
        FilteredMessage.Flag flag;
        Tracer delegate;
        boolean valid;
        
        /**
         * Default new row: an ON, non-inverted, formatting CONTAINS step on the message text with
         * an empty string as parameter, marked valid before any check.
         */
        Step() {
            valid = true;
            or = false;
            mode = FilterStep.Mode.ON;
            invert = false;
            format = true;
            target = FilterStep.Target.MESSAGE;
            method = FilterStep.Method.CONTAINS;
            code = new String[] { "" };
            color = null;
            flag  = null;
            delegate = null;
        }
        
        /**
         * Copies every setting from an existing step of a multistep filter; the row starts as
         * valid without being checked.
         */
        Step(boolean or, FilterStep step) {
            valid = true;
            this.or = or;
            mode = step.getMode();
            invert = step.isInverted();
            format = step.isFormatting();
            target = step.getTarget();
            method = step.getMethod();
            code   = step.getCode();
            color  = step.getColor();
            flag   = step.getFlag();
            delegate = step.getDelegate();
        }
        
        /**
         * Wraps a whole tracer as one NAME step delegating to it, with code derived from that
         * tracer.
         */
        Step(Tracer tracer) {
            valid = true;
            or = false;
            mode = FilterStep.Mode.ON;
            invert = false;
            format = true;
            target = FilterStep.Target.MESSAGE;
            method = FilterStep.Method.NAME;
            code   = FilterStep.getCode(tracer);
            color  = null;
            flag   = null;
            delegate = tracer;
        }
    }
    
    /**
     * JTable with header tooltips that explain each column.
     */
    private class Table extends JTable {

        Table(TableModel model) {
            super(model);
        }

        @Override
        protected JTableHeader createDefaultTableHeader() {
            JTableHeader th = new JTableHeader(columnModel) {
                @Override
                public String getToolTipText(MouseEvent e) {
                    // The column under the mouse is mapped to its model index, so the tooltip
                    // switch uses the same C_ constants as the model.
                    int index = columnModel.getColumnIndexAtX(e.getPoint().x);
                    int realIndex = columnModel.getColumn(index).getModelIndex();
                    return getToolTip(realIndex);
                }
            };
            th.setReorderingAllowed(false);
            return th;
        }
        
        String getToolTip(int column) {
            switch (column) {
            case C_OR:
                return "Check if this step is a part of an OR group";
            case C_MODE: {
                // Builds an HTML definition list from every Mode constant and its own tooltip
                // text, so new constants show up without changes here.
                StringBuilder sb = new StringBuilder("<html><h3>Mode:</h3><dl>");
                for (FilterStep.Mode mode : FilterStep.Mode.values()) {
                    sb.append("<dt>").append(mode).append("</dt><dd>").
                        append(mode.getToolTip()).append("</dd>");
                }
                return sb.append("</dl></html>").toString();
            }
            case C_INVERT:
                return "Check if this step acceptance criteria should be inverted";
            case C_FORMAT:
                return "<html>Check if the target string produced by this step should be "
                        + "saved and passed to subsequent filters</html>";
            case C_TARGET: {
                StringBuilder sb = new StringBuilder("<html><b>Target to which this step should be applied:</b><dl>");
                for (FilterStep.Target target : FilterStep.Target.values()) {
                    sb.append("<dt>").append(target).append("</dt><dd>").
                        append(target.getToolTip()).append("</dd>");
                }
                return sb.append("</dl></html>").toString();
            }
            case C_METHOD: {
                StringBuilder sb = new StringBuilder("<html>Operation to be applied to the target.<dl>");
                for (FilterStep.Method method : FilterStep.Method.values()) {
                    sb.append("<dt>").append(method).append("</dt><dd>").
                        append(method.getToolTip()).append("</dd>");
                }
                return sb.append("</dl></html>").toString();
            }
            case C_CODE:
                return "Operation parameters (regex, pattern, template definition, etc.)";
            case C_COLOR:
                return "Color to be assigned to messages that satisfy this filter.";
            case C_FLAG:
                return "Flag to be added to messages that satisfy this filter.";             
            default:
                return null;
            }
        }
    }
    
    /**
     * Shows a color as a swatch filling the cell, or the text None when the cell holds null.
     */
    private class ColorRenderer extends JLabel implements TableCellRenderer {

        Border unselectedBorder = null;
        Border selectedBorder = null;
        
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                // Borders are created once, on first use, in the table's selection or background
                // color; the 2 and 3 pixel matte edges frame the swatch.
                if (selectedBorder == null) {
                    selectedBorder = BorderFactory.createMatteBorder(2,3,2,3,
                                              table.getSelectionBackground());
                }
                setBorder(selectedBorder);
            } else {
                if (unselectedBorder == null) {
                    unselectedBorder = BorderFactory.createMatteBorder(2,3,2,3,
                                              table.getBackground());
                }
                setBorder(unselectedBorder);
            }
            // Opaque only when there is a color, so that color fills the label; the text of spaces
            // just gives the swatch width.
            if (value != null) {
                setOpaque(true);
                setBackground((Color)value);
                setText("    ");
            }
            else {
                setOpaque(false);
                setText("None");
            }
            return this;
        }
    }
    
    /**
     * Combo box editor over a fixed palette of five entries; the first, null, labelled None,
     * clears the color.
     */
    private class ColorEditor extends AbstractCellEditor implements TableCellEditor {

        private final ColorComboBox combo = new ColorComboBox(
                new Color[] {
                    null, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK
                }, 
                new String[] {
                    "None", "Red", "Green", "Blue", "Black"
                },
                true);
        
        ColorEditor() {
            
        }
        
        @Override
        public Color getCellEditorValue() {
            return combo.getSelectedColor();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, 
                boolean isSelected, int row, int column) {
            // Preselects the cell's current color before the combo is shown; the chosen color is
            // read back through getCellEditorValue when editing stops.
            combo.setSelectedColor((Color) value);
            return combo;
        }
    }
    
    /**
     * Renders the Parameters column as a short summary taken from the row's Step, not from the
     * cell value, and paints invalid rows red.
     */
    private class CodeRenderer extends DefaultTableCellRenderer {
        
        private Color defSelected;
        private Color defUnselected;
                
        @Override
        public Component getTableCellRendererComponent(JTable table, 
                Object value, boolean isSelected, boolean hasFocus, int row, 
                int column) {
            if (value == null) {
                value = new String[] { "" };
            }
            Step step = model.rows.get(row);
            String label = null;
            // NAME steps show the first code entry, followed by " ..." when there are more
            // entries.
            if (step.method == FilterStep.Method.NAME) {
                label = step.code[0];
                if (step.code.length > 1) {
                    label += " ...";
                }
            }
            else if (step.target == FilterStep.Target.TEMPLATE) {
                if (step.code.length == 2) {
                    // Template steps show both strings joined; template "abc" and pattern "x" give
                    // "abc <=> x", while anything longer than 30 characters collapses to "... <=>
                    // ...".
                    label = step.code[0] + " <=> " + step.code[1];
                    if (label.length() > 30) {
                        label = "... <=> ...";
                    }
                }
                else {
                    label = "";
                }
            }
            else {
                label = step.code[0];
            }
            // On first use the default selected and unselected backgrounds are captured by
            // rendering once in each state; they are reused later because the red background would
            // otherwise stick to this reused component.
            if (defSelected == null) {
                super.getTableCellRendererComponent(table, label, true, hasFocus, row, column);
                defSelected = getBackground();
                super.getTableCellRendererComponent(table, label, false, hasFocus, row, column);
                defUnselected = getBackground();
            }
            super.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);
            if (step.valid) {
                setBackground(isSelected ? defSelected : defUnselected);
            }
            else {
                setBackground(Color.RED);
            }
            return this;
        }
    }
    
    /**
     * Editor for the Parameters column that shows a renderer instead of a text field. A single
     * click on it opens editCode's dialog and then stops editing; the table then reads
     * getCellEditorValue, the step's possibly changed code, and writes it back through setValueAt,
     * which re-validates the row.
     */
    private class CodeEditor extends AbstractCellEditor implements TableCellEditor {

        Step step;
        private final CodeRenderer renderer;
        
        CodeEditor() {
            renderer = new CodeRenderer();
            renderer.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.getClickCount() == 1) {
                        editCode(step, renderer);
                        fireEditingStopped();
                    }
                }
            });
        }
        
        @Override
        public String[] getCellEditorValue() {
            return step.code;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Remembers the row's step so the mouse handler and getCellEditorValue work on that
            // same object.
            step = model.rows.get(row);
            return renderer.getTableCellRendererComponent(table, value, true, true, row, column);
        }
    }
}

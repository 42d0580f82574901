/*
 * Provides a Swing editor for alert filters. The descriptor saved from an existing filter seeds a
 * panel in which each subfilter is a page, selected through the subsystem combo box. The panel is
 * built lazily on the first getPanel call and get relies on it, so getPanel must be called before
 * get. The widgets show one page at a time: write copies a page into them, read builds a fresh
 * descriptor from them, and leaving a page stores it back into the page list. On get, the current
 * page is read and all pages are merged into one descriptor, from which a new AlertFilter is
 * built.
 */
package org.galvirio.ccs.gconsole.plugins.alert;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.gconsole.base.Const;
import org.galvirio.ccs.gconsole.services.persist.Persistable;
import org.galvirio.ccs.gconsole.util.swing.EditComboBox;
import org.galvirio.ccs.gconsole.util.swing.Help;

class AlertFilterEditor implements Persistable.Editor {

    /**
     * Filter definition this editor was seeded with.
     */
    private final AlertFilter.Descriptor seed;
    
    /**
     * GUI, if instantiated.
     */
    private GUI gui;

    /**
     * Only the saved descriptor is kept; the filter passed in is not referenced afterwards.
     */
    AlertFilterEditor(AlertFilter before) {
        this.seed = before.save();
    }

    @Override
    public JComponent getPanel() {
        // Built on the first request and reused, so repeated calls return the same panel with its
        // edits intact.
        if (gui == null) {
            gui = new GUI();
        }
        return gui;
    }

    @Override
    public Persistable get() throws IllegalStateException {
        // Needs getPanel to have been called first, because gui stays null until then. Invalid
        // input surfaces as the IllegalStateException thrown by GUI.get.
        return new AlertFilter(gui.get());
    }
    
    /**
     * Panel holding the widgets for one subfilter at a time, plus the page list they edit.
     * selectedPage is the index in pages whose values the widgets currently show, and it matches
     * the position selected in the combo box.
     */
    private class GUI extends JPanel {
        
        /**
         * Filter definitions, or a single definition if the filter does not
         * have component filters.
         */
        final ArrayList<AlertFilter.Descriptor> pages = new ArrayList<>(1);
        
        /**
         * Currently selected page.
         */
        int selectedPage;
        
        final JTextField nameField;
        final JComboBox modeCombo;
        final EditComboBox agentCombo;
        final JButton addButton;
        final JButton deleteButton;
        final JTextField idField;
        final EnumMap<AlertState,JCheckBox> latestSeverityBoxes;
        final EnumMap<AlertState,JCheckBox> highestSeverityBoxes;
        final JCheckBox ackBox;
        
        GUI() {
            // A seed with no component filters is itself the only page; otherwise each component
            // filter becomes a page, in order.
            if (seed.getFilters() == null) {
                pages.add(seed);
            } else {
                pages.addAll(Arrays.asList(seed.getFilters()));
            }
            Box root = Box.createVerticalBox();
            add(root, BorderLayout.CENTER);
            Box box = Box.createHorizontalBox();
            box.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            root.add(box);

            box.add(new JLabel("Filter name: "));
            box.add(Box.createRigidArea(Const.HDIM));
            nameField = new JTextField(seed.getName());
            box.add(nameField);
            box.add(Box.createRigidArea(Const.HDIM));
            box.add(Box.createHorizontalGlue());

            JLabel label = Help.getShowLabel("Using alert filter editor",
                    "This dialog is used to define a filter for alerts displayed in the "
                    + "alert viewer. The filter consists of one or more subfilters. You can "
                    + "switch between subfilters by selecting them in the subsystem name "
                    + "regex combo box. Subfilters can be added and deleted using "
                    + "corresponding buttons. Each subfilter is applied in either \"show\" "
                    + "or \"hide\"> mode. If an alert satisfies at least one \"hide\" mode subfilter, "
                    + "it is hidden. Otherwise, an alert is shown if it satisfies at least "
                    + "one \"show\" mode filter, or there are no \"show\" mode filters.<p>"
                    + "Note that an alternative way to define or edit a filter is to "
                    + "right-click alerts in the tree and choose \"hide\"."
                    + "Regardless of how the filter is created, it can be edited "
                    + "through this dialog.");
            box.add(label);

            box = Box.createHorizontalBox();
            box.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            root.add(box);
            label = new JLabel("Subsystem: ");
            String tip = "<html>Regular expression to match subsystem name."
                    + "<br>Leave blank to accept all subsystems."
                    + "<br>Use this combo box to switch between subfilters.";
            label.setToolTipText(tip);
            box.add(label);
            box.add(Box.createRigidArea(Const.HDIM));
            // One combo entry per page, in page order, so combo indices and page indices line up;
            // a null agent is shown as an empty entry.
            agentCombo = new EditComboBox(pages.stream()
                    .map(d -> d.getAgent() == null ? "" : d.getAgent())
                    .toList());
            agentCombo.setToolTipText(tip);
            box.add(agentCombo);
            box.add(Box.createRigidArea(Const.HDIM));
            addButton = new JButton("Add");
            addButton.setToolTipText("<html>Add another regular expression matching subsystem name,<br>"
                    + "and a corresponding set of settings.");
            box.add(addButton);
            box.add(Box.createRigidArea(Const.HDIM));
            deleteButton = new JButton("Delete");
            deleteButton.setToolTipText("<html>Delete set of settings corresponding to the selected<br>regular expression matching subsystem name.");
            // At least one page must remain, so deletion starts disabled for a single-page filter.
            deleteButton.setEnabled(pages.size() > 1);
            box.add(deleteButton);

            box = Box.createHorizontalBox();
            box.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            root.add(box);
            label = new JLabel("Mode: ");
            tip = "<html>Should the alerts that satisfy this subfilter shown or hidden?";
            label.setToolTipText(tip);
            box.add(label);
            box.add(Box.createRigidArea(Const.HDIM));
            // Index 0 means show and index 1 means hide; read and write map index 1 to the
            // inverted flag.
            modeCombo = new JComboBox<>(new String[]{
                " Show", " Hide"
            });
            modeCombo.setToolTipText(tip);
            box.add(modeCombo);
            box.add(Box.createHorizontalGlue());
            box.add(Box.createRigidArea(Const.HDIM));

            box = Box.createHorizontalBox();
            box.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            root.add(box);
            label = new JLabel("Alert ID: ");
            tip = "<html>Regular expression to match alert ID."
                    + "<br>Leave blank to accept all.";
            label.setToolTipText(tip);
            box.add(label);
            box.add(Box.createRigidArea(Const.HDIM));
            idField = new JTextField(40);
            idField.setToolTipText(tip);
            box.add(idField);

            box = Box.createHorizontalBox();
            box.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            root.add(box);
            box.add(new JLabel("Highest severity: "));
            box.add(Box.createRigidArea(Const.HDIM));
            highestSeverityBoxes = new EnumMap<>(AlertState.class);
            for (AlertState a : AlertState.values()) {
                JCheckBox cb = new JCheckBox(a.toString());
                highestSeverityBoxes.put(a, cb);
                box.add(Box.createRigidArea(Const.HDIM));
                box.add(cb);
            }
            box.add(Box.createHorizontalGlue());

            box = Box.createHorizontalBox();
            box.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            root.add(box);
            box.add(new JLabel("Latest severity: "));
            box.add(Box.createRigidArea(Const.HDIM));
            latestSeverityBoxes = new EnumMap<>(AlertState.class);
            for (AlertState a : AlertState.values()) {
                JCheckBox cb = new JCheckBox(a.toString());
                latestSeverityBoxes.put(a, cb);
                box.add(Box.createRigidArea(Const.HDIM));
                box.add(cb);
            }
            box.add(Box.createHorizontalGlue());
            
            box = Box.createHorizontalBox();
            box.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            root.add(box);
            ackBox = new JCheckBox("Include acknowledged alerts.");
            box.add(ackBox);
            box.add(Box.createHorizontalGlue());

            agentCombo.addListener(e -> {
                switch (e.getType()) {
                    // A renamed entry is copied straight into the current page's agent, so the
                    // agent is kept current as it is edited rather than only when the page
                    // changes.
                    case NAME -> {
                        // Copy to the current page
                        pages.get(selectedPage).setAgent(e.getNewName());
                    }
                    // On a switch the widgets still hold the old page's values, so they are read
                    // into a fresh descriptor and stored at the old index before selectedPage
                    // moves. If read fails, because of an invalid ID regex or an entire severity
                    // row unchecked, the old page keeps its last stored values and those edits are
                    // dropped. A blank old name leaves the agent unset, meaning all subsystems.
                    case SELECTION -> {
                        // Copy from the current page
                        String name = e.getOldName();
                        if (name != null) {
                            try {
                                AlertFilter.Descriptor d = read();
                                if (!name.isBlank()) {
                                    d.setAgent(name);
                                }
                                pages.set(selectedPage, d);
                            } catch (RuntimeException x) {
                                // Don't store invalid values just yet
                            }
                        }
                        // and write the new page
                        selectedPage = e.getNewIndex();
                        write(selectedPage);
                    }
                }
            });
            
            // A new page starts as an empty descriptor with a blank entry, appended at the end; it
            // is not selected, so the widgets keep showing the current page.
            addButton.addActionListener(e -> {
                AlertFilter.Descriptor d = new AlertFilter.Descriptor();
                pages.add(d);
                agentCombo.addItem("");
                deleteButton.setEnabled(true);
            });

            // Removes the selected page from both the combo box and the list at the same index,
            // keeping the two aligned. The guard keeps the last page, and the button is disabled
            // once only one page is left.
            deleteButton.addActionListener(e -> {
                if (pages.size() > 1) {
                    int i = selectedPage;
                    agentCombo.removeItemAt(i);
                    pages.remove(i);
                }
                if (pages.size() == 1) {
                    deleteButton.setEnabled(false);
                }
            });
            
            // Start on the first page and load its values into the widgets, which were created
            // empty.
            selectedPage = 0;
            agentCombo.setSelectedIndex(selectedPage);
            write(selectedPage);
        }

        /**
         * Loads the page at index into the widgets; a negative index, which a combo box reports
         * when nothing is selected, is ignored. The agent is not written here because the combo
         * box already shows it.
         */
        private void write(int index) {
            if (index >= 0) {
                AlertFilter.Descriptor d = pages.get(index);
                modeCombo.setSelectedIndex(d.isInvert() ? 1 : 0);
                idField.setText(d.getId() == null ? "" : d.getId());
                boolean[] latestSeverity = d.getLatestSeverity();
                // A null severity array means no restriction and is shown as every box checked;
                // otherwise the array is indexed by AlertState ordinal.
                if (latestSeverity == null) {
                    latestSeverityBoxes.values().forEach(box -> box.setSelected(true));
                } else {
                    latestSeverityBoxes.forEach((sev, box) -> box.setSelected(latestSeverity[sev.ordinal()]));
                }
                boolean[] highestSeverity = d.getHighestSeverity();
                if (highestSeverity == null) {
                    highestSeverityBoxes.values().forEach(box -> box.setSelected(true));
                } else {
                    highestSeverityBoxes.forEach((sev, box) -> box.setSelected(highestSeverity[sev.ordinal()]));
                }
                ackBox.setSelected(d.isAck());
            }
        }
               
        /**
         * Builds a new descriptor from the widgets, without agent or name, which callers set.
         * Throws a RuntimeException for input that would give an unusable filter.
         */
        private AlertFilter.Descriptor read() {
            AlertFilter.Descriptor d = new AlertFilter.Descriptor();
            d.setInvert(modeCombo.getSelectedIndex() == 1);
            String id = idField.getText();
            if (!id.isBlank()) {
                // Compiled only to validate: an invalid regex throws PatternSyntaxException here
                // and the text is not stored. A blank ID stays unset, which accepts all IDs.
                Pattern.compile(id);
                d.setId(id);
            }
            boolean hasFalse = false;
            boolean hasTrue = false;
            boolean[] latestSeverity = new boolean[AlertState.values().length];
            for (Map.Entry<AlertState, JCheckBox> e : latestSeverityBoxes.entrySet()) {
                boolean b = e.getValue().isSelected();
                latestSeverity[e.getKey().ordinal()] = b;
                hasFalse = hasFalse || !b;
                hasTrue = hasTrue || b;
            }
            // All boxes checked leaves the array unset, meaning any severity. For example, with
            // three states and only the first two checked, hasFalse and hasTrue are both true and
            // the array {true, true, false} is stored. No box checked would match nothing, so it
            // is rejected.
            if (hasFalse) {
                if (!hasTrue) {
                    throw new IllegalStateException("Alerts of any latest severity would be rejected.");
                }
                d.setLatestSeverity(latestSeverity);
            }
            hasFalse = false;
            hasTrue = false;
            boolean[] highestSeverity = new boolean[AlertState.values().length];
            for (Map.Entry<AlertState, JCheckBox> e : highestSeverityBoxes.entrySet()) {
                boolean b = e.getValue().isSelected();
                highestSeverity[e.getKey().ordinal()] = b;
                hasFalse = hasFalse || !b;
                hasTrue = hasTrue || b;
            }
            // Same rule as the latest severity row: all checked leaves it unset, none checked
            // throws.
            if (hasFalse) {
                if (!hasTrue) {
                    throw new IllegalStateException("Alerts of any highest severity would be rejected.");
                }
                d.setHighestSeverity(highestSeverity);
            }
            d.setAck(ackBox.isSelected());
            return d;
        }

        /**
         * Returns the merged definition for all pages. The current page is read here because pages
         * only receive widget values when the selection changes.
         */
        AlertFilter.Descriptor get() {
            try {
                // Get the current page.
                String agent = agentCombo.getSelectedItemName();
                // The agent text is taken from the combo box before read, so a blank entry leaves
                // the agent unset just as a page switch does.
                AlertFilter.Descriptor d = read();
                // These are the only two that are not entered on the fly.
                if (!agent.isBlank()) {
                    d.setAgent(agent);
                }
                pages.set(selectedPage, d);
                // Merge pages
                if (pages.size() != 1) {
                    AlertFilter.Descriptor[] dd = pages.toArray(AlertFilter.Descriptor[]::new);
                    d = new AlertFilter.Descriptor();
                    d.setFilters(dd);
                }
                // We accept the name whichever way.
                d.setName(nameField.getText().strip());
                return d;
            } catch (RuntimeException x) {
                throw new IllegalStateException(x);
            }
        }

    }
    
    /**
     * Standalone launch that builds the frame on the Swing event thread, starting from a default
     * AlertFilter.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> createAndShowGUI());
    }

    private static void createAndShowGUI() {
        JFrame frame = new JFrame("Alert Filter Editor");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        JPanel root = new JPanel(new BorderLayout());
        AlertFilter filter = new AlertFilter();
        // The editor is obtained through the filter rather than constructed directly, and getPanel
        // is called before any button can invoke get.
        Persistable.Editor editor = filter.getEditor();
        root.add(editor.getPanel(), BorderLayout.CENTER);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            // Prints the descriptor of the filter built from the current edits; invalid input
            // makes editor.get throw, so nothing is printed.
            Persistable out = editor.get();
            System.out.println(out.getDescriptor());
        });
        root.add(okButton, BorderLayout.SOUTH);
        JButton button = new JButton("Print selection");
        // Prints what save returns for a filter newly built from the current edits.
        button.addActionListener(e -> System.out.println(editor.get().save()));
        root.add(button, BorderLayout.NORTH);
        frame.add(root);
        frame.pack();
        frame.setVisible(true);
    }
}

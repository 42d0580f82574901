/*
 * Shows raised alerts as a Swing tree, grouped by source and then by the slash-separated segments
 * of each alert ID, beside an HTML info pane and a row of controls. Alert events from any thread
 * are moved onto the event dispatch thread. There update() builds the UI lazily on the first
 * non-empty summary. It then merges each summary into that source's subtree: it adds or refreshes
 * leaves, prunes leaves that are gone, reloads the model, selects the relevant node, and may beep
 * or raise the panels. Both panels are opened through the console's panel manager under one group.
 * Closing either one calls stop(), which saves the data panel's layout into a Descriptor and drops
 * every UI reference, so the next non-empty event rebuilds the UI with that layout.
 */
package org.galvirio.ccs.gconsole.plugins.alert;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.data.RaisedAlertInstance;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.gconsole.base.ComponentDescriptor;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.base.panel.PanelEvent;
import org.galvirio.ccs.gconsole.base.panel.PanelListener;
import org.galvirio.ccs.gconsole.base.panel.PanelManager;
import org.galvirio.ccs.gconsole.base.panel.PanelType;

public class AlertViewer implements AlertListener, PanelListener {

    private final LsstAlertPlugin plugin;
    /**
     * Tags both panels when they are opened, so stop() can close them together with one group
     * query.
     */
    private final String PANEL_GROUP = "AlertsViewer";
    /**
     * Layout restored when the data panel is opened; null means default docking. stop() replaces
     * it with the result of save().
     */
    private Descriptor config;
    private AlertTree tree;
    private JEditorPane infoPanel;
    private JPanel rightPanel;
    private Action clearAction;
    private JCheckBox freezeBox;
    private JCheckBox historyBox;
    private JCheckBox muteBox;
    private JCheckBox toFrontBox;

    /**
     * Pixel gaps, used both for the rigid spacers between controls and for the empty borders.
     */
    private static final int HSPACE = 10;
    private static final int VSPACE = 5;

    public AlertViewer(LsstAlertPlugin plugin, Descriptor configuration) {
        this.plugin = plugin;
        this.config = configuration;
    }

    /**
     * Called only from update() when tree is null. The components are created before the panels
     * are opened, and the panel listeners are registered after both panels exist.
     */
    private void start() {

        clearAction = new AbstractAction("Clear") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AlertNode node = tree.getSelectedNode();
                if (node == null) {
                    return;
                }
                // The selection is turned into a source-to-IDs map here on the event thread,
                // before the tree can change, and only that map is handed to the background task.
                final HashMap<String, String[]> alerts = getAlertMap(node);
                // plugin.clearAlerts runs in a SwingWorker, so the event thread does not wait on
                // it.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        plugin.clearAlerts(alerts);
                        return null;
                    }
                }.execute();

            }
        };
        clearAction.putValue("ShortDescription", "Clear selected alerts.");

        Box buttonPanel = Box.createHorizontalBox();
        buttonPanel.add(new JButton(clearAction));
        // Twice the usual gap separates the Clear button from the checkboxes.
        buttonPanel.add(Box.createRigidArea(new Dimension(HSPACE * 2, VSPACE)));

        freezeBox = new JCheckBox("Freeze");
        freezeBox.setSelected(false);
        // While Freeze is checked, selection changes leave the info text alone; unchecking it
        // shows the info of whatever is selected now.
        freezeBox.addActionListener(e -> {
            if (!freezeBox.isSelected()) {
                // Reset text when unfreezing
                AlertNode node = tree.getSelectedNode();
                infoPanel.setText(node == null ? "" : node.getInfo());
            }
        });
        freezeBox.setToolTipText("Freeze information panel content");
        buttonPanel.add(freezeBox);
        buttonPanel.add(Box.createRigidArea(new Dimension(HSPACE, VSPACE)));

        historyBox = new JCheckBox("History");
        // Each of these service properties must already hold a Boolean, because the cast unboxes
        // it straight into setSelected.
        historyBox.setSelected((Boolean) plugin.getServices().getProperty("history"));
        // IDNode.getInfo reads historyBox, so the selected node's text is rebuilt at once to show
        // or hide the history.
        historyBox.addActionListener(e -> {
            plugin.getServices().setProperty("history", historyBox.isSelected());
            infoPanel.setText(tree.getSelectedNode().getInfo());
        });
        historyBox.setToolTipText("Show history of alerts");
        buttonPanel.add(historyBox);
        buttonPanel.add(Box.createRigidArea(new Dimension(HSPACE, VSPACE)));

        muteBox = new JCheckBox("Mute");
        // The stored value is only read back by update() when it decides whether to beep.
        muteBox.setSelected((Boolean) plugin.getServices().getProperty("mute"));
        muteBox.addActionListener(e -> {
            plugin.getServices().setProperty("mute", muteBox.isSelected());
        });
        muteBox.setToolTipText("Disable audio alerts");
        buttonPanel.add(muteBox);
        buttonPanel.add(Box.createRigidArea(new Dimension(HSPACE, VSPACE)));

        toFrontBox = new JCheckBox("Show on alert");
        // update() reads this box to decide whether to bring both panels forward when an alert
        // arrives.
        toFrontBox.setSelected((Boolean) plugin.getServices().getProperty("toFront"));
        toFrontBox.addActionListener(e -> {
            plugin.getServices().setProperty("toFront", toFrontBox.isSelected());
        });
        toFrontBox.setToolTipText("Display alert viewer when new alerts are received");
        buttonPanel.add(toFrontBox);

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(VSPACE, VSPACE, VSPACE, VSPACE));

        tree = new AlertTree();
        // Clear needs a selection. History is only enabled for leaf nodes, since only IDNode info
        // varies with it.
        tree.addTreeSelectionListener(e -> {
            AlertNode node = tree.getSelectedNode();
            if (node == null) {
                clearAction.setEnabled(false);
                historyBox.setEnabled(false);
                if (!freezeBox.isSelected()) {
                    infoPanel.setText("");
                }
            } else {
                clearAction.setEnabled(true);
                historyBox.setEnabled(node.isLeaf());
                if (!freezeBox.isSelected()) {
                    infoPanel.setText(node.getInfo());
                }
            }
        });
        tree.setBorder(BorderFactory.createEmptyBorder(VSPACE, VSPACE, VSPACE, VSPACE));
        // Any click on the tree unfreezes the pane; doClick fires the freeze listener, which
        // refreshes the text for the current selection.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (freezeBox.isSelected()) {
                    freezeBox.doClick();
                }
            }
        });

        infoPanel = new JEditorPane();
        infoPanel.setEditable(false);
        // Every getInfo returns HTML markup, so the pane must render text/html.
        infoPanel.setContentType("text/html");
        infoPanel.setBorder(BorderFactory.createEmptyBorder(VSPACE, VSPACE, VSPACE, VSPACE));
        infoPanel.setText("");

        rightPanel = new JPanel(new BorderLayout());
        rightPanel.add(new JScrollPane(infoPanel), BorderLayout.CENTER);
        rightPanel.add(buttonPanel, BorderLayout.SOUTH);

        PanelManager panMan = plugin.getConsole().getPanelManager();

        // One map serves both panels. The tree opens as a CONTROL panel, then TYPE is overwritten
        // to DATA for the info panel. The saved layout keys are added only when the last saved
        // state was undocked.
        Map<Panel, Object> state = new EnumMap<>(Panel.class);
        state.put(Panel.TYPE, PanelType.CONTROL);
        state.put(Panel.TITLE, "Alerts");
        state.put(Panel.GROUP, PANEL_GROUP);
        panMan.open(tree, state);

        state.put(Panel.TYPE, PanelType.DATA);
        if (config != null && config.isUndocked()) {
            state.put(Panel.DOCKED, false);
            state.put(Panel.ICONIZED, config.isIconized());
            state.put(Panel.SIZE, config.getSize());
            state.put(Panel.LOCATION, config.getLocation());
            state.put(Panel.DEVICE, config.getDevice());
            state.put(Panel.MAXIMIZED, config.isMaximized());
        }
        panMan.open(rightPanel, state);

        // Registered per panel, so process() hears when either panel closes.
        panMan.addListener(this, tree);
        panMan.addListener(this, rightPanel);
    }

    /**
     * Does nothing once tree is null, so repeated calls are no-ops. save() runs first because it
     * reads rightPanel, which is cleared below.
     */
    void stop() {
        if (tree == null) {
            return;
        }
        config = save();

        PanelManager panMan = plugin.getConsole().getPanelManager();

        // The listener is removed before the group is closed.
        panMan.removeListener(this);
        panMan.close(Collections.singletonMap(Panel.GROUP, PANEL_GROUP)); // closes panels

        clearAction = null;
        infoPanel = null;
        historyBox = null;
        muteBox = null;
        toFrontBox = null;
        // A null tree marks the viewer as stopped; update() checks this to decide whether to call
        // start() again.
        tree = null;
        rightPanel = null;

    }

    @Override
    public void onAlert(AlertEvent event) {

        // update() changes Swing components, so it must run on the event dispatch thread. It runs
        // inline when already there and is queued otherwise.
        if (SwingUtilities.isEventDispatchThread()) {
            update(event);
        } else {
            SwingUtilities.invokeLater(() -> update(event));
        }

    }

    /**
     * Merges one source's summary into the tree, then picks a selection and applies the mute and
     * show-on-alert settings.
     */
    public void update(AlertEvent event) {

        String source = event.getSource();
        RaisedAlertSummary summary = event.getSummary();
        // An empty set means the source currently has no raised alerts.
        Set<RaisedAlertHistory> currentAlerts = summary.getAllRaisedAlertHistories();

        // The UI appears only when there is something to show. An empty summary while stopped is
        // dropped.
        if (tree == null) {
            if (currentAlerts.isEmpty()) {
                return;
            }
            start();
        }

        // Looks for an existing child of the root whose name equals the source; null if none.
        AlertNode sourceNode = getSourceNode(source);

        // An unknown source with no alerts needs no node.
        if (sourceNode == null) {
            if (currentAlerts.isEmpty()) {
                return;
            }
            sourceNode = new AlertNode(source);

            // The subtree is filled before it is attached. The root's add keeps sources sorted and
            // replaces a node of the same name.
            for (RaisedAlertHistory h : currentAlerts) {
                updateAlert(sourceNode, h);
            }
            tree.getRoot().add(sourceNode);

        } else {

            // Build a map so we don't have go over each new alert repeatedly
            HashMap<String, RaisedAlertHistory> id2history = new HashMap<>(currentAlerts.size() * 2);
            // Keyed by the ID of each history's latest alert, which is also the user object of the
            // matching IDNode.
            currentAlerts.forEach(h -> id2history.put(h.getLatestAlert().getAlertId(), h));

            // getLeaves returns a list built before the loop, so removeAlert can detach nodes
            // while it runs.
            for (IDNode idNode : sourceNode.getLeaves()) {
                String id = idNode.getID();
                // Removing matched entries leaves only IDs that have no leaf yet once the loop
                // ends.
                RaisedAlertHistory history = id2history.remove(id);
                // A leaf whose ID is missing from the current summary has been cleared, so it is
                // pruned.
                if (history == null) {
                    removeAlert(idNode);
                    continue;
                }
                // Refreshes only when the history is newer. For example, a leaf stamped 1000 ms
                // and a history at 1500 ms is updated; equal stamps are skipped.
                if (getLatestAlertTimestamp(history).compareTo(idNode.getTimeStamp()) > 0) {
                    updateAlert(sourceNode, history);
                }
            }
            // Pruning the last old leaf detaches the source node, which still holds that leaf, so
            // new alerts go under a fresh node attached to the root.
            if (sourceNode.getParent() == null && !id2history.isEmpty()) {
                sourceNode = new AlertNode(source);
                tree.getRoot().add(sourceNode);
            }
            // Add new alerts if any
            for (RaisedAlertHistory h : id2history.values()) {
                updateAlert(sourceNode, h);
            }
        }

        // Nodes were changed directly, not through model insert or remove calls, so a full reload
        // from the root tells the tree. The selection and expansion are set again afterwards.
        tree.getModel().reload();

        TreePath path;
        Alert alert = event.getAlert();
        if (alert == null) {
            // If alerts all cleared, select subsystem for the source
            path = new TreePath(new Object[]{tree.getRoot(), sourceNode});
        } else {
            String id = alert.getAlertId();
            // Searches every source, not only this one, and takes the first leaf with that ID.
            IDNode idNode = tree.findID(id);
            if (idNode == null) {
                // If alert is cleared/absent, select/expand subsystem for its source
                path = new TreePath(new Object[]{tree.getRoot(), sourceNode});
            } else {
                // Otherwise select alert
                path = new TreePath(idNode.getPath());
            }
        }

        // The chosen path can run through a source node that removeAlert has detached. In that
        // case no such node hangs off the root, and the selection is cleared instead.
        if (isValidPath(path)) {
            tree.setSelectionPath(path);
            tree.expandPath(path);
        } else {
            tree.clearSelection();
        }

        // Beeps for every event that reaches this point unless muted, including events that only
        // clear alerts.
        if (!muteBox.isSelected()) {
            Toolkit.getDefaultToolkit().beep();
        }

        if (toFrontBox.isSelected()) {
            PanelManager panMan = plugin.getConsole().getPanelManager();
            // Marking both panels selected brings the viewer forward when an alert comes in.
            panMan.set(tree, Panel.SELECTED, true);
            panMan.set(rightPanel, Panel.SELECTED, true);
        }
    }

    @Override
    public void process(PanelEvent event) {
        // Closing either panel stops the whole viewer; the new OPEN value is unboxed, so it must
        // be a Boolean.
        if (event.hasKey(Panel.OPEN) && !(Boolean) event.getNewValue()) {
            stop();
        }
    }

    /**
     * Linear scan of the root's direct children, comparing names with equals; returns null if no
     * source matches.
     */
    private AlertNode getSourceNode(String source) {
        AlertNode root = tree.getRoot();
        for (int i = 0; i < root.getChildCount(); ++i) {
            AlertNode node = root.getChildAt(i);
            if (node.getUserObject().equals(source)) {
                return node;
            }
        }
        return null;
    }

    // Format: Source -> IDs
    // Source -> null means all
    private HashMap<String, String[]> getAlertMap(AlertNode node) {
        HashMap<String, String[]> alerts = new HashMap<>();
        // A leaf yields its own ID. The root yields every source mapped to null. A source node
        // (level 1) yields null for all of that source.
        if (node instanceof IDNode) {
            IDNode idNode = (IDNode) node;
            alerts.put(node.getSource(), new String[]{idNode.getID()});
        } else if (node.isRoot()) {
            Enumeration e = node.children();
            while (e.hasMoreElements()) {
                AlertNode sourceNode = (AlertNode) e.nextElement();
                alerts.put(sourceNode.getSource(), null);
            }
        } else if (node.getLevel() == 1) {
            alerts.put(node.getSource(), null);
        } else {
            String source = node.getSource();
            ArrayList<String> ids = new ArrayList<>();

            Enumeration e2 = node.depthFirstEnumeration();
            while (e2.hasMoreElements()) {
                Object o = e2.nextElement();
                if (o instanceof IDNode) {
                    IDNode idNode = (IDNode) o;
                    ids.add(idNode.getID());
                }
            }
            alerts.put(source, ids.toArray(new String[0]));
        }

        return alerts;
    }

    /**
     * Converts epoch milliseconds and formats them like the Instant overload.
     */
    public static String formatTimeStamp(long millis) {
        Instant instant = Instant.ofEpochMilli(millis);
        return formatTimeStamp(instant);
    }

    /**
     * Short localized date-time in the JVM default time zone; a new formatter is built on each
     * call.
     */
    public static String formatTimeStamp(Instant instant) {
        DateTimeFormatter formatter
                = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                .withZone(ZoneId.systemDefault());
        return formatter.format(instant);
    }

    // Alarm color
    private static final EnumMap<AlertState, String> ALCOLOR = new EnumMap<>(AlertState.class);

    static {
        ALCOLOR.put(AlertState.NOMINAL, "#00AA00"); // DARK GREEN
        ALCOLOR.put(AlertState.WARNING, "#0000AA"); // BLUE
        ALCOLOR.put(AlertState.ALARM, "#AA0000"); // DARK RED
    }

    // HTML
    private static String toColoredString(String text, AlertState level) {
        if (text == null) {
            text = level.toString();
        }
        String color = ALCOLOR.get(level);
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * Turns an ID into a branch under the source. For example, "/a/ b//c" gives tokens [a, b, c]:
     * branch nodes a and b are found or created, and a leaf carrying the full ID "/a/ b//c" goes
     * under b.
     */
    private void updateAlert(AlertNode sourceNode, RaisedAlertHistory history) {
        // Split (and flatten) ID into branch
        String id = history.getLatestAlert().getAlertId();
        String[] ss = id.split("/");
        // Remove empty tokens
        ArrayList<String> tokens = new ArrayList<>(ss.length);
        for (String s : ss) {
            s = s.trim();
            if (!s.isEmpty()) {
                tokens.add(s);
            }
        }
        // An ID made only of slashes or blanks produces no node.
        if (tokens.isEmpty()) {
            return;
        }

        // Walk the branch, creating nodes if necessary
        for (int i = 0; i < tokens.size() - 1; ++i) {
            String s = tokens.get(i);
            AlertNode tokenNode = null;
            Enumeration e = sourceNode.children();
            while (e.hasMoreElements()) {
                AlertNode node = (AlertNode) e.nextElement();
                // Only nodes with children count as branch matches, so a leaf is never walked into
                // as if it were a branch.
                if (!node.isLeaf() && node.getUserObject().equals(s)) {
                    tokenNode = node;
                    break;
                }
            }
            if (tokenNode == null) {
                tokenNode = new AlertNode(s);
                sourceNode.add(tokenNode);
            }
            sourceNode = tokenNode;
        }
        // Now add idNode to the leaf
        IDNode idNode = null;
        // Leaves match on the full ID. An existing leaf keeps its identity and just gets the new
        // history, so paths to it stay valid.
        Enumeration e = sourceNode.children();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (!(o instanceof IDNode)) {
                continue;
            }
            IDNode node = (IDNode) o;
            if (node.getID().equals(id)) {
                idNode = node;
                break;
            }
        }
        if (idNode == null) {
            idNode = new IDNode(history);
            sourceNode.add(idNode);
        } else {
            idNode.setHistory(history);
        }
    }

    /**
     * Walks up while each parent has this node as its only child and is not the root, then
     * detaches the highest such node. For example, with root > S > a > x and nothing else under S,
     * x, a and S all go: S is removed from the root.
     */
    private void removeAlert(IDNode idNode) {
        AlertNode node = idNode;
        while (true) {
            AlertNode parent = node.getParent();
            // A node that is already detached is left as it is.
            if (parent == null) {
                return;
            }
            if (parent.isRoot() || parent.getChildCount() > 1) {
                node.removeFromParent();
                return;
            }
            node = parent;
        }

    }

    /**
     * A path is valid only if each component is the real parent of the next and the chain ends at
     * the current root. For example, [root, S] with S detached fails because S's parent is null.
     */
    private boolean isValidPath(TreePath path) {
        int n = path.getPathCount();
        if (n == 0) {
            return false;
        }
        AlertNode child = (AlertNode) path.getLastPathComponent();
        // Walks from the last component back toward the first, checking each link.
        for (int i = n - 2; i >= 0; --i) {
            AlertNode parentFromPath = (AlertNode) path.getPathComponent(i);
            AlertNode parentFromChild = child.getParent();
            if (parentFromPath == null || parentFromChild == null || !parentFromPath.equals(parentFromChild)) {
                return false;
            }
            child = parentFromPath;
        }
        return child.equals(tree.getRoot());
    }

    /**
     * Turns the history's epoch-millisecond stamp into an Instant so it can be compared with node
     * timestamps.
     */
    private static Instant getLatestAlertTimestamp(RaisedAlertHistory history) {
        return Instant.ofEpochMilli(history.getLatestAlertTimestamp());
    }

    /**
     * Declaration order matters: getWatchState compares by ordinal, so IGNORE outranks MUTE, which
     * outranks ACTIVE.
     */
    private enum WatchState {
        ACTIVE, MUTE, IGNORE
    }

    /**
     * Uses single selection, so the last selected path component is the one selected node.
     */
    private class AlertTree extends JTree {

        AlertTree() {
            super(new AlertTreeModel());
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            setCellRenderer(new AlertTreeRenderer());
        }

        public AlertNode getSelectedNode() {
            return (AlertNode) getLastSelectedPathComponent();
        }

        @Override
        public AlertTreeModel getModel() {
            return (AlertTreeModel) super.getModel();
        }

        public AlertNode getRoot() {
            return getModel().getRoot();
        }

        /**
         * Depth-first over all sources; returns the first leaf with that exact ID, or null.
         */
        public IDNode findID(String id) {
            Enumeration e = getRoot().depthFirstEnumeration();
            while (e.hasMoreElements()) {
                Object node = e.nextElement();
                if (node instanceof IDNode && ((IDNode) node).getID().equals(id)) {
                    return (IDNode) node;
                }
            }
            return null;
        }
    }

    private class AlertTreeModel extends DefaultTreeModel {

        AlertTreeModel() {
            // The root has no parent, so its watch state uses only its own flags. Its info counts
            // the direct children whose level is not NOMINAL, and asking it for a source throws,
            // which is why getAlertMap checks for the root before calling getSource.
            super(new AlertNode("CCS Alerts") {
                @Override
                WatchState getWatchState() {
                    return isIgnore() ? WatchState.IGNORE
                            : isMute() ? WatchState.MUTE
                            : WatchState.ACTIVE;
                }

                @Override
                String getInfo() {
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>CCS Control System</b><p>");

                    int activeAlerts = 0;
                    if (children != null) {
                        for (Object child : children) {
                            if (((AlertNode) child).getAlertLevel() != AlertState.NOMINAL) {
                                ++activeAlerts;
                            }
                        }
                    }
                    sb.append("Subsystems with active alerts: <b>").append(activeAlerts).append("</b><br>");
                    sb.append("Overall alert level: <b>").append(getAlertLevel()).append("</b><br>");
                    sb.append("Last changed at <b>").append(formatTimeStamp(getTimeStamp())).append("</b></html>");
                    return sb.toString();
                }

                @Override
                String getSource() {
                    throw new UnsupportedOperationException("Trying to look up source subsystem for the root node.");
                }
            });
        }

        @Override
        public AlertNode getRoot() {
            return (AlertNode) super.getRoot();
        }
    }

    /**
     * Used for the root, source and branch nodes. Alert level and timestamp are not stored but
     * computed from descendants, with IDNode leaves supplying the real values.
     */
    static class AlertNode extends DefaultMutableTreeNode implements Comparable<AlertNode> {

        private boolean mute;
        private boolean ignore;

        AlertNode(String userObject) {
            super(userObject);
        }

        // Covariant return type of getUserObject() from the parent class
        @Override
        public String getUserObject() {
            return (String) super.getUserObject();
        }

        @Override
        public int compareTo(AlertNode other) {
            // Orders by the name string's natural order; add() uses this to keep children sorted.
            return getUserObject().compareTo(other.getUserObject());
        }

        // Tree children are always sorted - override this to maintain the order of subsystem IDs
        @SuppressWarnings("unchecked")
        @Override
        public void add(MutableTreeNode newChildNode) {
            // Inserts before the first child that is not smaller; a child with an equal name is
            // removed first, taking its subtree with it. For example, children [a, c] plus b gives
            // [a, b, c], while adding c replaces the old c at the same index.
            AlertNode newChild = (AlertNode) newChildNode;
            Enumeration<TreeNode> e = children();
            int i = 0;
            boolean replace = false;
            while (e.hasMoreElements()) {
                AlertNode child = (AlertNode) e.nextElement();
                int c = newChild.compareTo(child);
                if (c > 0) {
                    ++i;
                    continue;
                }
                if (c == 0) {
                    replace = true;
                }
                break;
            }
            if (replace) {
                remove(i);
            }
            insert(newChild, i);
        }

        // Covariant return types from the getParent(), getChildAt()
        @Override
        public AlertNode getParent() {
            return (AlertNode) super.getParent();
        }

        @SuppressWarnings("unchecked")
        @Override
        public AlertNode getChildAt(int index) {
            return (AlertNode) super.getChildAt(index);
        }

        /**
         * Does nothing when no child has ever been added.
         */
        public void forEachChild(Consumer<? super AlertNode> action) {
            if (children == null) {
                return;
            }
            children.forEach(c -> action.accept((AlertNode) c));
        }

        public ArrayList<IDNode> getLeaves() {
            // Only IDNode descendants are collected; getLeafCount is just a capacity hint.
            ArrayList<IDNode> out = new ArrayList<>(getLeafCount());
            Enumeration e = depthFirstEnumeration();
            while (e.hasMoreElements()) {
                Object node = e.nextElement();
                if (node instanceof IDNode) {
                    out.add((IDNode) node);
                }
            }
            return out;
        }

        /**
         * The count is getLeafCount, so it covers every leaf under this node.
         */
        String getInfo() {
            StringBuilder sb = new StringBuilder();
            sb.append("<html>Source: <b>").append(getSource()).append("</b><br>");
            sb.append("Alerts selected: <b>").append(getLeafCount()).append("</b><br>");
            sb.append("Highest alert level: <b>").append(toColoredString(null, getAlertLevel())).append("</b><br>");
            sb.append("Last changed at <b>").append(formatTimeStamp(getTimeStamp())).append("</b></html>");
            return sb.toString();
        }

        String getSource() {
            // Level 1 is the source itself; deeper nodes ask their parent until they reach it.
            int level = getLevel();
            if (level > 1) {
                return getParent().getSource();
            }
            return getUserObject();
        }

        Instant getTimeStamp() {
            // Returns the latest child timestamp, found recursively; a node with no children
            // reports EPOCH.
            Instant out = Instant.EPOCH;
            if (children != null) {
                for (Object child : children) {
                    Instant time = ((AlertNode) child).getTimeStamp();
                    if (time.compareTo(out) > 0) {
                        out = time;
                    }
                }
            }
            return out;
        }

        AlertState getAlertLevel() {
            // Takes the highest child level by enum order and stops early at ALARM. A childless
            // node reports NOMINAL.
            AlertState alertState = AlertState.NOMINAL;
            Enumeration e = children();
            while (e.hasMoreElements()) {
                AlertState childState = ((AlertNode) e.nextElement()).getAlertLevel();
                if (childState.compareTo(alertState) > 0) {
                    alertState = childState;
                    if (alertState.equals(AlertState.ALARM)) {
                        break;
                    }
                }
            }
            return alertState;
        }

        WatchState getWatchState() {
            WatchState thisState = isIgnore() ? WatchState.IGNORE
                    : isMute() ? WatchState.MUTE
                    : WatchState.ACTIVE;
            // IGNORE on this node wins outright. Otherwise the stronger of its own state and its
            // parent's is used, recursing up to the root, whose override ends the chain.
            if (thisState == WatchState.IGNORE) {
                return WatchState.IGNORE;
            }
            WatchState parentState = getParent().getWatchState();
            return thisState.compareTo(parentState) < 0 ? parentState : thisState;
        }

        boolean isMute() {
            return mute;
        }

        void setMute(boolean isMute) {
            mute = isMute;
        }

        boolean isIgnore() {
            return ignore;
        }

        void setIgnore(boolean isIgnored) {
            ignore = isIgnored;
        }

        @Override
        public String toString() {
            // The default renderer draws this string, so labels show in the color of the node's
            // highest alert level.
            return "<html>" + toColoredString(super.toString(), getAlertLevel()) + "</html>";
        }
    }

    /**
     * A leaf for one alert. Its name is the full alert ID, and its timestamp and level come from
     * the history it holds.
     */
    final class IDNode extends AlertNode {

        private RaisedAlertHistory history;

        IDNode(RaisedAlertHistory history) {
            super(history.getLatestAlert().getAlertId());
            setHistory(history);
        }

        /**
         * Swapping the history also changes the timestamp and level this node reports, since both
         * are read from it.
         */
        void setHistory(RaisedAlertHistory history) {
            this.history = history;
        }

        RaisedAlertHistory getHistory() {
            return history;
        }

        String getID() {
            return getUserObject();
        }

        @Override
        public String toString() {
            return "<html>" + toColoredString(getLastIdComponent() + " (" + history.getLatestAlert().getDescription(), getAlertLevel()) + ")</html>";
        }

        String getLastIdComponent() {
            // Returns the last non-blank segment; for example, "a/b/ " gives "b". If every segment
            // is blank, the whole ID is returned.
            String[] ss = getID().split("/");
            for (int i = ss.length; i > 0;) {
                String s = ss[--i].trim();
                if (!s.isEmpty()) {
                    return s;
                }
            }
            return getID();
        }

        @Override
        String getInfo() {
            Alert alert = history.getLatestAlert();
            StringBuilder sb = new StringBuilder();
            sb.append("<html>Source: <b>").append(getSource()).append("</b><br>");
            sb.append("Alert ID: <b>").append(alert.getAlertId()).append("</b><br>");
            sb.append("Alert description: <b>").append(alert.getDescription()).append("</b><br>");
            sb.append("Highest level: ").append(toColoredString(null, history.getHighestAlertState()));

            // Shows at most the first 50 instances, then the last. For example, with n = 53 it
            // shows entries 0 to 49, then "2 more", then entry 52. With n = 51 it shows 0 to 49
            // and then 50, with no ellipsis line.
            if (historyBox.isSelected()) {
                sb.append("<p><b>History:</b><p>");
                List<RaisedAlertInstance> alerts = history.getRaisedAlertInstancesList();
                int n = alerts.size();
                int nShow = Math.min(n, 50);
                for (int i = 0; i < nShow; ++i) {
                    RaisedAlertInstance ra = alerts.get(i);
                    sb.append(toColoredString(formatTimeStamp(ra.getTimestamp()) + " " + ra.getAlertState(), ra.getAlertState())).append(":<br>");
                    sb.append(ra.getCause()).append("<p>");
                }
                if (nShow < n) {
                    if (nShow < n - 1) {
                        sb.append("<p>...<p>").append((n - nShow - 1)).append(" more").append("<p>...<p>");
                    }
                    RaisedAlertInstance ra = alerts.get(n - 1);
                    sb.append(toColoredString(formatTimeStamp(ra.getTimestamp()) + " " + ra.getAlertState(), ra.getAlertState())).append(":<br>");
                    sb.append(ra.getCause()).append("<p>");
                }
            } else {
                // Without history, only the latest level and its time are shown, plus the cause of
                // the last instance if there is one.
                sb.append("<br>Level at <b>").append(formatTimeStamp(history.getLatestAlertTimestamp())).append("</b> : <b>").append(toColoredString(null, history.getLatestAlertState())).append("</b><br>");
                List<RaisedAlertInstance> alerts = history.getRaisedAlertInstancesList();
                int n = alerts.size();
                if (n > 0) {
                    sb.append("<p><b>Last cause:</b><p>").append(alerts.get(n - 1).getCause()).append("</html>");
                }
            }
            return sb.toString();
        }

        @Override
        Instant getTimeStamp() {
            return getLatestAlertTimestamp(history);
        }

        @Override
        AlertState getAlertLevel() {
            return history.getHighestAlertState();
        }
    }

    /**
     * Adds nothing, so cells use the HTML from each node's toString.
     */
    private class AlertTreeRenderer extends DefaultTreeCellRenderer {
    }

    /**
     * Saved layout of the data panel. The placement fields are filled only when undocked is true.
     */
    public static class Descriptor extends ComponentDescriptor {

        private boolean iconized;
        private boolean undocked;
        private Dimension size;
        private Point location;
        private String device;
        private boolean maximized;

        public Descriptor() {
        }

        public boolean isIconized() {
            return iconized;
        }

        public void setIconized(boolean iconized) {
            this.iconized = iconized;
        }

        public boolean isUndocked() {
            return undocked;
        }

        public void setUndocked(boolean undocked) {
            this.undocked = undocked;
        }

        public Dimension getSize() {
            return size;
        }

        public void setSize(Dimension size) {
            this.size = size;
        }

        public Point getLocation() {
            return location;
        }

        public void setLocation(Point location) {
            this.location = location;
        }

        public String getDevice() {
            return device;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public boolean isMaximized() {
            return maximized;
        }

        public void setMaximized(boolean maximized) {
            this.maximized = maximized;
        }

    }

    /*
     * Return configuration if closed
     */
    Descriptor save() {

        // A null rightPanel means the viewer is stopped, so the layout saved at stop time is kept.
        if (rightPanel == null) {
            return config; // this.config
        }

        PanelManager panMan = plugin.getConsole().getPanelManager();
        Descriptor config = new Descriptor();

        // DOCKED must be a Boolean. When the panel is docked, only undocked = false is recorded.
        config.setUndocked(!(Boolean) panMan.get(rightPanel, Panel.DOCKED));
        if (config.isUndocked()) {
            config.setIconized((Boolean) panMan.get(rightPanel, Panel.ICONIZED));
            config.setSize((Dimension) panMan.get(rightPanel, Panel.SIZE));
            config.setLocation((Point) panMan.get(rightPanel, Panel.LOCATION));
            // A device is stored as its string form, and only when the manager reports one.
            Object device = panMan.get(rightPanel, Panel.DEVICE);
            if (device != null) {
                config.setDevice(device.toString());
            }
            config.setMaximized((Boolean) panMan.get(rightPanel, Panel.MAXIMIZED));
        }
        return config;
    }
}

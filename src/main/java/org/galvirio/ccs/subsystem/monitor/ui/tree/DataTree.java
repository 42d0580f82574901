/*
 * Shows a set of channels as a Swing tree: slash-separated channel paths become nested nodes, and
 * the channels under each node are shown as tables embedded in tree rows. setChannels builds the
 * DataNode hierarchy and then a tree model whose rows hold either a node panel with Compact,
 * Flatten and Flip check boxes or a TableHolder over a table model. Each update call finds a leaf
 * by its original key, and the leaf's current table model refreshes its cells and the tree row.
 * Toggling a check box rebuilds that node's part of the model in place. Double-clicking a value
 * cell opens trending for that channel, and editing a limit cell sends a change command through
 * the CommandSender.
 */
package org.galvirio.ccs.subsystem.monitor.ui.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import org.freehep.application.studio.Studio;
import org.galvirio.ccs.gconsole.plugins.monitor.LsstMonitorPlugin;
import org.galvirio.ccs.gconsole.plugins.trending.TrendingService;
import org.galvirio.ccs.subsystem.monitor.ui.CommandSender;

public class DataTree {

    /**
     * Leaves tables show one column per field when not compact; deep tables use this count to size
     * their field columns.
     */
    private static final int NFIELDS = Field.values().length;
    private static final Color COLOR_GOOD = new Color(160, 255, 160);
    private static final Color COLOR_WARN = new Color(255, 255, 100);
    private static final Color COLOR_ERR = new Color(255, 160, 160);
    private static final Color COLOR_OFF = new Color(160, 200, 255);
    private static final Color COLOR_POPUP = new Color(255, 255, 160);
    final static Font FONT_PLAIN = new Font("Helvetica", Font.PLAIN, 12);
    /**
     * Marker put in a deep-table cell when the leaves of one row disagree on a field; the renderer
     * shows it as a blank grey cell.
     */
    static final String MULTI_VALUE = "_m_";
    private final CommandSender sender;
    private String name;
    private final Tree tree;
    private DataNode dataRoot;
    /**
     * Maps each key given to setChannels, unchanged, to its leaf; update calls look leaves up here
     * and ignore unknown keys.
     */
    private final HashMap<String, DataNodeLeaf> path2data = new HashMap<>();

    public DataTree(CommandSender sender) {
        this.sender = sender;
        tree = new Tree();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setRowHeight(0); // allows to use variable height for nodes
        tree.setCellRenderer(new TreeRenderer(false));
        tree.setCellEditor(new TreeEditor());
        // Hovering over any row starts editing it, so the row's actual component (a NodePanel or a
        // table) is put into the tree and can take clicks; rendered rows are only painted.
        tree.addMouseMotionListener(new MouseMotionListener() {

            @Override
            public void mouseMoved(MouseEvent e) {
                if (tree.getRowForLocation(e.getX(), e.getY()) != -1) {
                    tree.startEditingAtPath(tree.getPathForLocation(e.getX(), e.getY()));
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
            }

        });
        tree.setEditable(true);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Rebuilds everything from scratch: buildDataTree makes a new root, so earlier nodes and their
     * check box settings are dropped.
     */
    public void setChannels(LinkedHashMap<String, Channel> channels) {
        buildDataTree(channels);
        DefaultMutableTreeNode root = buildTreeModel(dataRoot, true);
        tree.setModel(new DefaultTreeModel(root));

        // Expand hierarchy
        List<DataNodeLeaf> leaves = dataRoot.appendLeaves(new ArrayList<>());
        // Expanding the node two levels above each leaf also expands its ancestors, so every node
        // that holds leaves appears as a row while its own table row stays collapsed.
        leaves.forEach(leaf -> tree.expandPath(new TreePath(leaf.parent.parent.modelNode.getPath())));
    }

    public void addChannel(String path, Channel channel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void removeChannel(String path) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The new channel replaces the stored one before the leaf's model refreshes its whole row.
     */
    public void update(String path, Channel channel) {
        DataNodeLeaf leaf = path2data.get(path);
        if (leaf != null) {
            leaf.update(channel, null);
        }
    }

    /**
     * Refreshes the leaf's row from the channel it already holds.
     */
    public void update(String path) {
        update(path, (Channel) null);
    }

    /**
     * Refreshes only the given field of the leaf; the stored channel is kept.
     */
    public void update(String path, Field field) {
        DataNodeLeaf leaf = path2data.get(path);
        if (leaf != null) {
            leaf.update(null, field);
        }
    }

    /**
     * The field set is not consulted; the whole row is refreshed as in update(String).
     */
    public void update(String path, EnumSet<Field> fields) {
        update(path);
    }

    public JComponent getView() {
        return tree;
    }

    /**
     * The JTree itself, also acting as the monitor display that saves data and holds expansion
     * state across rebuilds.
     */
    class Tree extends JTree implements MonitorDisplay {

        /**
         * Comma-separated row offsets from the last saveExpansionState call, read back by
         * restoreExpansionState.
         */
        private String expansionState;

        @Override
        public void saveData(OutputStream out, String mimeType) {
            // Channels are written in tree order, each node's own leaves before its children's,
            // depth first; nothing is written before setChannels.
            if (dataRoot != null) {
                List<DataNodeLeaf> leaves = dataRoot.appendLeaves(new ArrayList<>());
                ArrayList<Channel> channels = new ArrayList<>(leaves.size());
                leaves.forEach(leaf -> channels.add(leaf.channel));
                LsstMonitorPlugin.saveData(out, mimeType, channels);
            }
        }

        /**
         * True only for a strict descendant: path1 is trimmed to path2's length and compared, so
         * equal paths give false. Example: [r,a,b] against [r,a] trims to [r,a] and returns true.
         */
        private boolean isDescendant(TreePath path1, TreePath path2) {
            int count1 = path1.getPathCount();
            int count2 = path2.getPathCount();
            if (count1 <= count2) {
                return false;
            }
            while (count1 != count2) {
                path1 = path1.getParentPath();
                count1--;
            }
            return path1.equals(path2);
        }

        /**
         * Records which rows at or below the given row are expanded, as offsets from it, e.g.
         * ",0,3" for the row itself and the row three lines further down. The scan stops at the
         * first row outside the subtree. Row 0 under a hidden root stands for the whole tree.
         */
        void saveExpansionState(int row) {
            TreePath rowPath = getPathForRow(row);
            if (row == 0 && !isRootVisible()) {
                rowPath = rowPath.getParentPath();
            }
            StringBuilder sb = new StringBuilder();
            int rowCount = getRowCount();
            for (int i = row; i < rowCount; i++) {
                TreePath path = getPathForRow(i);
                // The start row is checked on its own because isDescendant is false for equal
                // paths.
                if (i == row || isDescendant(path, rowPath)) {
                    if (isExpanded(path)) {
                        sb.append(",").append(i - row);
                    }
                } else {
                    break;
                }
            }
            expansionState = sb.toString();
        }

        /**
         * Expands row plus each saved offset in the order saved; since offsets ascend, each
         * expansion adds the rows beneath it before later offsets are applied, so rows line up
         * when the rebuilt subtree has the same shape as when saved. Example: ",0,3" at row 0
         * expands row 0, then row 3.
         */
        void restoreExpansionState(int row) {
            StringTokenizer stok = new StringTokenizer(expansionState, ",");
            while (stok.hasMoreTokens()) {
                int expandedRow = row + Integer.parseInt(stok.nextToken());
                tree.expandRow(expandedRow);
            }
        }

    }

    /**
     * The tree's own renderer (editable false) paints the read-only panels, and the editor's
     * (editable true) hands out each TableHolder's editing panel, so a table's painted panel and
     * its live panel are different components.
     */
    class TreeRenderer extends DefaultTreeCellRenderer {

        /**
         * One panel reused for every DataNode row; setNode refills it on each call.
         */
        private final NodePanel nodePanel = new NodePanel();
        private final boolean editable;

        TreeRenderer(boolean editable) {
            this.editable = editable;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {

            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
            Object payload = treeNode.getUserObject();
            if (payload instanceof JComponent) {
                return (JComponent) payload;
            }
            if (payload instanceof TableHolder) {
                return ((TableHolder) payload).getComponent(editable);
            }
            if (payload instanceof DataNode) {
                nodePanel.setNode((DataNode) payload);
                return nodePanel;

            }
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }

    /**
     * Editor that puts the hovered row's actual component into the tree; it does no text editing
     * of its own.
     */
    class TreeEditor extends AbstractCellEditor implements TreeCellEditor {

        private final TreeRenderer renderer;
        private Object editorValue;
        private Component component;

        public TreeEditor() {
            renderer = new TreeRenderer(true);
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value,
                boolean isSelected, boolean expanded, boolean leaf, int row) {
            editorValue = value;
            // Uses its own renderer with editable true, so tables come from the TableHolder's edit
            // panel and DataNode rows get this editor's NodePanel, separate from the one being
            // painted.
            component = renderer.getTreeCellRendererComponent(
                    tree, value, isSelected, expanded, leaf, row, true);
            return component;
        }

        /**
         * Returning false leaves the tree selection unchanged; the triggering mouse event is
         * re-sent to the editor component so a click reaches the check box or table under the
         * pointer.
         */
        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            editorValue = null;
            if (anEvent instanceof MouseEvent) {
                redirect((MouseEvent) anEvent);
            }
            return false;
        }

        private void redirect(final MouseEvent anEvent) {
            // Run later on the event thread; the event is converted from its source's coordinates
            // to the editor component's before dispatch, and any exception is dropped.
            SwingUtilities.invokeLater(() -> {
                try {
                    MouseEvent ev = SwingUtilities.convertMouseEvent(anEvent.getComponent(), anEvent, component);
                    component.dispatchEvent(ev);
                } catch (Exception e) {

                }
            });
        }

        @Override
        public Object getCellEditorValue() {
            // The node value captured when editing began, or null once a mouse event has been
            // passed on.
            return editorValue;
        }

    }

    /**
     * Row shown for a DataNode: a name label and Compact, Flatten and Flip check boxes that write
     * back to the node, which then rebuilds its subtree.
     */
    final class NodePanel extends Box {

        private final JLabel label;
        private JCheckBox flatten;
        private JCheckBox flip;
        private DataNode node;
        private JCheckBox compact;

        NodePanel() {
            super(BoxLayout.X_AXIS);
            label = new JLabel();
            add(label);

            compact = new JCheckBox();
            compact.setToolTipText("Compact");
            compact.setOpaque(false);
            compact.addActionListener(e -> {
                if (node != null) {
                    node.setCompact(compact.isSelected());
                }
            });
            add(compact);

            flatten = new JCheckBox();
            flatten.setToolTipText("Flatten");
            flatten.setOpaque(false);
            flatten.addActionListener(e -> {
                if (node != null) {
                    boolean selected = flatten.isSelected();
                    // Flip only applies to a flattened table, so its box follows the Flatten box.
                    flip.setEnabled(selected);
                    node.setFlatten(selected);
                }
            });
            add(flatten);

            flip = new JCheckBox();
            flip.setToolTipText("Flip");
            flip.setOpaque(false);
            flip.addActionListener(e -> {
                if (node != null) {
                    node.setFlipped(flip.isSelected());
                }
            });
            add(flip);

            // Adds a 100-pixel gap after the controls, and the glue takes any extra width so the
            // controls stay at the left.
            add(Box.createRigidArea(new Dimension(100, 0)));
            add(Box.createHorizontalGlue());
        }

        void setNode(DataNode node) {
            // The node is cleared while the boxes are set, so any action listener that fires in
            // between sees no node and changes nothing.
            this.node = null;
            if (node != null) {
                label.setText(" " + node.name + " ");
                compact.setSelected(node.compact);
                compact.setEnabled(node.modelNode.getLeafCount() > 0);
                flatten.setSelected(node.flatten);
                flip.setSelected(node.flip);
                // Flatten is offered only at depth 2 or 3, where every leaf below a child is two
                // or three segments from this node, the path lengths TableModelDeep lays out.
                flatten.setEnabled(node.depth == 2 || (node.depth == 3));
                flip.setEnabled(node.flatten);
                this.node = node;
            }
        }
    }

    /**
     * Builds two JTables over one model, one for painting the row and one for the live editor, so
     * the painted and the live table are separate components. Only leaves tables get a header
     * above them; deep tables carry their titles in row 0.
     */
    class TableHolder {

        private final JPanel renderPanel;
        private final JPanel editPanel;

        TableHolder(AnyTableModel model) {
            JTable table = createTable(model);
            renderPanel = new JPanel(new BorderLayout());
            renderPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            if (model instanceof TableModelLeaves) {
                renderPanel.add(table.getTableHeader(), BorderLayout.NORTH);
            }
            renderPanel.add(table, BorderLayout.CENTER);

            table = createTable(model);
            editPanel = new JPanel(new BorderLayout());
            editPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            if (model instanceof TableModelLeaves) {
                editPanel.add(table.getTableHeader(), BorderLayout.NORTH);
            }
            editPanel.add(table, BorderLayout.CENTER);
        }

        JPanel getComponent(boolean editable) {
            return editable ? editPanel : renderPanel;
        }
    }

    /**
     * One path segment in the channel hierarchy. Its leaves are channels whose path ends directly
     * under it, its children are further segments, modelNode is the tree node built for it, and
     * buildDataTree sets depth.
     */
    class DataNode {

        final String name;
        DataNode parent;
        boolean compact;
        boolean flatten; // Show descendants as a single flat table
        boolean flip;   // Swap rows and columns in the flat table
        /**
         * Largest distance in levels from this node down to a leaf: 1 when leaves sit directly
         * below, 2 when they sit under a child, and so on.
         */
        int depth;
        ArrayList<DataNodeLeaf> leaves;
        ArrayList<DataNode> children;
        DefaultMutableTreeNode modelNode;

        DataNode(String name) {
            this.name = name;
        }

        void setCompact(boolean compact) {
            if (compact == this.compact) {
                return;
            }
            this.compact = compact;
            // Rebuilding fires a structure change on the parent, which collapses the rebuilt rows,
            // so expansion of the whole tree is saved first and replayed afterwards.
            tree.saveExpansionState(0);
            buildTreeModel(this, true);
            tree.restoreExpansionState(0);
        }

        void setFlatten(boolean flatten) {
            if (flatten == this.flatten) {
                return;
            }
            this.flatten = flatten;
            // The rebuilt node is expanded so its new table or child rows show at once.
            buildTreeModel(this, true);
            tree.expandPath(new TreePath(modelNode.getPath()));
        }

        void setFlipped(boolean flip) {
            if (flip == this.flip) {
                return;
            }
            this.flip = flip;
            tree.saveExpansionState(0);
            buildTreeModel(this, true);
            tree.restoreExpansionState(0);
        }

        /**
         * Children are unique by name: an existing child of that name is returned, so channels
         * that share a path prefix share nodes. Lookup is a linear scan.
         */
        DataNode addChild(String name) {
            if (children == null) {
                children = new ArrayList<>(1);
            }
            for (DataNode child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
            DataNode newChild = new DataNode(name);
            newChild.parent = this;
            children.add(newChild);
            return newChild;
        }

        /**
         * Leaves are not checked for duplicates; two keys whose parts after "//" match give two
         * leaves with the same name.
         */
        DataNodeLeaf addLeaf(String name, Channel channel) {
            if (leaves == null) {
                leaves = new ArrayList<>(1);
            }
            DataNodeLeaf leaf = new DataNodeLeaf(name, channel);
            leaves.add(leaf);
            leaf.parent = this;
            return leaf;
        }

        /**
         * Own leaves come first, then each child's in insertion order, depth first. Example:
         * leaves [x] and a child c with leaf y give [x, y]. A null list is replaced by a new one.
         */
        List<DataNodeLeaf> appendLeaves(List<DataNodeLeaf> out) {
            if (out == null) {
                out = new ArrayList<>();
            }
            if (leaves != null) {
                out.addAll(leaves);
            }
            if (children != null) {
                for (DataNode child : children) {
                    child.appendLeaves(out);
                }
            }
            return out;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A channel at the end of a path. id is its row in its parent's leaves table, and model is
     * whichever table currently shows it; both are set when the tree model is built.
     */
    class DataNodeLeaf {

        final String name;
        Channel channel;
        DataNode parent;
        int id;
        AnyTableModel model;

        DataNodeLeaf(String name, Channel channel) {
            this.name = name;
            this.channel = channel;
        }

        void update(Channel channel, Field field) {
            if (channel != null) {
                this.channel = channel;
            }
            // model must already be set by buildTreeModel; a null channel keeps the stored one.
            model.update(this, field);
        }

    }

    /**
     * Every table gets a fixed header, the shared cell renderer, no selection and the double-click
     * handler.
     */
    JTable createTable(AnyTableModel model) {
        JTable table = new JTable(model);
        JTableHeader header = table.getTableHeader();
        header.setReorderingAllowed(false);
        header.setResizingAllowed(false);
        table.setDefaultRenderer(Object.class, new TableRenderer());
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setFont(FONT_PLAIN);
        table.setRowHeight(table.getRowHeight() + 2);
        table.setShowGrid(true);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tableMouseClicked(evt);
            }
        });
        return table;
    }

    /**
     * A double click on a value cell opens trending for that channel, addressed by subsystem name
     * and channel name; other cells and single clicks do nothing, and so does a click when the
     * application or trending service is not found.
     */
    private void tableMouseClicked(java.awt.event.MouseEvent evt) {
        int nClick = evt.getClickCount();
        JTable table = (JTable) evt.getSource();
        Point point = evt.getPoint();
        int row = table.rowAtPoint(point);
        int column = table.columnAtPoint(point);
        if (nClick == 1) {
        } else if (nClick == 2) {
            Object value = table.getValueAt(row, column);
            if (value instanceof ValueHolder) {
                ValueHolder vh = (ValueHolder) value;
                String[] path = new String[]{vh.channel.getSubsystemName(), vh.channel.getName()};
                Studio studio = (Studio) Studio.getApplication();
                if (studio != null) {
                    TrendingService trending = studio.getLookup().lookup(TrendingService.class);
                    if (trending != null) {
                        trending.show(path);
                    }
                }
            }
        }
    }

    class TableRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The renderer is one component stamped for every cell, so colours are reset before
            // each cell; otherwise one cell's colour would carry over to the next.
            setBackground(Color.WHITE);
            setForeground(Color.BLACK);

            if (column == 0) {
                // Selection and focus are passed as false, so cells never show a highlight.
                super.getTableCellRendererComponent(table, value, false, false, row, column);
                setHorizontalAlignment(SwingConstants.LEFT);
            } else if (row == 0 && (table.getModel() instanceof TableModelDeep)) {
                super.getTableCellRendererComponent(table, value, false, false, row, column);
                setHorizontalAlignment(SwingConstants.CENTER);
            } else if (value instanceof ValueHolder) {
                ValueHolder vh = (ValueHolder) value;
                // Only the text is passed on; the holder's colour becomes the cell background and
                // shows the channel's state.
                super.getTableCellRendererComponent(table, vh.value, false, false, row, column);
                setBackground(vh.color);
                setHorizontalAlignment(SwingConstants.RIGHT);
            } else if (value instanceof LimitHolder) {
                LimitHolder vh = (LimitHolder) value;
                super.getTableCellRendererComponent(table, vh.value, false, false, row, column);
                // A limit's colour goes to the text, marking a limit reported as changed.
                setForeground(vh.color);
                setHorizontalAlignment(SwingConstants.RIGHT);
            } else if (value instanceof AlarmHolder) {
                AlarmHolder ah = (AlarmHolder) value;
                super.getTableCellRendererComponent(table, ah.getText(), false, false, row, column);
                setHorizontalAlignment(SwingConstants.CENTER);
           } else {
                // Rows whose leaves disagree show the marker as an empty grey cell.
                if (MULTI_VALUE.equals(value)) {
                    value = "";
                    setBackground(Color.LIGHT_GRAY);
                }
                super.getTableCellRendererComponent(table, value, false, false, row, column);
                setHorizontalAlignment(SwingConstants.CENTER);
            }
            return this;
        }

    }

    /**
     * Formatted value with its state colour and channel; the channel lets a double click find what
     * to trend. It has no equals, so two holders match only when they are the same object.
     */
    class ValueHolder {

        String value;
        Color color;
        Channel channel;

        ValueHolder(String value, Color color, Channel channel) {
            this.value = value;
            this.color = color;
            this.channel = channel;
        }
    }

    class LimitHolder {

        String value;
        Color color;
        Channel channel;

        LimitHolder(String value, Color color, Channel channel) {
            this.value = value;
            this.color = color;
            this.channel = channel;
        }

        @Override
        public String toString() {
            return value;
        }

        /** Equal when shown alike, so equal limits of a row share one cell. */
        @Override
        public boolean equals(Object o) {
            return o instanceof LimitHolder h && value.equals(h.value) && color.equals(h.color);
        }

        @Override
        public int hashCode() {
            // Hashes the text only, which agrees with equals since equal holders have equal text.
            return value.hashCode();
        }
    }

    /**
     * Alarm setting of a channel, shown as a check mark when a name is set and blank otherwise;
     * equality by name lets a deep row merge leaves with the same alarm.
     */
    class AlarmHolder {

        String name;

        AlarmHolder(String name) {
            this.name = name;
        }

        String getText() {
            return name == null ? "" : "  \u2713";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AlarmHolder h && Objects.equals(name, h.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }
    }

    /**
     * Builds the cell content for one field of a channel: plain strings for text fields and
     * holders for value, limits and alarms so the renderer can colour them. Fields not listed give
     * an empty string.
     */
    private Object getFormattedValue(Channel channel, Field field) {
        switch (field) {
            case DESCR:
                return channel.getDescription();
            case VALUE: {
                double d = channel.getValue();
                // A NaN reading gives a blank white cell that is still tied to its channel.
                if (Double.isNaN(d)) {
                    return new ValueHolder("", Color.WHITE, channel);
                }
                Color c;
                // Offline comes before good or bad: an offline channel always gets COLOR_OFF.
                if (channel.isOnline()) {
                    c = channel.isGood() ? COLOR_GOOD : COLOR_ERR;
                } else {
                    c = COLOR_OFF;
                }
                return new ValueHolder(String.format(channel.getFormat(), d), c, channel);
            }

            case UNITS:
                return channel.getUnits();
            case LOW: {
                double d = channel.getLowLimit();
                if (Double.isNaN(d)) {
                    return new LimitHolder("", Color.BLACK, channel);
                }
                // Limits reported as changed are drawn in blue.
                Color c = channel.isLowLimitChanged() ? Color.BLUE : Color.BLACK;
                return new LimitHolder(String.format(channel.getFormat(), d), c, channel);
            }
            case ALERT_LOW: {
                String s = channel.getLowAlarm();
                // Null and empty alarm names both become AlarmHolder(null), so they compare equal
                // when a row is merged.
                return (s != null && !s.isEmpty()) ? new AlarmHolder(s) : new AlarmHolder(null);
            }
            case HIGH: {
                double d = channel.getHighLimit();
                if (Double.isNaN(d)) {
                    return new LimitHolder("", Color.BLACK, channel);
                }
                Color c = channel.isHighLimitChanged() ? Color.BLUE : Color.BLACK;
                return new LimitHolder(String.format(channel.getFormat(), d), c, channel);
            }
            case ALERT_HIGH: {
                String s = channel.getHighAlarm();
                return (s != null && !s.isEmpty()) ? new AlarmHolder(s) : new AlarmHolder(null);
            }

            case NAME:
                return channel.getName();
            default:
                return "";
        }
    }

    /**
     * Base for the two table models. node is the DataNode whose leaves the table shows; jNode is
     * the tree node holding the table, set by createLeavesNode or createDeepNode, and update uses
     * it to have the tree repaint that row.
     */
    abstract class AnyTableModel extends AbstractTableModel {

        protected final DataNode node;
        protected DefaultMutableTreeNode jNode;

        AnyTableModel(DataNode node) {
            this.node = node;
        }

        void setJTreeNode(DefaultMutableTreeNode jNode) {

        }

        /**
         * A null field means refresh everything the leaf shows.
         */
        abstract void update(DataNodeLeaf leaf, Field field);
    }

    /**
     * One row per leaf directly under the node, in order; column 0 is the leaf name and column i
     * shows field Field.values()[i]. Compact keeps only the name column and column 1.
     */
    class TableModelLeaves extends AnyTableModel {

        TableModelLeaves(DataNode node) {
            super(node);
        }

        @Override
        public int getRowCount() {
            return node.leaves.size();
        }

        @Override
        public int getColumnCount() {
            return node.compact ? 2 : NFIELDS;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            DataNodeLeaf leaf = node.leaves.get(rowIndex);
            return (columnIndex == 0) ? leaf.name
                    : getFormattedValue(leaf.channel, Field.values()[columnIndex]);
        }

        @Override
        public String getColumnName(int column) {
            Field field = Field.values()[column];
            String out = field.toString();
            switch (field) {
                case DESCR:
                    return "       " + out + "       ";
                case VALUE:
                    return "    " + out + "   ";
                case UNITS:
                    return " " + out + " ";
                case LOW:
                    return "  " + out + " ";
                case ALERT_LOW:
                    return out;
                case HIGH:
                    return " " + out + " ";
                case ALERT_HIGH:
                    return out;
                case NAME:
                    return "     " + out + "     ";
                default:
                    return out;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the two limit columns take input; in compact mode they are not shown.
            return columnIndex == Field.HIGH.ordinal() || columnIndex == Field.LOW.ordinal();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex != Field.HIGH.ordinal() && columnIndex != Field.LOW.ordinal()) {
                super.setValueAt(aValue, rowIndex, columnIndex);
                return;
            }
            try {
                // Input that is not a number is dropped and nothing is sent.
                double newValue = Double.parseDouble(aValue.toString());
                DataNodeLeaf leaf = node.leaves.get(rowIndex);
                Channel channel = leaf.channel;
                boolean isHigh = columnIndex == Field.HIGH.ordinal();
                double oldValue = isHigh ? channel.getHighLimit() : channel.getLowLimit();
                // A command goes out only when there was no limit or the new one differs by more
                // than 1e-5. Example: an old 10.0 and input "10.000001" differ by 1e-6, so nothing
                // is sent; input "12" sends change limitHi or limitLo with 12.0 to the channel's
                // subsystem.
                if (Double.isNaN(oldValue) || (Math.abs(oldValue - newValue) > 1e-5)) {
                    String target = isHigh ? "limitHi" : "limitLo";
                    sender.sendCommand(channel.getSubsystemName(), channel.getName(), "change", target, newValue);
                }

            } catch (NumberFormatException x) {
                return;
            }
            super.setValueAt(getValueAt(rowIndex, columnIndex), rowIndex, columnIndex);
        }

        @Override
        void update(DataNodeLeaf leaf, Field field) {
            if (field == null) {
                // leaf.id is the leaf's row and a field's ordinal is its column, as in getValueAt.
                fireTableRowsUpdated(leaf.id, leaf.id);
            } else {
                fireTableCellUpdated(leaf.id, field.ordinal());
            }
            // The table is painted by the tree, so table events alone do not repaint it;
            // nodeChanged makes the tree query that row's renderer again.
            getTreeModel().nodeChanged(jNode);
        }

    }

    /**
     * Flat table for a flattened node: each leaf two or three levels below it becomes one cell,
     * addressed by two path segments, one naming the row and one the column, and flip swaps which
     * is which. Three-level paths are grouped into sections headed by their first segment. Outside
     * compact mode, columns after the value columns show each field from ordinal 2 to NFIELDS-2
     * when all the row's leaves agree, else MULTI_VALUE.
     */
    class TableModelDeep extends AnyTableModel {

        /**
         * Cell contents, with row 0 as column titles and column 0 as row labels; cells with no
         * leaf stay null and render blank.
         */
        private Object[][] data;
        /**
         * Maps a leaf's path relative to node to its [row, column].
         */
        private HashMap<String, int[]> path2cell;
        private int nValueCols;
        /**
         * Leaves in each row, used to merge the per-row field columns; null for row 0 and for
         * section heading rows.
         */
        private ArrayList<ArrayList<DataNodeLeaf>> rows;

        TableModelDeep(DataNode node) {
            super(node);

            List<DataNodeLeaf> leaves = new ArrayList<>();
            List<DataNodeLeaf> leaves3 = new ArrayList<>();
            // Leaves directly under the node (one segment) are left to its leaves table.
            for (DataNodeLeaf leaf : node.appendLeaves(new ArrayList<>())) {
                String[] path = getPath(node, leaf).split("/");
                if (path.length == 2) {
                    leaves.add(leaf);
                } else if (path.length == 3) {
                    leaves3.add(leaf);
                }
            }
            // Leaves with three-level paths go after the two-level ones
            leaves.addAll(leaves3);

            ArrayList<String> rowNames = new ArrayList<>();
            ArrayList<String> columnNames = new ArrayList<>();
            path2cell = new LinkedHashMap<>();
            rows = new ArrayList<>();
            // The placeholder for row 0 keeps rows indexed like data; rowNames lags by one because
            // row 0 has no name.
            rows.add(null);

            String currentSection = "";
            int currentRow = 1; // First row is special
            int currentColumn = 1; // First column is special
            for (DataNodeLeaf leaf : leaves) {
                String path = getPath(node, leaf);
                String section, row, column;
                String[] sPath = path.split("/");
                if (sPath.length == 2) {
                    section = "";
                    // Example without flip: "A/v1" goes to row A, column v1; with flip, to row v1,
                    // column A.
                    row = node.flip ? sPath[1] : sPath[0];
                    column = node.flip ? sPath[0] : sPath[1];
                } else {
                    section = sPath[0];
                    row = node.flip ? sPath[2] : sPath[1];
                    // The section is appended to the row key so rows of the same name in different
                    // sections stay apart; the label drops it again. Example: "S/A/v1" gets row
                    // key "A/S", shown as A.
                    row += "/" + section;
                    column = node.flip ? sPath[1] : sPath[2];
                }

                // A new section adds a heading row; two-level leaves have section "" like the
                // start value, so they get no heading.
                if (!section.equals(currentSection)) {
                    // New section
                    rowNames.add(section);
                    rows.add(null);
                    currentRow++;
                    currentSection = section;
                }

                // indexOf gives -1 for a new row, so iRow is 0 and the row is appended at
                // currentRow; rows.size() stays equal to currentRow throughout.
                int iRow = rowNames.indexOf(row) + 1;
                if (iRow == 0) {
                    iRow = currentRow++;
                    rowNames.add(row);
                    rows.add(new ArrayList<>());
                }

                // Columns are numbered from 1 in the order first seen.
                int iColumn = columnNames.indexOf(column) + 1;
                if (iColumn == 0) {
                    iColumn = currentColumn++;
                    columnNames.add(column);
                }
                path2cell.put(path, new int[]{iRow, iColumn});
                rows.get(iRow).add(leaf);
            }

            nValueCols = columnNames.size();
            int nRows = rows.size();
            // Compact keeps only the label and value columns; otherwise NFIELDS-3 field columns
            // follow. Example: 3 value columns with NFIELDS 8 give 3 + 8 - 2 = 9 columns.
            int nColumns = node.compact ? nValueCols + 1 : nValueCols + NFIELDS - 2;
            this.data = new Object[nRows][];
            // Initialize table
            for (int ir = 0; ir < nRows; ir++) {
                data[ir] = new Object[nColumns];
                if (ir == 0) {
                    data[0][0] = "";
                    for (int ic = 0; ic < nValueCols; ic++) {
                        data[0][ic + 1] = columnNames.get(ic);
                    }
                    if (!node.compact) {
                        for (int ic = 2; ic < NFIELDS - 1; ic++) {
                            // Titles for the field columns are the Field values themselves, placed
                            // by the same rule as fieldToColumn.
                            data[0][ic + nValueCols - 1] = Field.values()[ic];
                        }
                    }
                } else if (rows.get(ir) == null) {
                    // Section heading row: bold label and empty cells.
                    data[ir][0] = "<html><b> " + rowNames.get(ir - 1) + "</b>";
                    for (int ic = 1; ic < nColumns; ic++) {
                        data[ir][ic] = "";
                    }
                } else {
                    // Label without the section suffix.
                    data[ir][0] = rowNames.get(ir - 1).split("/")[0];
                    if (!node.compact) {
                        for (int i = 2; i < NFIELDS - 1; i++) {
                            Field f = Field.values()[i];
                            Object newContent = null;
                            // The first leaf's content is kept; any leaf that differs turns the
                            // cell into MULTI_VALUE and ends the scan.
                            for (DataNodeLeaf dl : rows.get(ir)) {
                                Object c = getFormattedValue(dl.channel, f);
                                if (newContent == null) {
                                    newContent = c;
                                } else if (!newContent.equals(c)) {
                                    newContent = MULTI_VALUE;
                                    break;
                                }
                            }
                            data[ir][fieldToColumn(f)] = newContent;
                        }
                    }
                }
            }
            // Now populate values
            for (DataNodeLeaf leaf : leaves) {
                // Value cells are filled after the layout is fixed, each with its leaf's VALUE
                // field.
                int[] cell = path2cell.get(getPath(node, leaf));
                data[cell[0]][cell[1]] = getFormattedValue(leaf.channel, Field.VALUE);
            }
        }

        @Override
        public int getRowCount() {
            return data.length;
        }

        @Override
        public int getColumnCount() {
            return node.compact ? nValueCols + 1 : nValueCols + NFIELDS - 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return data[rowIndex][columnIndex];
        }

        @Override
        void update(DataNodeLeaf leaf, Field field) {
            int[] cell = path2cell.get(getPath(node, leaf));
            // A full refresh rewrites the value cell and re-merges each updatable field of the
            // row, since one leaf's change can make the row agree or disagree.
            if (field == null && !node.compact) {
                data[cell[0]][cell[1]] = getFormattedValue(leaf.channel, Field.VALUE);
                for (int i = 2; i < NFIELDS - 1; i++) {
                    Field f = Field.values()[i];
                    if (f.isUpdatable()) {
                        Object newContent = null;
                        for (DataNodeLeaf dl : rows.get(cell[0])) {
                            Object c = getFormattedValue(dl.channel, f);
                            if (newContent == null) {
                                newContent = c;
                            } else if (!newContent.equals(c)) {
                                newContent = MULTI_VALUE;
                                break;
                            }
                        }
                        data[cell[0]][fieldToColumn(f)] = newContent;
                    }
                }
                fireTableRowsUpdated(cell[0], cell[0]);
            } else if (field == Field.VALUE || (field == null && node.compact)) {
                data[cell[0]][cell[1]] = getFormattedValue(leaf.channel, Field.VALUE);
                fireTableCellUpdated(cell[0], cell[1]);
            } else if (field != Field.VALUE && !node.compact) {
                Object newContent = null;
                for (DataNodeLeaf dl : rows.get(cell[0])) {
                    Object c = getFormattedValue(dl.channel, field);
                    if (newContent == null) {
                        newContent = c;
                    } else if (!newContent.equals(c)) {
                        newContent = MULTI_VALUE;
                        break;
                    }
                }
                int column = fieldToColumn(field);
                data[cell[0]][column] = newContent;
                fireTableCellUpdated(cell[0], column);
            }
            getTreeModel().nodeChanged(jNode);
        }

        /**
         * Field columns follow the value columns. Example: with 3 value columns, ordinal 2 maps to
         * column 2 + 3 - 1 = 4.
         */
        private int fieldToColumn(Field field) {
            return field.ordinal() + nValueCols - 1;
        }

        private Field columnToField(int columnIndex) {
            return Field.values()[columnIndex - nValueCols + 1];
        }
    }

    /**
     * Drops everything up to and including the first "//" and splits the rest on "/". Example:
     * "x//a/b/c" gives [a, b, c]; "a/b" gives [a, b].
     */
    private static String[] getPath(String displayPath) {
        int i = displayPath.indexOf("//");
        if (i != -1) {
            displayPath = displayPath.substring(i + 2);
        }
        return displayPath.split("/");
    }

    /**
     * Path from node down to leaf, leaving out node's own name, built by walking up the parents.
     * Example: leaf v under A under node gives "A/v". Null when node is not an ancestor of the
     * leaf.
     */
    private static String getPath(DataNode node, DataNodeLeaf leaf) {
        StringBuilder sb = new StringBuilder(leaf.name);
        for (DataNode parent = leaf.parent; parent != null; parent = parent.parent) {
            if (parent == node) {
                return sb.toString();
            } else {
                sb.insert(0, "/").insert(0, parent.name);
            }
        }
        return null;
    }

    /**
     * Builds a fresh hierarchy: every segment but the last is a shared node, the last names the
     * leaf, and path2data keeps the full key.
     */
    private void buildDataTree(Map<String, Channel> channels) {
        path2data.clear();
        dataRoot = new DataNode("root");
        for (Entry<String, Channel> e : channels.entrySet()) {
            String[] path = getPath(e.getKey());
            DataNode parent = dataRoot;
            for (int level = 0; level < path.length - 1; level++) {
                parent = parent.addChild(path[level]);
            }
            DataNodeLeaf leaf = parent.addLeaf(path[path.length - 1], e.getValue());
            path2data.put(e.getKey(), leaf);
        }
        // Compute depth
        for (DataNodeLeaf leaf : path2data.values()) {
            // Walking up from each leaf, the n-th ancestor gets depth at least n; keeping the
            // maximum gives each node, root included, the distance to its deepest leaf. Example:
            // leaves at "a/x" and "a/b/y" give a a depth of 2.
            int depth = 0;
            for (DataNode node = leaf.parent; node != null; node = node.parent) {
                if (node.depth < ++depth) {
                    node.depth = depth;
                }
            }
        }
    }

    /**
     * With start true the node's existing tree node is reused and emptied, keeping its place and
     * path in the tree, and the tree is told its parent changed; recursive calls pass false and
     * get new tree nodes. A node with no tree node yet, as on the first build, gets a new one and
     * no event, before the model is set on the tree.
     */
    private DefaultMutableTreeNode buildTreeModel(DataNode dataNode, boolean start) {
        DefaultMutableTreeNode parent = null;
        DefaultMutableTreeNode node;
        if (start) {
            node = dataNode.modelNode;
            if (node == null) {
                node = new DefaultMutableTreeNode(dataNode);
                dataNode.modelNode = node;
            } else {
                parent = (DefaultMutableTreeNode) node.getParent();
                node.removeAllChildren();
            }
        } else {
            node = new DefaultMutableTreeNode(dataNode);
            dataNode.modelNode = node;
        }

        // Own leaves come first as one table row, then either one deep table for all children or a
        // subtree per child.
        if (dataNode.leaves != null) {
            node.add(createLeavesNode(dataNode));
        }
        if (dataNode.children != null) {
            if (dataNode.flatten) {
                node.add(createDeepNode(dataNode));
            } else {
                for (DataNode child : dataNode.children) {
                    node.add(buildTreeModel(child, false));
                }
            }
        }
        if (parent != null) {
            getTreeModel().nodeStructureChanged(parent);
        }
        return node;
    }

    private DefaultMutableTreeNode createLeavesNode(DataNode node) {
        TableModelLeaves model = new TableModelLeaves(node);
        // Each leaf learns its row and its model so later updates reach the right row.
        for (int i = 0; i < node.leaves.size(); i++) {
            DataNodeLeaf leaf = node.leaves.get(i);
            leaf.id = i;
            leaf.model = model;
        }
        DefaultMutableTreeNode treeModelNode = new DefaultMutableTreeNode(new TableHolder(model));
        model.jNode = treeModelNode;
        return treeModelNode;
    }

    /**
     * Every leaf below the node's children, at any depth, now reports its updates to this single
     * table; the node's own leaves stay with their leaves table.
     */
    private DefaultMutableTreeNode createDeepNode(DataNode node) {
        TableModelDeep model = new TableModelDeep(node);
        node.children.forEach(child -> child.appendLeaves(new ArrayList<>()).forEach(leaf -> leaf.model = model));
        DefaultMutableTreeNode treeModelNode = new DefaultMutableTreeNode(new TableHolder(model));
        model.jNode = treeModelNode;
        return treeModelNode;
    }

    /**
     * Valid only after setChannels has set a DefaultTreeModel.
     */
    private DefaultTreeModel getTreeModel() {
        return (DefaultTreeModel) tree.getModel();
    }
}

/*
 * Tests MonitorTrendingTree: per-subsystem pages, and the Flatten option of a tree node. chan
 * makes a channel with units V and format %.2f. view builds a tree for the named subsystems with a
 * listener that ignores every callback. state wraps channels in a full state with one page, number
 * 0, and four empty BitSets. Data goes in through updateTableModel, updateTableLimit and
 * updateTableValue from the test thread, and the Swing checks run afterwards inside invokeAndWait.
 */
package org.galvirio.ccs.subsystem.monitor.ui.tree;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.CellRendererPane;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.monitor.ui.MonitorTrendingTree;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class MonitorTreeTest {

    private static MonitorChan chan(String name) {
        // The format %.2f is why a value of 3 reads back as "3.00" below.
        return new MonitorChan(name, "", "V", "%.2f", 0, 0, "low", 10, null);
    }

    private static MonitorTrendingTree view(String... subsystems) {
        MonitorTrendingTree view = new MonitorTrendingTree((subsystem, channel, command, target, value) -> {
        }, null);
        view.setSubsystems(subsystems);
        return view;
    }

    private static MonitorFullState state(String page, MonitorChan... channels) {
        return new MonitorFullState(List.of(channels), Map.of(0, page), new MonitorState(new BitSet(), new BitSet(), new BitSet(), new BitSet()));
    }

    @Test
    public void eachSubsystemsChannelsShowOnItsOwnPages() throws Exception {
        MonitorTrendingTree view = view("a", "b");
        view.updateTableModel("a", state("Alpha", chan("x")));
        view.updateTableModel("b", state("Beta", chan("y")));
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = TestConsole.find(view, JTabbedPane.class, t -> true);
            Set<String> titles = new HashSet<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.add(tabs.getTitleAt(i));
            }
            // Each subsystem's page title appears as a tab, Alpha from a and Beta from b. Tab
            // order is not checked because sets are compared.
            assertEquals(Set.of("Alpha", "Beta"), titles);
        });
    }

    private static TableModel table(DefaultMutableTreeNode node) {
        // A node's user object is a TableHolder whose component contains the table for that node.
        return TestConsole.find(((DataTree.TableHolder) node.getUserObject()).getComponent(false), JTable.class, t -> true).getModel();
    }

    @Test
    public void flattenedNodeKeepsItsCellsAndOwnChannels() throws Exception {
        MonitorTrendingTree view = view("s");
        // Node n holds its own channel n/own and a child r with channels x and y. It is reached as
        // the first child of the root's first child.
        view.updateTableModel("s", state("P", chan("n/own"), chan("n/r/x"), chan("n/r/y")));
        List<TableModelEvent> ownEvents = new ArrayList<>();
        DefaultMutableTreeNode[] n = new DefaultMutableTreeNode[1];
        SwingUtilities.invokeAndWait(() -> {
            JTree tree = TestConsole.find(view, JTree.class, t -> true);
            n[0] = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0).getChildAt(0);
            // Editing the node puts a live editor component into the tree, and that component is
            // the one that receives the Flatten click.
            tree.startEditingAtPath(new TreePath(n[0].getPath()));
            // The editor's copy of the row, not the renderer's, takes the click.
            Component editor = Arrays.stream(tree.getComponents()).filter(c -> !(c instanceof CellRendererPane)).findFirst().get();
            TestConsole.find(editor, JCheckBox.class, b -> "Flatten".equals(b.getToolTipText())).doClick();
            // After flattening, child 0 holds n's own channels. Its listener records that a later
            // update of n/own still fires a table event.
            table((DefaultMutableTreeNode) n[0].getChildAt(0)).addTableModelListener(ownEvents::add);
        });
        // Only x gets the new limit, so in r's row x and y now hold different values for it.
        view.updateTableLimit("s", "n/r/x", "alarmHigh", "20");
        view.updateTableValue("s", "n/r/x", 3);
        view.updateTableValue("s", "n/own", 1);
        SwingUtilities.invokeAndWait(() -> {
            // Row 1 is r; columns 1 and 2 are x and y, then units, low, low alarm, high, high alarm.
            TableModel deep = table((DefaultMutableTreeNode) n[0].getChildAt(1));
            // x's value of 3, formatted with %.2f, shows as "3.00" in row 1, column 1.
            assertEquals("3.00", ((DataTree.ValueHolder) deep.getValueAt(1, 1)).value);
            // The changed limit's column shows MULTI_VALUE because x and y disagree, while columns
            // 4 and 5, where they still agree, do not.
            assertEquals(DataTree.MULTI_VALUE, deep.getValueAt(1, 6));
            assertNotEquals(DataTree.MULTI_VALUE, deep.getValueAt(1, 4));
            assertNotEquals(DataTree.MULTI_VALUE, deep.getValueAt(1, 5));
            assertFalse(ownEvents.isEmpty());
        });
    }
}

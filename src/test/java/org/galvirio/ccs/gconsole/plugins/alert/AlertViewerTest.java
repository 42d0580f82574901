/*
 * Tests the alert viewer's tree in the console's control area. Alerts raised on a simulated agent
 * appear and clear. Sibling nodes stay sorted, and an equal node replaces the old one. A separate
 * fake agent then checks that Clear on a node sends only the ids below it, that emptied branches
 * are pruned, and that the tree follows each message's summary. The tree is read as a text dump,
 * and waits poll that dump.
 */
package org.galvirio.ccs.gconsole.plugins.alert;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertInstance;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.StatusClearedAlert;
import org.galvirio.ccs.bus.messages.StatusRaisedAlert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.messaging.AgentMessagingLayer;

import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AlertViewerTest {

    /**
     * Depth-first, one node's toString per line, indented one more space per level.
     */
    private static String dump(TreeModel model, Object node, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(node).append('\n');
        for (int i = 0; i < model.getChildCount(node); i++) {
            sb.append(dump(model, model.getChild(node, i), indent + " "));
        }
        return sb.toString();
    }

    private static String tree(Console console) {
        // Takes the first tree in the control area. With no tree or no root the dump is empty, so
        // contains checks return false instead of throwing.
        JTree tree = TestConsole.find(console.getControlArea(), JTree.class, t -> true);
        return tree == null || tree.getModel().getRoot() == null ? "" : dump(tree.getModel(), tree.getModel().getRoot(), "");
    }

    @Test
    public void raisedAlertsShowAndClear() throws Exception {
        Console console = TestConsole.get();
        CommandSender sender = console.getSingleton(CommandService.class).getSender();
        sender.send("power", "raiseAlert", "--withLock Custom/Test WARNING \"testing alerts\"");
        // The current dump serves as the failure message.
        assertTrue(tree(console), TestConsole.waitFor(10, () -> tree(console).contains("power")
                && tree(console).contains("Test")));
        sender.send("power", "clearAlerts", "Custom/Test");
        assertTrue(tree(console), TestConsole.waitFor(10, () -> !tree(console).contains("Test")));
    }

    @Test
    public void childrenStaySortedAndEqualOnesAreReplaced() {
        AlertViewer.AlertNode root = new AlertViewer.AlertNode("root");
        for (String name : new String[]{"c", "a", "b"}) {
            root.add(new AlertViewer.AlertNode(name));
        }
        // After sorting "c", "a", "b", index 1 holds "b". It gets a child so the next step can
        // show whether "b" was replaced or merged.
        root.getChildAt(1).add(new AlertViewer.AlertNode("old"));
        // An equal name replaces the existing node: the count stays 3, and the new "b" has no
        // children.
        root.add(new AlertViewer.AlertNode("b"));
        assertEquals(3, root.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("abc".substring(i, i + 1), root.getChildAt(i).getUserObject());
        }
        assertEquals(0, root.getChildAt(1).getChildCount());
    }

    /**
     * Each id becomes an alert with description "test" and a WARNING instance stamped now.
     */
    private static RaisedAlertSummary summary(String... ids) {
        RaisedAlertSummary s = new RaisedAlertSummary();
        for (String id : ids) {
            s.addAlert(new Alert(id, "test"), new RaisedAlertInstance(AlertState.WARNING, System.currentTimeMillis(), "cause"));
        }
        return s;
    }

    /**
     * Follows child nodes by user object, name by name, keeping the last match among siblings.
     * Returns null as soon as a name is missing.
     */
    private static TreePath path(JTree tree, String... names) {
        Object node = tree.getModel().getRoot();
        TreePath path = new TreePath(node);
        for (String name : names) {
            TreeModel m = tree.getModel();
            Object next = null;
            for (int i = 0; i < m.getChildCount(node); i++) {
                if (((DefaultMutableTreeNode) m.getChild(node, i)).getUserObject().equals(name)) {
                    next = m.getChild(node, i);
                }
            }
            if (next == null) {
                return null;
            }
            node = next;
            path = path.pathByAddingChild(node);
        }
        return path;
    }

    @Test
    public void clearTakesAlertsBelowNodeAndClearedBranchesArePruned() throws Exception {
        Console console = TestConsole.get();
        LinkedBlockingQueue<List<String>> clears = new LinkedBlockingQueue<>();
        // A separate agent named "fakealerts" acts as the alert source. Its receiver records the
        // arguments of every command, then replies with an ack and a successful result.
        AgentMessagingLayer agent = new AgentMessagingLayer("fakealerts", AgentInfo.AgentType.WORKER, new Properties());
        agent.setCommandReceiver((request, reply) -> {
            clears.add(request.getBasicCommand().getArguments());
            reply.accept(new CommandAck(null));
            reply.accept(new CommandResult(null, true));
        });
        agent.connect();
        try {
            // Ids split on '/' into a tree: a holds b (with x and y) and c, and d sits beside a.
            agent.sendMessage(new StatusRaisedAlert(summary("a/b/x", "a/b/y", "a/c", "d"), new Alert("d", "test"), AlertState.WARNING, "cause"));
            assertTrue(TestConsole.waitFor(10, () -> tree(console).contains("fakealerts")));
            JTree tree = TestConsole.find(console.getControlArea(), JTree.class, t -> true);
            // Selects branch a/b under the fake source before Clear is pressed.
            SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(path(tree, "fakealerts", "a", "b")));
            JButton clear = TestConsole.find(console.getPageArea(), JButton.class, b -> "Clear".equals(b.getText()));
            SwingUtilities.invokeAndWait(clear::doClick);
            List<String> ids = clears.poll(10, TimeUnit.SECONDS);
            assertEquals(2, ids.size());
            // Only the two ids under a/b are sent, not a/c or d.
            assertTrue(ids.containsAll(List.of("a/b/x", "a/b/y")));

            // The message carries the summary left after clearing plus the two cleared ids. Leaf
            // lines read like "x (test".
            agent.sendMessage(new StatusClearedAlert(summary("a/c", "d"), "a/b/x", "a/b/y"));
            assertTrue(TestConsole.waitFor(10, () -> !tree(console).contains("x (test")));
            String t = tree(console);
            assertFalse(t, t.contains("y (test"));
            assertTrue(t, t.contains("c (test") && t.contains("d (test"));
            // With both leaves gone, branch a/b is pruned, so the path no longer resolves.
            assertNull(path(tree, "fakealerts", "a", "b"));

            // The source's last alert gone and a new one raised: the source shows the new one.
            agent.sendMessage(new StatusClearedAlert(summary("d"), "a/c"));
            assertTrue(TestConsole.waitFor(10, () -> !tree(console).contains("c (test")));
            // This summary holds only e, so d leaves although no clear named it.
            agent.sendMessage(new StatusRaisedAlert(summary("e"), new Alert("e", "test"), AlertState.WARNING, "cause"));
            assertTrue(tree(console), TestConsole.waitFor(10, () -> tree(console).contains("e (test")));
            assertFalse(tree(console).contains("d (test"));

            // An empty summary removes the source node itself.
            agent.sendMessage(new StatusClearedAlert(summary(), "e"));
            assertTrue(TestConsole.waitFor(10, () -> !tree(console).contains("fakealerts")));
        } finally {
            // Disconnects the fake agent even when an assertion fails.
            agent.disconnect();
        }
    }
}

/*
 * Checks that the dictionary browser sends a command to the component selected in its tree,
 * addressed as the agent name joined to the node name. A stub CommandListener records each
 * sendCommand call in a queue. Its tree has a root for the agent and one child, "sensor", which
 * carries the dictionary. The panel is driven on the Swing thread: it loads agent "power", the
 * test selects that child, picks the first listed command and clicks Send. The queue lets the
 * assertion wait up to ten seconds in case the send happens off the calling thread.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.DictionaryArgument;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.utilities.structs.TreeBranch;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class DictionaryTreeMainPanelTest {

    @Test
    public void sendAddressesTheSelectedComponent() throws Exception {
        LinkedBlockingQueue<String[]> sent = new LinkedBlockingQueue<>();
        // A dictionary with one query, readVoltage, which takes no arguments. Index 0 of the
        // command list therefore selects it.
        Dictionary dictionary = new Dictionary(List.of(new DictionaryCommand("readVoltage", "", Command.CommandType.QUERY,
                Command.CommandCategory.USER, 0, false, new DictionaryArgument[0], List.of())));
        CommandListener listener = new CommandListener() {
            @Override
            public String sendCommand(String agent, String text) {
                // The stub trims the text, so the check ignores surrounding whitespace in what the
                // panel sends, and replies "ok".
                sent.add(new String[]{agent, text.trim()});
                return "ok";
            }

            @Override
            public Object[][] getConnectedAgents() {
                return new Object[0][];
            }

            @Override
            public TreeBranch<DictionaryContext> buildDictionaryTree(String agent) {
                // The root context carries the agent name and no dictionary; only the "sensor"
                // child has commands.
                TreeBranch<DictionaryContext> root = new TreeBranch<>(new DictionaryContext(agent, null));
                root.add(new TreeBranch<>(new DictionaryContext("sensor", dictionary)));
                return root;
            }

            @Override
            public boolean isInEngineeringMode(String agent) {
                return false;
            }
        };
        SwingUtilities.invokeAndWait(() -> {
            DictionaryTreeMainPanel panel = new DictionaryTreeMainPanel(listener);
            DictionaryTreePanel tree = TestConsole.find(panel, DictionaryTreePanel.class, t -> true);
            tree.updateData("power");
            Object root = tree.getModel().getRoot();
            // The path root to first child selects "sensor", whose dictionary fills the command
            // list.
            tree.setSelectionPath(new TreePath(new Object[]{root, tree.getModel().getChild(root, 0)}));
            TestConsole.find(panel, CommandListPanel.class, l -> true).setSelectedIndex(0);
            TestConsole.find(panel, JButton.class, b -> "Send".equals(b.getText())).doClick();
        });
        // poll returns null if nothing was sent within ten seconds, which fails the assertion. The
        // expected target joins agent and node as "power/sensor".
        assertArrayEquals(new String[]{"power/sensor", "readVoltage"}, sent.poll(10, TimeUnit.SECONDS));
    }
}

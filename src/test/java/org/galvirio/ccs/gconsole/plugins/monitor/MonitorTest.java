/*
 * Exercises the monitor plugin. Views are opened through LsstMonitorPlugin with a MonitorOnly
 * filter and checked for rows, columns and live updates coming from the test console's agents.
 * MonitorTableView is also driven directly to see how removed channels are kept, replaced or
 * discarded. open passes the given string values, with the first public MonitorOnly constructor,
 * to the plugin on the Swing thread and returns the views it creates. cell reads a table cell as
 * text, so polling conditions can be evaluated before rows exist.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.agent.filter.MonitorOnly;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.aggregator.BasicChannel;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MonitorTest {

    private static List<PersistableMonitorView> open(String... values) throws Exception {
        Console console = TestConsole.get();
        AtomicReference<List<PersistableMonitorView>> views = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A Runnable cannot throw checked exceptions, so the reflective exception is
                // rethrown unchecked and surfaces from invokeAndWait.
                views.set(console.getSingleton(LsstMonitorPlugin.class).open(MonitorOnly.class.getConstructors()[0], values, "Monitored"));
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException(x);
            }
        });
        return views.get();
    }

    private static String cell(JTable table, int row, int column) {
        // A row past the end gives "" instead of an exception, because the table fills
        // asynchronously. A null cell becomes the text "null" through String.valueOf.
        return row < table.getRowCount() ? String.valueOf(table.getValueAt(row, column)) : "";
    }

    @Test
    public void viewListsAgentChannelsAndRefreshesThroughReconnect() throws Exception {
        // Filter values for agent "power" with columns VALUE,UNITS. The three table columns are a
        // path column plus those two: column 0 starts with "power/" and column 2 is named Units.
        List<PersistableMonitorView> views = open("power", "", "false", "VALUE,UNITS");
        JTable table = TestConsole.find(views.get(0).getPanel(), JTable.class, t -> true);
        assertTrue(TestConsole.waitFor(10, () -> table.getRowCount() == 3 && !cell(table, 0, 1).isEmpty()));
        assertEquals(3, table.getColumnCount());
        assertEquals("Units", table.getColumnName(2));
        for (int i = 0; i < 3; i++) {
            assertTrue(cell(table, i, 0).startsWith("power/"));
        }
        // The captured value of row 1 must change within five seconds, which shows the view
        // follows live updates.
        String first = cell(table, 1, 1);
        assertTrue(TestConsole.waitFor(5, () -> !cell(table, 1, 1).equals(first)));

        // Tells the power agent to reconnect with argument 2. While the agent is away, row 1's
        // value empties but the table keeps its three rows. Once values return, the row count must
        // still be three, so rows survive the disconnect and are not duplicated on return.
        TestConsole.get().getSingleton(CommandService.class).getSender().send("power", "reconnect", "2");
        assertTrue(TestConsole.waitFor(5, () -> cell(table, 1, 1).isEmpty()));
        assertEquals(3, table.getRowCount());
        assertTrue(TestConsole.waitFor(10, () -> !cell(table, 1, 1).isEmpty()));
        assertEquals(3, table.getRowCount());
    }

    @Test
    public void separatePagesGiveAViewPerAgent() throws Exception {
        // "true" as the third value opens one view per agent. Two views means two agents matched,
        // and the first view lists the three channels of agent main.
        List<PersistableMonitorView> views = open("", "", "true", "");
        assertEquals(2, views.size());
        JTable table = TestConsole.find(views.get(0).getPanel(), JTable.class, t -> true);
        assertTrue(TestConsole.waitFor(10, () -> table.getRowCount() == 3));
        assertTrue(cell(table, 0, 0).startsWith("main/"));
    }

    private static List<Map.Entry<String, AgentChannel>> entries(AgentChannel... channels) {
        // Keys each channel by its path, the form that addChannels and removeChannels take.
        return java.util.Arrays.stream(channels)
                .<Map.Entry<String, AgentChannel>>map(c -> new AbstractMap.SimpleEntry<>(c.getPath(), c)).toList();
    }

    @Test
    public void displayChannelsFollowAddsRemovalsAndDiscard() throws Exception {
        AgentInfo agent = new AgentInfo("a", AgentInfo.AgentType.WORKER, new Properties());
        List<AgentInfo> agents = List.of(agent);
        MonitorTableView view = new MonitorTableView();
        view.setFilter(new MonitorOnly(null, null, false, null));
        SwingUtilities.invokeAndWait(() -> {
            BasicChannel x = new BasicChannel(agent, "x", Map.of());
            BasicChannel y = new BasicChannel(agent, "y", Map.of());
            view.addChannels(agents, entries(x, y));
            assertEquals(2, view.data.size());

            // Removed channels stay shown unless discarded; channels added again replace them.
            view.removeChannels(agents, entries(x, y));
            assertEquals(2, view.data.size());
            BasicChannel x2 = new BasicChannel(agent, "x", Map.of());
            view.addChannels(agents, entries(x2));
            assertEquals(1, view.data.size());
            // The "a/x" row now holds only the new channel object x2, not the removed x.
            assertSame(x2, view.data.get("a/x").getChannels().get(0));
            assertEquals(1, view.data.get("a/x").getChannels().size());

            // With discard on, removing x2 empties the view: y's row was already dropped when x2
            // was added, leaving one row.
            view.setDiscardRemovedChannels(true);
            view.removeChannels(agents, entries(x2));
            assertTrue(view.isEmpty());
        });
    }
}

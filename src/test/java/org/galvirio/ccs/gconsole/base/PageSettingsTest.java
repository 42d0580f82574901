/*
 * Checks that the console writes its open pages to a file and reopens them with their titles,
 * order and edited settings. It also checks that a missing or unreadable file opens nothing, and
 * that closing one of the two Alerts panels closes both while saving still writes data. Swing
 * state is changed inside invokeAndWait. The monitor table is waited on from the test thread,
 * because its rows arrive over the bus.
 */
package org.galvirio.ccs.gconsole.base;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.agent.filter.MonitorOnly;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.base.panel.PanelManager;
import org.galvirio.ccs.gconsole.plugins.commandbrowser.Browser;
import org.galvirio.ccs.gconsole.plugins.monitor.LsstMonitorPlugin;
import org.galvirio.ccs.gconsole.plugins.tracer.LsstTracerPlugin;
import org.galvirio.ccs.gconsole.plugins.tracer.filters.StandardConfigurableFilter;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PageSettingsTest {

    /**
     * Titles in the panel manager's page order, which the restore assertion compares with the
     * order the pages were opened.
     */
    private static List<Object> titles(Console console) {
        return console.getPanelManager().getPanels().stream().map(c -> console.getPanelManager().get(c, Panel.TITLE)).toList();
    }

    @Test
    public void openPagesComeBackWithTheirSettings() throws Exception {
        Console console = TestConsole.get();
        Path file = Files.createTempDirectory("pages").resolve("console.ser");
        // Closes pages left open by other tests that share the one console, so the browser opened
        // next sits at index 0.
        SwingUtilities.invokeAndWait(() -> console.getPanelManager().getPanels().forEach(console.getPanelManager()::close));
        TestConsole.clickMenu("CCS Tools", "Command Browser");
        SwingUtilities.invokeAndWait(() -> {
            Browser browser = (Browser) console.getPanelManager().getPanels().get(0);
            // The timeout field is found by its default text "10". postActionEvent commits the new
            // value the way Enter would.
            JTextField timeout = TestConsole.find(browser, JTextField.class, f -> f.getText().equals("10"));
            timeout.setText("20");
            timeout.postActionEvent();
            // The box is clicked once here, and after the restore it is expected unselected, so
            // the saved state is the state after this click.
            TestConsole.find(browser, JCheckBox.class, b -> b.getText().startsWith("Hide system")).doClick();
            console.getSingleton(LsstTracerPlugin.class).open(StandardConfigurableFilter.defaultTracer("kept", null));
            console.getSingleton(LsstMonitorPlugin.class).openView(new MonitorOnly("power", null, false, null), "Monitored");
            // All pages are closed between save and restore, so everything that shows afterwards
            // comes from the file.
            console.saveState(file);
            console.getPanelManager().getPanels().forEach(console.getPanelManager()::close);
            assertTrue(console.getPanelManager().getPanels().isEmpty());

            console.restorePages(file);
            assertEquals(List.of("Command Browser", "kept", "Monitored"), titles(console));
            Browser again = (Browser) console.getPanelManager().getPanels().get(0);
            assertTrue(TestConsole.find(again, JTextField.class, f -> f.getText().equals("20")) != null);
            assertFalse(TestConsole.find(again, JCheckBox.class, b -> b.getText().startsWith("Hide system")).isSelected());
        });
        // This runs outside invokeAndWait so the event thread stays free to add rows while waitFor
        // polls.
        Component monitor = console.getPanelManager().getPanels().get(2);
        JTable table = TestConsole.find(monitor, JTable.class, t -> true);
        // Expects three rows whose first cell starts with "power/", the channels let through by
        // the MonitorOnly filter for power.
        assertTrue(TestConsole.waitFor(10, () -> table.getRowCount() == 3 && table.getValueAt(0, 0).toString().startsWith("power/")));

        // A missing or unreadable file opens nothing.
        SwingUtilities.invokeAndWait(() -> {
            console.getPanelManager().getPanels().forEach(console.getPanelManager()::close);
            // A file that does not exist is tried first, then a file holding text that is not a
            // saved state. The final assertion covers both.
            console.restorePages(file.resolveSibling("none.ser"));
            try {
                Files.writeString(file, "not a state");
            } catch (java.io.IOException x) {
                throw new IllegalStateException(x);
            }
            console.restorePages(file);
            assertTrue(console.getPanelManager().getPanels().isEmpty());
        });
    }

    /** The console's open Alerts panels, read on the event dispatch thread. */
    private static List<Component> alertPanels(Console console) {
        // Fetched before the lambda so that only the stream over the pages runs on the event
        // thread.
        PanelManager manager = console.getPanelManager();
        return TestConsole.onEdt(() -> manager.getPanels().stream()
                .filter(c -> "Alerts".equals(manager.get(c, Panel.TITLE))).toList());
    }

    @Test
    public void closingAnAlertsPanelClosesBothAndSettingsAreStillWritten() throws Exception {
        Console console = TestConsole.get();
        CommandSender sender = console.getSingleton(CommandService.class).getSender();
        // One raised alert is expected to open two Alerts panels. Closing the second must leave
        // none.
        sender.send("thermal", "raiseAlert", "--withLock Close/First WARNING first");
        assertTrue(TestConsole.waitFor(10, () -> alertPanels(console).size() == 2));
        Component page = alertPanels(console).get(1);
        SwingUtilities.invokeAndWait(() -> console.getPanelManager().close(page));
        assertTrue(alertPanels(console).isEmpty());

        // A second alert opens the pair again. The save that follows must still write data after
        // the earlier close.
        sender.send("thermal", "raiseAlert", "--withLock Close/Second WARNING second");
        assertTrue(TestConsole.waitFor(10, () -> alertPanels(console).size() == 2));
        Path file = Files.createTempDirectory("pages").resolve("console.ser");
        SwingUtilities.invokeAndWait(() -> console.saveState(file));
        assertTrue(Files.size(file) > 0);
        // Asks thermal to clear its alerts, with an empty argument, once the check is done.
        sender.send("thermal", "clearAlerts", "");
    }
}

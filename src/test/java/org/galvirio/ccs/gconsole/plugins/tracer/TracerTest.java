/*
 * End-to-end tests of the tracer plugin against the test console's agents. open shows a Tracer as
 * a page on the Swing thread and returns the page's text component. Commands sent through the
 * console's CommandSender make agents fail and log, and the tests look for those messages in that
 * text. The second test edits a tracer's filter through TracerEditor, checks the narrowed output,
 * then saves the tracer through PersistenceService and rebuilds it from the saved path.
 */
package org.galvirio.ccs.gconsole.plugins.tracer;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.plugins.tracer.filters.StandardConfigurableFilter;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.galvirio.ccs.gconsole.services.persist.PersistenceService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TracerTest {

    private static JTextComponent open(Tracer tracer) throws Exception {
        Console console = TestConsole.get();
        AtomicReference<Component> page = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> page.set(console.getSingleton(LsstTracerPlugin.class).open(tracer)));
        return TestConsole.find(page.get(), JTextComponent.class, c -> true);
    }

    private static CommandSender sender() throws Exception {
        return TestConsole.get().getSingleton(CommandService.class).getSender();
    }

    @Test
    public void standardViewerShowsOneAgentsMessagesAtLevel() throws Exception {
        // A standard tracer for agent thermal at WARNING level. Both agents are made to fail, and
        // only thermal's failure should be shown.
        JTextComponent text = open(StandardConfigurableFilter.standardTracer(null, "thermal", "WARNING", true));
        sender().send("power", "fail", "powerboom");
        sender().send("thermal", "fail", "thermalboom");
        assertTrue(TestConsole.text(text), TestConsole.waitFor(10, () -> TestConsole.text(text).contains("fail failed: thermalboom")));
        // The fixed six-second wait gives power's message, heartbeats and command acknowledgements
        // time to arrive. Their absence afterwards therefore means they were filtered out, not
        // that they were late.
        Thread.sleep(6000);
        String shown = TestConsole.text(text);
        assertFalse(shown, shown.contains("powerboom"));
        assertFalse(shown, shown.contains("Heart Beat") || shown.contains("Command accepted"));
    }

    @Test
    public void editorStepNarrowsViewerAndSavedViewerOpensAgain() throws Exception {
        Tracer tracer = StandardConfigurableFilter.defaultTracer("edited", null);
        JTextComponent text = open(tracer);
        // The edit is started without waiting for it to return. The showing TracerEditor window is
        // then found by polling Window.getWindows.
        SwingUtilities.invokeLater(() -> TracerEditor.edit(tracer, text));
        AtomicReference<TracerEditor> editor = new AtomicReference<>();
        assertTrue(TestConsole.waitFor(10, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof TracerEditor && w.isShowing()) {
                    editor.set((TracerEditor) w);
                }
            }
            return editor.get() != null;
        }));
        SwingUtilities.invokeAndWait(() -> {
            JTable table = TestConsole.find(editor.get(), JTable.class, t -> true);
            // Selecting row 0 and clicking Insert adds a step. Its column 6 then receives the code
            // "onlythis" before OK applies the edit.
            table.setRowSelectionInterval(0, 0);
            TestConsole.find(editor.get(), JButton.class, b -> b.getText().equals("Insert")).doClick();
            table.getModel().setValueAt(new String[]{"onlythis"}, 0, 6);
            TestConsole.find(editor.get(), JButton.class, b -> b.getText().equals("OK")).doClick();
        });
        assertTrue(tracer.getFilter() instanceof MultistepFilter);
        // Clearing the text first means the checks below see only the next two messages.
        SwingUtilities.invokeAndWait(() -> text.setText(""));
        sender().send("thermal", "fail", "notthis");
        sender().send("thermal", "fail", "onlythis");
        assertTrue(TestConsole.waitFor(10, () -> TestConsole.text(text).contains("onlythis")));
        assertFalse(TestConsole.text(text).contains("notthis"));

        // Saving under path "edited" lists the tracer as "Saved/edited" in the tracer category.
        // make then builds a new tracer from that entry.
        Tracer.Descriptor saved = tracer.save();
        saved.setPath("edited");
        PersistenceService.getService().save(saved);
        assertTrue(PersistenceService.getService().getPaths(Tracer.CATEGORY).contains("Saved/edited"));
        Tracer again = (Tracer) PersistenceService.getService().make(Tracer.CATEGORY, "Saved/edited", null);
        assertTrue(again.getFilter() instanceof MultistepFilter);
        for (String word : new String[]{"onlythis", "notthis"}) {
            // The rebuilt filter is applied directly: "has onlythis" must pass and "has notthis"
            // must be dropped, which shows the inserted step survived the save and restore.
            LogMessage log = new LogMessage("INFO", "has " + word);
            log.setOriginAgentInfo(TestConsole.get().getAgentInfo());
            assertEquals(word.equals("onlythis"), again.getFilter().apply(new FilteredMessage(log)) != null);
        }
    }
}

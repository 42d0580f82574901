/*
 * Drives the command-line page end to end: it opens the page through the console's menu, finds its
 * input field and output area, and types two commands into the field on the Swing thread. The test
 * then polls the output until both the computed sum and the error for an unknown agent appear. The
 * test passes only if both replies show up, which proves the page read and answered the second
 * line after the first.
 */
package org.galvirio.ccs.gconsole.plugins.console;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.freehep.jas.extensions.jconsole.JLineConsole;
import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.base.Console;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LsstConsolePluginTest {

    @Test
    public void commandLineSendsCommandsAndKeepsReading() throws Exception {
        Console console = TestConsole.get();
        TestConsole.clickMenu("CCS Tools", "Command Line");
        JLineConsole page = TestConsole.find(console.getPageArea(), JLineConsole.class, c -> true);
        assertNotNull(page);
        JTextField input = TestConsole.find(page, JTextField.class, c -> true);
        JTextArea output = TestConsole.find(page, JTextArea.class, c -> true);
        // The first line sums 1, 2 and 3.5 to 6.5. The second line names an agent that does not
        // exist, so it must produce an error rather than end the session.
        for (String line : new String[]{"power sum 1 2 3.5", "nosuch getState"}) {
            // setText and postActionEvent run on the event thread, as Swing requires.
            // invokeAndWait finishes dispatching each line before the next one is typed, so the
            // commands arrive in order.
            SwingUtilities.invokeAndWait(() -> {
                input.setText(line);
                input.postActionEvent();
            });
        }
        // Matching "6.5\n" rather than "6.5" requires the result to end the line, so a longer
        // number such as 6.55 would not pass. The failure message prints the whole output.
        assertTrue(TestConsole.text(output), TestConsole.waitFor(10, () -> TestConsole.text(output).contains("6.5\n")
                && TestConsole.text(output).contains("Error: No agent named nosuch")));
    }
}

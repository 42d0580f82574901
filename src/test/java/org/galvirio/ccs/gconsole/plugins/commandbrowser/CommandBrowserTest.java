/*
 * Tests the command browser through its own components. Sending "power sum 1 2 3.5" echoes the
 * command and its result. Whether a command is locked depends on the agent, its lock, its level
 * and the auto-lock option. The timeout field refuses out-of-range input. The prompt comes back
 * only when no command is pending. Each test opens a fresh browser on the shared console and
 * touches Swing on the event thread.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.command.DictionaryArgument;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.agent.command.CommandCode;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.lock.Locker;
import org.galvirio.ccs.services.AgentCommandDictionaryService;
import org.galvirio.ccs.services.AgentLockService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommandBrowserTest {

    /**
     * The browser is opened on the event thread, and an AtomicReference carries it back to the
     * test thread.
     */
    private static Browser open() throws Exception {
        Console console = TestConsole.get();
        AtomicReference<Browser> browser = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> browser.set(console.getSingleton(LsstCommandBrowserPlugin.class).openBrowser()));
        return browser.get();
    }

    /**
     * Like TestConsole.onEdt, but for tasks that throw checked exceptions. Those are wrapped in
     * RuntimeException, which invokeAndWait reports as an InvocationTargetException.
     */
    private static <T> T onEdt(java.util.concurrent.Callable<T> task) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(task.call());
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
        });
        return out.get();
    }

    @Test
    public void sendsCommandAndShowsResult() throws Exception {
        Browser browser = open();
        JButton send = TestConsole.find(browser, JButton.class, b -> b.getText().equals("Send"));
        OutputPanel output = TestConsole.find(browser, OutputPanel.class, o -> true);
        // Sets the command again on every poll and reads Send's state on the event thread, until
        // Send is enabled for that command.
        assertTrue(TestConsole.waitFor(10, () -> {
            try {
                return onEdt(() -> {
                    browser.setCommand("power sum 1 2 3.5");
                    return send.isEnabled();
                });
            } catch (Exception x) {
                return false;
            }
        }));
        SwingUtilities.invokeAndWait(send::doClick);
        // The output must echo the command after "> " and show 1 + 2 + 3.5 = 6.5.
        assertTrue(TestConsole.text(output), TestConsole.waitFor(10, () -> TestConsole.text(output).contains("> power sum 1 2 3.5")
                && TestConsole.text(output).contains("6.5")));
    }

    /**
     * A command named "c" with user category, the given type and level, no arguments, and the
     * with-lock option only when asked.
     */
    private static DictionaryCommand command(Command.CommandType type, int level, boolean withLock) {
        return new DictionaryCommand("c", "", type, Command.CommandCategory.USER, level, false, new DictionaryArgument[0],
                withLock ? List.of(AgentCommandDictionaryService.withLockOption) : List.of());
    }

    @Test
    public void commandsAreLockedByLockStateAndLevel() throws Exception {
        Browser browser = open();
        AgentPanel panel = TestConsole.find(browser, AgentPanel.class, p -> true);
        DictionaryCommand query = command(Command.CommandType.QUERY, 0, false);
        DictionaryCommand action = command(Command.CommandType.ACTION, 0, false);
        DictionaryCommand level1 = command(Command.CommandType.ACTION, 1, true);
        DictionaryCommand level9 = command(Command.CommandType.ACTION, 9, true);
        // With no agent set, even a query is locked.
        assertTrue("no agent", onEdt(() -> panel.isCommandLocked(query)));

        AgentStatus power = new AgentStatus("power");
        SwingUtilities.invokeAndWait(() -> {
            // The status is initialized before it is handed to the panel.
            power.init();
            panel.setAgent(List.of((Locker) power));
        });
        // Unlocked agent at level 0: a query is free, while an action and a level-1 command are
        // locked.
        assertFalse(onEdt(() -> panel.isCommandLocked(query)));
        assertTrue(onEdt(() -> panel.isCommandLocked(action)));
        assertTrue(onEdt(() -> panel.isCommandLocked(level1)));
        // Auto-lock frees a with-lock command up to the agent's maximum level.
        panel.descriptor.setWithLock(true);
        assertFalse(onEdt(() -> panel.isCommandLocked(level1)));
        // The level-9 command stays locked even though auto-lock frees the level-1 one.
        assertTrue(onEdt(() -> panel.isCommandLocked(level9)));
        panel.descriptor.setWithLock(false);

        AgentLockService locks = Console.getConsole().getAgentService(AgentLockService.class);
        try {
            // Once the lock is held, level-0 actions are free but the level-1 command stays locked
            // until the agent's level is set to 1.
            locks.lockAgent("power");
            assertTrue(TestConsole.waitFor(5, () -> power.isLockedByMe()));
            assertFalse(onEdt(() -> panel.isCommandLocked(action)));
            assertTrue(onEdt(() -> panel.isCommandLocked(level1)));
            locks.setLevelForAgent("power", 1);
            assertTrue(TestConsole.waitFor(5, () -> power.getLevel() == 1));
            assertFalse(onEdt(() -> panel.isCommandLocked(level1)));
        } finally {
            locks.unlockAgent("power");
            // Releases the lock and shuts down the status even when an assertion fails.
            power.shutdown();
        }
    }

    @Test
    public void timeoutFieldKeepsLastValueOutsideBounds() throws Exception {
        Browser browser = open();
        AgentPanel panel = TestConsole.find(browser, AgentPanel.class, p -> true);
        JTextField field = TestConsole.find(browser, JTextField.class, f -> f.getText().equals("10"));
        // Pairs of input and expected text. "5" is accepted. "0", "9999" and "x" each revert to
        // the last accepted "5". "9998" is accepted.
        for (String[] entry : new String[][]{{"5", "5"}, {"0", "5"}, {"9999", "5"}, {"x", "5"}, {"9998", "9998"}}) {
            SwingUtilities.invokeAndWait(() -> {
                field.setText(entry[0]);
                field.postActionEvent();
            });
            assertEquals(entry[1], field.getText());
            // The descriptor's timeout follows the shown text, so refused input leaves it
            // unchanged.
            assertEquals(Integer.parseInt(entry[1]), panel.descriptor.getTimeout());
        }
    }

    @Test
    public void promptReturnsWhenNoCommandIsPending() throws Exception {
        Browser browser = open();
        OutputPanel output = TestConsole.find(browser, OutputPanel.class, o -> true);
        SwingUtilities.invokeAndWait(() -> {
            // addCommand returns the id that responses are attached to.
            long first = output.addCommand("power getState");
            long second = output.addCommand("thermal getState");
            output.addResponse(first, CommandCode.SUCCESS, "{mode=NORMAL}");
            assertFalse(output.getText().endsWith(OutputPanel.PROMPT));
            // Once the second command is answered nothing is pending, so the prompt returns. A
            // NACK with a null result still counts as an answer.
            output.addResponse(second, CommandCode.NACK, null);
            assertTrue(output.getText().endsWith(OutputPanel.PROMPT));
        });
    }
}

package org.galvirio.ccs.gconsole;

import java.awt.Component;
import java.awt.Container;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.gconsole.base.Console;

/**
 * Test helper: the one console of the test JVM (it joins the in-process bus, which starts the
 * simulated subsystems), and ways to reach its components.
 */
public class TestConsole {

    public static synchronized Console get() throws Exception {
        if (Console.getConsole() == null) {
            System.setProperty("ccs.settings", java.nio.file.Files.createTempDirectory("ccs-settings").toString());
            int port;
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                port = free.getLocalPort();
            }
            System.setProperty("ccs.statusdb.port", Integer.toString(port));
            System.setProperty("ccs.rest.url", "http://localhost:" + port);
            SwingUtilities.invokeAndWait(Console::start);
        }
        return Console.getConsole();
    }

    /** Clicks a menu item of the console's menu bar, on the event dispatch thread. */
    public static void clickMenu(String menu, String item) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Component m : Console.getConsole().getFrame().getJMenuBar().getComponents()) {
                if (m instanceof JMenu && ((JMenu) m).getText().equals(menu)) {
                    for (Component i : ((JMenu) m).getMenuComponents()) {
                        if (i instanceof JMenuItem && ((JMenuItem) i).getText().equals(item)) {
                            ((JMenuItem) i).doClick();
                            return;
                        }
                    }
                }
            }
            throw new AssertionError("No menu item " + menu + " > " + item);
        });
    }

    /** The first component of that type under the root that the test accepts, or null. */
    public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                T t = find(c, type, test);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** What the supplier gives, computed on the event dispatch thread, where Swing state is written. */
    public static <T> T onEdt(Supplier<T> supplier) {
        java.util.concurrent.atomic.AtomicReference<T> out = new java.util.concurrent.atomic.AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> out.set(supplier.get()));
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
        return out.get();
    }

    /** The component's text, read on the event dispatch thread, where the document is written. */
    public static String text(javax.swing.text.JTextComponent c) {
        return onEdt(c::getText);
    }

    /** Waits up to the given seconds for the condition; false if it never held. */
    public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}

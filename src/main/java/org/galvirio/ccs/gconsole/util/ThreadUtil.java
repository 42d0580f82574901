package org.galvirio.ccs.gconsole.util;

import javax.swing.SwingUtilities;

/**
 * Thread helpers for Swing code.
 */
public class ThreadUtil {

    /** Runs the task on the event dispatch thread: at once when called there, later otherwise. */
    public static void invokeLater(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
}

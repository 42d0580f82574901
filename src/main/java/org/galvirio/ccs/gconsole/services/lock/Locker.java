package org.galvirio.ccs.gconsole.services.lock;

import javax.swing.event.ChangeListener;

/**
 * An agent whose lock this console can take, with the console's level on it.
 */
public interface Locker {

    String getName();

    LockService.State getState();

    /** This console's level on the agent. */
    int getLevel();

    /** The highest level this console may take on the agent. */
    int getMaxLevel();

    /** True while a lock or level change is on its way. */
    boolean isAdjusting();

    boolean addListener(ChangeListener listener);

    boolean removeListener(ChangeListener listener);
}

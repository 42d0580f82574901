/*
 * Tracks the status of one named agent for the command browser: whether it is online, its agent
 * info, its command dictionaries, and its lock and level. A dictionary listener, registered by
 * init and removed by shutdown, keeps these fields current and then notifies the change listeners.
 * It only acts on events whose agent name matches, and it applies them through
 * ThreadUtil.invokeLater. setLock and setLevel send requests to the lock service on a SwingWorker
 * background thread. They raise the adjusting flag and notify listeners before the request and
 * again when it finishes. Equality and hashing depend on the name alone.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.lock.LockService;
import org.galvirio.ccs.gconsole.services.lock.Locker;
import org.galvirio.ccs.gconsole.util.ThreadUtil;
import org.galvirio.ccs.services.AgentCommandDictionaryService;
import org.galvirio.ccs.services.AgentLockService;

/**
 * This is a delegate for the status for a jAgent.
 */
class AgentStatus implements Serializable, Locker {

    private final String name;
    private AgentInfo info;
    private final LsstCommandBrowserPlugin plugin;
    private final AgentLockService lockService;
    /**
     * Built in the constructor, but it only receives events between init and shutdown.
     */
    private final AgentCommandDictionaryService.AgentCommandDictionaryListener dictionaryListener;
    /**
     * Package-private and also returned as-is by getDictionaries, so callers hold the same map
     * that the listener clears and refills.
     */
    final Map<String, Dictionary> dictionaries = new HashMap<>();
    private AgentLock lock;
    /**
     * Changed only by UPDATED events; setLevel does not write this field, so it stays 0 until such
     * an event arrives.
     */
    private int level;
    private boolean online;
    /**
     * True while a setLock or setLevel request is in flight.
     */
    private boolean adjusting;
    /**
     * Copy-on-write lets a listener be added or removed while a notification loop is iterating.
     */
    private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single event instance, with this object as its source, is reused for every notification.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    AgentStatus(String agent) {
        name = agent;
        plugin = Console.getConsole().getSingleton(LsstCommandBrowserPlugin.class);
        lockService = Console.getConsole().getAgentService(AgentLockService.class);
        dictionaryListener = (AgentCommandDictionaryService.AgentCommandDictionaryEvent e) -> {
            // Events for any other agent are dropped here.
            if (name.equals(e.getAgentInfo().getName())) {
                ThreadUtil.invokeLater(() -> {
                    switch (e.getEventType()) {
                        case ADDED:
                            online = true;
                            info = e.getAgentInfo();
                            // ADDED replaces the whole map rather than merging into it.
                            dictionaries.clear();
                            dictionaries.putAll(e.getDictionary());
                            break;
                        case REMOVED:
                            online = false;
                            dictionaries.clear();
                            break;
                        case UPDATED:
                            // UPDATED refreshes lock and level by querying the lock service, not
                            // from the event itself.
                            lock = lockService.getLockForAgent(name);
                            level = lockService.getLevelForAgent(name);
                            break;
                    }
                    // Listeners are notified after every matching event, including event types the
                    // switch does not handle.
                    listeners.forEach(listener -> listener.stateChanged(changeEvent));
                });
            }
        };
        // A status built from a name alone starts offline until an ADDED event arrives.
        online = false;
    }

    AgentStatus(AgentInfo agentInfo) {
        this(agentInfo.getName());
        info = agentInfo;
        // A status built from agent info is taken to be online at once.
        online = true;
    }

    void init() {
        Console.getConsole().getAgentService(AgentCommandDictionaryService.class).addAgentCommandDictionaryListener(dictionaryListener);
    }

    void shutdown() {
        Console.getConsole().getAgentService(AgentCommandDictionaryService.class).removeAgentCommandDictionaryListener(dictionaryListener);
    }

    public String getName() {
        return name;
    }

    AgentInfo getInfo() {
        return info;
    }

    AgentLock getLock() {
        return lock;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public int getMaxLevel() {
        // Asks the lock service on every call rather than caching the value.
        return lockService.getMaxLevel(name);
    }

    @Override
    public LockService.State getState() {
        // Example: a null lock gives UNLOCKED, a lock held by the console's own agent gives
        // ATTACHED, and a lock held by any other agent gives LOCKED.
        return lock == null ? LockService.State.UNLOCKED : isLockedByMe() ? LockService.State.ATTACHED : LockService.State.LOCKED;
    }

    public boolean isAdjusting() {
        return adjusting;
    }

    Map<String, Dictionary> getDictionaries() {
        return dictionaries;
    }

    boolean isOnline() {
        return online;
    }

    boolean isLockedByMe() {
        // Compares the lock's agent name with the name of the console's own agent.
        return lock != null && lock.getAgentName().equals(Console.getConsole().getAgentInfo().getName());
    }

    void setLock(boolean locked) {
        // Listeners see adjusting set to true before the background request starts.
        adjusting = true;
        notifyListeners();
        new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                if (locked) {
                    // The lock field is not changed here; any new lock only shows up through a
                    // later UPDATED event.
                    lockService.lockAgent(name);
                } else {
                    lockService.unlockAgent(name);
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException x) {
                    // An interruption is reported without an attached exception.
                    Console.getConsole().error("Unable to " + (locked ? "" : "un") + "lock the " + name + " subsystem.");
                } catch (ExecutionException x) {
                    try {
                        // Unwraps the cause so the underlying failure is reported; if the cause is
                        // not an Exception, the cast fails and the wrapper is reported instead.
                        Console.getConsole().error("Unable to " + (locked ? "" : "un") + "lock the " + name + " subsystem.", (Exception) x.getCause());
                    } catch (ClassCastException xx) {
                        Console.getConsole().error("Unable to " + (locked ? "" : "un") + "lock the " + name + " subsystem.", x);
                    }
                }
                // Cleared whether the request succeeded or failed, so the flag cannot stay stuck
                // on.
                adjusting = false;
                notifyListeners();
            }
        }.execute();
    }

    public void setLevel(int level) {
        adjusting = true;
        notifyListeners();
        new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                // The level field is not updated here.
                lockService.setLevelForAgent(name, level);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException x) {
                    Console.getConsole().error("Unable to set level " + level + " for " + name + " subsystem.");
                } catch (ExecutionException x) {
                    try {
                        Console.getConsole().error("Unable to set level " + level + " for " + name + " subsystem.", (Exception) x.getCause());
                    } catch (ClassCastException xx) {
                        Console.getConsole().error("Unable to set level " + level + " for " + name + " subsystem.", x);
                    }
                }
                adjusting = false;
                notifyListeners();
            }
        }.execute();
    }

    public boolean addListener(ChangeListener listener) {
        // Adding the same listener twice does nothing and returns false.
        return listeners.addIfAbsent(listener);
    }

    public boolean removeListener(ChangeListener listener) {
        return listeners.remove(listener);
    }

    public boolean removeAllListeners() {
        // Returns true only if at least one listener was registered before clearing.
        boolean out = !listeners.isEmpty();
        listeners.clear();
        return out;
    }

    private void notifyListeners() {
        listeners.forEach((listener) -> {
            listener.stateChanged(changeEvent);
        });
    }

    @Override
    public int hashCode() {
        // Hashes on the name alone, matching equals.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AgentStatus) {
            return name.equals(((AgentStatus) obj).name);
        } else {
            return false;
        }
    }
}

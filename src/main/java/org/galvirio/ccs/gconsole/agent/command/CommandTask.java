package org.galvirio.ccs.gconsole.agent.command;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * One command sent through a CommandSender. It ends once, with its outcome; callers may attach
 * properties to it.
 */
public class CommandTask {

    private final Map<String, Object> properties = new HashMap<>();
    private ScheduledFuture<?> timeout;
    private boolean done;

    public synchronized void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public synchronized Object getProperty(String key) {
        return properties.get(key);
    }

    /** Replaces the pending timeout. */
    synchronized void setTimeout(ScheduledFuture<?> timeout) {
        if (this.timeout != null) {
            this.timeout.cancel(false);
        }
        this.timeout = timeout;
    }

    /** Marks the task ended; false if it had ended already. */
    synchronized boolean end() {
        if (done) {
            return false;
        }
        done = true;
        if (timeout != null) {
            timeout.cancel(false);
        }
        return true;
    }
}

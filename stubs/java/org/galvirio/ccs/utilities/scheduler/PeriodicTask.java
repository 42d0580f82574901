/*
 * Stand-in for the agents' framework: a task run periodically on a Scheduler. A run that throws is
 * logged at the task's level and does not stop later runs.
 */
package org.galvirio.ccs.utilities.scheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PeriodicTask {

    private final Scheduler scheduler;
    private final Runnable task;
    private final boolean fixedRate;
    private final String name;
    private final Level level;
    private final long period;
    private final TimeUnit unit;
    private ScheduledFuture<?> future;

    public PeriodicTask(Scheduler scheduler, Runnable task, boolean fixedRate, String name, Level level,
            long period, TimeUnit unit) {
        this.scheduler = scheduler;
        this.task = task;
        this.fixedRate = fixedRate;
        this.name = name;
        this.level = level;
        this.period = period;
        this.unit = unit;
    }

    public synchronized void start(long initialDelay, TimeUnit delayUnit) {
        Runnable r = () -> {
            try {
                task.run();
            } catch (RuntimeException x) {
                Logger.getLogger(PeriodicTask.class.getName()).log(level, "Periodic task " + name + " failed", x);
            }
        };
        long delay = unit.convert(initialDelay, delayUnit);
        future = fixedRate ? scheduler.scheduleAtFixedRate(r, delay, period, unit)
                : scheduler.scheduleWithFixedDelay(r, delay, period, unit);
    }

    public synchronized void cancel(boolean mayInterruptIfRunning) {
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }
}

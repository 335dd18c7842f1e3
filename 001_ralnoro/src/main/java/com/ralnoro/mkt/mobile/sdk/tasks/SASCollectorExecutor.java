package com.ralnoro.mkt.mobile.sdk.tasks;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The SDK's background threads: tasks run, and scans repeat, on a small pool of daemon threads,
 * so that a task that sleeps does not hold up the others.
 */
public class SASCollectorExecutor extends ScheduledThreadPoolExecutor {

    private static final int THREADS = 4;

    public SASCollectorExecutor() {
        super(THREADS, runnable -> {
            Thread thread = new Thread(runnable, "SASCollector Task");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Runs the task; an urgent one, such as a spot request that a user waits for, runs at once on a
     * thread of its own instead of waiting behind the queued tasks.
     */
    public void execute(Runnable task, boolean urgent) {
        if (urgent) {
            Thread thread = new Thread(task, "SASCollector Urgent Task");
            thread.setDaemon(true);
            thread.start();
        } else {
            execute(task);
        }
    }
}

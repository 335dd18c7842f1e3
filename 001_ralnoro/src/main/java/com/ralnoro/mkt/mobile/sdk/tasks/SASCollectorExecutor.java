package com.ralnoro.mkt.mobile.sdk.tasks;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The SDK's background thread: tasks run, and scans repeat, one at a time on one daemon thread,
 * in the order queued, so that posts go out in order and each reads the session of the answer
 * before it.
 */
public class SASCollectorExecutor extends ScheduledThreadPoolExecutor {

    private static final int THREADS = 1;

    public SASCollectorExecutor() {
        super(THREADS, runnable -> {
            Thread thread = new Thread(runnable, "SASCollector Task");
            // Daemon, so this thread never keeps the process from exiting.
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Runs the task; an urgent one, such as a spot request that a user waits for, runs at once on a
     * thread of its own instead of waiting behind the queued tasks.
     */
    public void execute(Runnable task, boolean urgent) {
        // Urgent tasks skip the queue, so they may run at the same time as a queued task and are
        // not ordered with it.
        if (urgent) {
            Thread thread = new Thread(task, "SASCollector Urgent Task");
            thread.setDaemon(true);
            thread.start();
        } else {
            execute(task);
        }
    }
}

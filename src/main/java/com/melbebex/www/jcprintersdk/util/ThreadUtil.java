/*
 * Makes single-thread executors, so each pool's tasks run one after another in the order they were
 * submitted. Generated pool names come from one shared counter, and the threads are daemon
 * threads, so an idle pool does not keep the process alive.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors for the SDK's background work: each pool runs its tasks one at a time, in order.
 */
public class ThreadUtil {

    /**
     * The counter is shared across all callers. getAndIncrement gives each generated pool its own
     * number, "jcsdk-pool-1", then "-2", even when calls come from several threads.
     */
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

    private ThreadUtil() {
    }

    /**
     * A single-thread pool with a generated name.
     */
    public static ExecutorService getSingleThreadPool() {
        // Same executor as the named variant, returned through the narrower interface.
        return getSingleThreadPool("jcsdk-pool-" + POOL_NUMBER.getAndIncrement());
    }

    /**
     * A single-thread pool whose thread carries the given name, with an unbounded queue.
     */
    public static ThreadPoolExecutor getSingleThreadPool(final String name) {
        // Core and maximum size are both 1, and keep-alive is 0, so the single thread is never
        // retired while idle. The unbounded queue means execute never rejects a task until the
        // pool is shut down.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            // The counter is per pool. It only advances when the executor replaces its thread, for
            // example after a task throws, so the replacement thread gets the name "name-2".
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                int number = threadNumber.getAndIncrement();
                Thread thread = new Thread(runnable, number == 1 ? name : name + "-" + number);
                // Daemon threads do not block the JVM from exiting, so queued tasks may not run if
                // the process ends first.
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}

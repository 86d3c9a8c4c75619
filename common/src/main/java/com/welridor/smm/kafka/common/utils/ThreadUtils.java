/*
 * Creates fixed and scheduled thread pools whose threads are named from a format and made daemon
 * or not through Guava's ThreadFactoryBuilder. It also stops a group of executors in two phases:
 * every executor is asked to shut down first, then each one is awaited in turn and forced with
 * shutdownNow if it does not finish in time.
 */
package com.welridor.smm.kafka.common.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ThreadUtils.class);

    private ThreadUtils() {
    }

    public static ExecutorService createFixedPoolExecutorService(int nThreads, String nameFormat, boolean daemon) {
        // newFixedThreadPool rejects an nThreads of zero or less with IllegalArgumentException,
        // and queues tasks without bound once all threads are busy.
        return Executors.newFixedThreadPool(nThreads, threadFactory(nameFormat, daemon));
    }

    public static ScheduledExecutorService createScheduledExecutorService(int nThreads, String nameFormat, boolean daemon) {
        return Executors.newScheduledThreadPool(nThreads, threadFactory(nameFormat, daemon));
    }

    /**
     * Shuts the executors down and waits up to {@code timeout} seconds for each before interrupting its tasks.
     */
    public static void terminateExecutors(Collection<? extends ExecutorService> executors, long timeout) {
        // All executors get the shutdown request before any wait begins, so they wind down
        // together while the loop below waits on them one by one.
        executors.forEach(ExecutorService::shutdown);
        for (ExecutorService executor : executors) {
            try {
                // The waits run one after another, so executors that never finish can block the
                // caller for up to n times the timeout; three such executors with a timeout of 10
                // block for about 30 seconds.
                if (!executor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while terminating executor {}", executor);
                executor.shutdownNow();
                // Sets the interrupt flag again so callers can still see the interrupt; the loop
                // does not stop, so the remaining executors are still awaited with the flag set.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static ThreadFactory threadFactory(String nameFormat, boolean daemon) {
        // The name format is a String.format pattern that gets a per-factory counter starting at
        // 0; "poll-%d" names threads poll-0, poll-1 and so on.
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(daemon).build();
    }
}

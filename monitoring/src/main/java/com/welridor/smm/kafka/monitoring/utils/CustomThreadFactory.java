/*
 * Builds threads named with a fixed prefix, a dash and a counter that starts at 1 for each
 * factory, so the prefix "poller" gives poller-1, then poller-2, and so on.
 */
package com.welridor.smm.kafka.monitoring.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomThreadFactory implements ThreadFactory {

    /**
     * The atomic counter keeps names unique when several threads call newThread at once.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    private final boolean daemon;

    public CustomThreadFactory(String namePrefix, boolean daemon) {
        this.namePrefix = namePrefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}

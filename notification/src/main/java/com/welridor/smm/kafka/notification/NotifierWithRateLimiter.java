/*
 * Wraps another Notifier so its notify calls are paced by a Guava RateLimiter built from the
 * delegate's rate limiter config; id, config, init and close pass straight through. A notification
 * is sent at once only when nothing is queued and a permit is free. Otherwise it goes into
 * PendingNotifications, and a worker task submitted to the given executor drains the queue one
 * permit at a time. The lock field guards the future so that at most one draining loop runs, and
 * the worker clears the future under the same lock before it leaves the loop.
 */
package com.welridor.smm.kafka.notification;

import com.google.common.util.concurrent.RateLimiter;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfigTemplate;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierContext;
import com.welridor.smm.kafka.notification.api.RateLimiterConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifierWithRateLimiter implements Notifier {

    private static final Logger LOG = LoggerFactory.getLogger(NotifierWithRateLimiter.class);

    /**
     * Its rate in permits per second comes from RateLimiterConfig.toRateLimitPerSec(); notify
     * takes a permit without waiting, while the worker blocks until one is free.
     */
    private final RateLimiter rateLimiter;
    private final ExecutorService executorService;
    /**
     * Holds notifications waiting for a permit; it is shared between callers of notify and the
     * worker thread and guards itself with its own lock.
     */
    private final PendingNotifications pendingNotifications;
    private Notifier delegate;
    /**
     * Handle of the running drain task, or null once the worker has found an empty queue; it is
     * read and written only while holding lock.
     */
    private Future<?> future;
    private final Object lock = new Object();

    public NotifierWithRateLimiter(Notifier delegate, ExecutorService executorService) {
        // A delegate whose configuration has no rate limiter config fails here with
        // NullPointerException, so only rate-limited notifiers can be wrapped.
        RateLimiterConfig rateLimiterConfig = delegate.config().rateLimiterConfig();
        Objects.requireNonNull(rateLimiterConfig, "rateLimiterConfig can not be null");

        this.delegate = delegate;
        this.rateLimiter = RateLimiter.create(rateLimiterConfig.toRateLimitPerSec());
        this.executorService = executorService;
        this.pendingNotifications = new PendingNotifications();
    }

    @Override
    public Long id() {
        return delegate.id();
    }

    @Override
    public NotifierConfiguration config() {
        return delegate.config();
    }

    @Override
    public void init(NotifierContext<? extends NotifierConfigTemplate> notifierContext) {
        delegate.init(notifierContext);
    }

    @Override
    public void notify(AlertNotificationContext alertNotificationContext) {
        // Checking isEmpty first keeps the order: while anything is queued, a new notification
        // cannot overtake it even if a permit happens to be free.
        if (pendingNotifications.isEmpty() && rateLimiter.tryAcquire()) {
            LOG.debug("Notifying as rate limiter acquisition is available for notification [{}]", alertNotificationContext.id());
            delegate.notify(alertNotificationContext);
        } else {
            // Queued by alert policy id, so if policy 7 already has a pending notification this
            // one replaces it and only the newer one is sent.
            pendingNotifications.add(alertNotificationContext);

            LOG.debug("Added to pending notifications as rate limiter acquisition is not successful for notification [{}]", alertNotificationContext.id());
            // The add above happens before this check, so if the worker has just found the queue
            // empty and nulled future, this call sees null and schedules a fresh worker instead of
            // leaving the item unsent.
            synchronized (lock) {
                if (future == null || future.isDone() || future.isCancelled()) {
                    LOG.debug("scheduling task here as no running task available");
                    future = scheduleTask();
                }
            }
        }
    }

    private Future<?> scheduleTask() {
        return executorService.submit(() -> {
            // Each pass removes one entry and sends it after acquire() blocks for a permit; if
            // delegate.notify throws, the task ends with that exception, isDone() becomes true,
            // and the remaining entries wait until a later queued notify schedules a new task.
            while (true) {
                AlertNotificationContext entry = pendingNotifications.lastEntry();
                if (entry != null) {
                    rateLimiter.acquire();
                    delegate.notify(entry);
                } else {
                    synchronized (lock) {
                        // Rechecking under lock closes the gap after the unlocked lastEntry()
                        // call: an item added meanwhile is either seen here or its notify call
                        // finds future null afterwards.
                        if (pendingNotifications.isEmpty()) {
                            future = null;
                            break;
                        }
                    }
                }
            }
            LOG.debug("Task is completed as there are no pending notifications");
        });
    }

    @Override
    public void close() throws Exception {
        delegate.close();
    }

    private static class PendingNotifications {
        /**
         * LinkedHashMap keeps insertion order, and putting a new value for an existing key keeps
         * that key's original position.
         */
        private final Map<Long, AlertNotificationContext> alertsWithNotification;
        private final Object lock = new Object();

        PendingNotifications() {
            alertsWithNotification = new LinkedHashMap<>();
        }

        // keyed by alert policy id, so a newer notification replaces a pending one of the same policy
        void add(AlertNotificationContext alertNotificationContext) {
            synchronized (lock) {
                alertsWithNotification.put(alertNotificationContext.alertPolicyId(), alertNotificationContext);
            }
        }

        /**
         * Removes and returns the value whose key was inserted earliest, that is the head of the
         * map, or null when nothing is pending.
         */
        AlertNotificationContext lastEntry() {
            AlertNotificationContext result = null;
            synchronized (lock) {
                Iterator<AlertNotificationContext> iterator = alertsWithNotification.values().iterator();
                if (iterator.hasNext()) {
                    result = iterator.next();
                    iterator.remove();
                }
            }

            return result;
        }

        boolean isEmpty() {
            boolean empty;
            synchronized (lock) {
                empty = alertsWithNotification.isEmpty();
            }
            return empty;
        }

    }
}

/*
 * Checks that NotifierWithRateLimiter, limited to two notifications per second, hands the first
 * notification straight to the delegate and passes the other four on later through its executor.
 * The four later ones must arrive in order and spaced out. The mocked delegate records each alert
 * policy id and the time it was called, and the test waits until all five have arrived.
 */
package com.welridor.smm.kafka.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.RateLimiterConfig;
import com.welridor.smm.kafka.notification.api.Resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class NotifierWithRateLimiterTest {

    @Test
    void passesNotificationsOnAtTheConfiguredRate() throws Exception {
        NotifierConfiguration config = new NotifierConfiguration(1L, "http", "ops", null, Map.of(),
                new RateLimiterConfig(2, RateLimiterConfig.Duration.SECOND));
        Notifier delegate = mock(Notifier.class);
        when(delegate.config()).thenReturn(config);
        List<Long> policies = new CopyOnWriteArrayList<>();
        List<Long> times = new CopyOnWriteArrayList<>();
        // The answer may run on the executor's thread as well as the test thread, so both
        // recordings use copy-on-write lists.
        doAnswer(inv -> {
            policies.add(inv.<AlertNotificationContext>getArgument(0).alertPolicyId());
            return times.add(System.currentTimeMillis());
        }).when(delegate).notify(any());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Notifier notifier = new NotifierWithRateLimiter(delegate, executor);
        Resource topic = new Resource(ResourceType.TOPIC, "orders");
        for (long policy = 1; policy <= 5; policy++) {
            notifier.notify(new AlertNotificationContext("lag high", Map.of(), policy, "alert-" + policy,
                    List.of(1L), topic, List.of(topic), System.currentTimeMillis()));
        }
        // Straight after the five calls only policy 1 may have reached the delegate; the other
        // four must still be waiting.
        assertEquals(List.of(1L), policies);

        long deadline = System.currentTimeMillis() + 10_000;
        // Waits up to ten seconds for all five, checking every 50 ms.
        while (policies.size() < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        executor.shutdownNow();
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), policies);
        for (int i = 1; i < times.size(); i++) {
            // Two per second means one every 500 ms; each gap must be at least 400 ms, below that
            // figure.
            assertTrue(times.get(i) - times.get(i - 1) >= 400, "interval " + i + ": " + (times.get(i) - times.get(i - 1)));
        }
    }
}

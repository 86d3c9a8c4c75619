/*
 * Builds the real MetricsModule through Guice with the Kafka management services mocked, and
 * points it at a local HTTP server that serves the sample series from cm-series.json. The test
 * then checks ProducerMetricsService in three ways: listing producers by client state over six
 * hours, reading one producer's per-partition counts over one hour, and removing the topics a
 * predicate rejects. Metrics arrive in the background, so the first calls retry until the cache is
 * filled.
 */
package com.welridor.smm.kafka.services.clients;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.common.errors.MetricsNotCachedException;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.metric.MetricsModule;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.cm.CMMetricsFetcher;
import com.welridor.smm.stubs.cm.CmApiStandIn;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

/**
 * Producers as the metrics service reports them from the sample series of the CM API stand-in: "billing" sent to orders-0
 * 5 and 50 minutes ago, "legacy" to orders-1 5 hours ago; with a one hour producer timeout only "billing" is active.
 */
class ProducerMetricsServiceTest {

    @Test
    void producersFromTheMetrics() throws Exception {
        // The server is created with port 0, and the client config takes its port from cm.port().
        try (CmApiStandIn cm = new CmApiStandIn(0, new File("../stubs/conf/cm-series.json"))) {
            CmServerClientConfig cmConfig = new CmServerClientConfig(ImmutableMap.of("cm.metrics.service.name", "KAFKA-1",
                    "cm.metrics.protocol", "http", "cm.metrics.host", "localhost", "cm.metrics.port", cm.port()));
            // 3_600_000 ms is the one-hour producer timeout that separates active producers from
            // inactive ones.
            KafkaMetricsConfig config = new KafkaMetricsConfig(CMMetricsFetcher.class.getName(), 60_000L, 0L, 3_600_000L, 0L, 1,
                    Collections.emptyMap());
            MetricsService metricsService = Guice.createInjector(new MetricsModule(), binder -> {
                binder.bind(KafkaMetricsConfig.class).toInstance(config);
                binder.bind(CmServerClientConfig.class).toInstance(cmConfig);
                binder.bind(BrokerManagementService.class).toInstance(mock(BrokerManagementService.class));
                binder.bind(TopicManagementService.class).toInstance(mock(TopicManagementService.class));
                binder.bind(ConsumerGroupManagementService.class).toInstance(mock(ConsumerGroupManagementService.class));
            }).getInstance(MetricsService.class);
            ProducerMetricsService producers = new ProducerMetricsService(metricsService, config);
            TimeSpan sixHours = new TimeSpan(TimeSpan.TimePeriod.LAST_SIX_HOURS);

            // The first read may throw MetricsNotCachedException until the background fetch has
            // run, so it goes through whenCached; the next two reads reuse the filled cache.
            assertEquals(Set.of("billing", "legacy"), ids(whenCached(() -> producers.getAllProducerMetrics(ClientState.all, sixHours))));
            // billing last sent 5 minutes ago, within the hour, so it is active; legacy sent 5
            // hours ago, so it is inactive. The six-hour span covers both.
            assertEquals(Set.of("billing"), ids(producers.getAllProducerMetrics(ClientState.active, sixHours)));
            assertEquals(Set.of("legacy"), ids(producers.getAllProducerMetrics(ClientState.inactive, sixHours)));

            ProducerMetrics billing = whenCached(() -> producers.getProducerMetrics("billing", new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_HOUR)));
            // The two values are the counts on orders partition 0 within the last hour.
            assertEquals(List.of(4L, 6L), List.copyOf(billing.outMessagesCount().get("orders").get(0).values()));
            assertEquals(true, billing.active());
            // The predicate returns false for "orders", billing's only topic, so filtering leaves
            // the count map empty.
            producers.filterUnauthorisedTopics(billing, topic -> !topic.equals("orders"));
            assertEquals(Map.of(), billing.outMessagesCount());
            // Stops the service's background work before the try block closes the server.
            metricsService.close();
        }
    }

    /**
     * Retries only on MetricsNotCachedException: attempts run from i = 0 to 100, which is 101
     * calls with a 100 ms sleep after each of the first 100 failures, about 10 seconds in all, and
     * then the last exception is rethrown. Any other exception passes straight through.
     */
    private static <T> T whenCached(Callable<T> call) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return call.call();
            } catch (MetricsNotCachedException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static Set<String> ids(Collection<ProducerMetrics> producers) {
        return producers.stream().map(ProducerMetrics::clientId).collect(Collectors.toSet());
    }
}

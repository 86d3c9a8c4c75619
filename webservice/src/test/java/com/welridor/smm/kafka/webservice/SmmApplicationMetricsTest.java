package com.welridor.smm.kafka.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.google.inject.Injector;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.common.errors.MetricsNotCachedException;
import com.welridor.smm.kafka.services.lineage.LineageService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.NewTopic;
import com.welridor.smm.kafka.services.management.dtos.NewTopics;
import com.welridor.smm.kafka.services.metric.AggregatedMetricsService;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.dtos.AggrTopicMetrics;
import com.welridor.smm.kafka.services.security.SMMPrincipal;
import com.welridor.smm.kafka.services.security.auth.SMMSecurityContext;
import com.welridor.smm.stubs.cm.CmApiStandIn;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The program as conf/smm.yaml configures it, against a broker and the CM API stand-in: the metrics service starts
 * with it, and the aggregated view of a topic carries the stand-in's series.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class SmmApplicationMetricsTest {
    /**
     * Started before APP, whose bootstrap-servers override reads it.
     */
    static final EmbeddedKafkaCluster CLUSTER = new EmbeddedKafkaCluster(1);
    static final CmApiStandIn CM;

    static {
        try {
            CLUSTER.start();
            CM = new CmApiStandIn(0, new File("../services/src/test/resources/cm/stand-in-series.json"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * In these keys, a backslash before a dot keeps the dot as part of a property name instead of
     * a path separator. The 500 ms consumer-group refresh lets the lag appear within the test's
     * 10-second polling.
     */
    static final DropwizardAppExtension<SmmConfiguration> APP = new DropwizardAppExtension<>(SmmApplication.class,
            "conf/smm.yaml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("kafkaBootstrapServers", CLUSTER::bootstrapServers),
            ConfigOverride.config("latencyMetricsConfig.enable\\.latency\\.metrics\\.processing", "false"),
            ConfigOverride.config("kafkaMetricsConfig.consumerGroupRefreshIntervalMs", "500"),
            ConfigOverride.config("cmServerClientConfig.properties.cm\\.metrics\\.port", () -> String.valueOf(CM.port())));

    @AfterAll
    static void stopHosts() throws IOException {
        CM.close();
        CLUSTER.stop();
    }

    @Test
    void aggregatedTopicViewCarriesTheStandInSeries() throws Exception {
        // Services come from the application's injector, so the calls run without an HTTP request.
        // They take a security context built here for the user admin.
        Injector injector = ((SmmApplication) APP.getApplication()).injector;
        // One partition with replication factor 1, which the single broker can hold. The partition
        // count is checked below.
        injector.getInstance(TopicManagementService.class)
                .createTopics(new NewTopics(List.of(new NewTopic("orders", 1, (short) 1, Map.of()))));
        AggregatedMetricsService aggregated = injector.getInstance(AggregatedMetricsService.class);

        // MetricsNotCachedException means the cache is not filled yet. The loop retries up to 100
        // times, 100 ms apart, which is about 10 seconds. If the loop runs out, orders stays null
        // and the assertions below fail.
        AggrTopicMetrics orders = null;
        for (int i = 0; i < 100 && orders == null; i++) {
            try {
                orders = aggregated.getTopicMetrics("orders", "all", new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_HOUR),
                        new SMMSecurityContext(new SMMPrincipal("admin"), "http", "BASIC"));
            } catch (MetricsNotCachedException e) {
                Thread.sleep(100);
            }
        }
        // the latest bytes-in sample of the hour in the stand-in's data
        assertEquals(250L, orders.getBytesIn());
        assertEquals(0L, orders.getMessagesIn());
        assertEquals(1, orders.getPartitionMetrics().size());
    }

    @Test
    void consumerGroupLagIsEmittedToTheMetricsStore() throws Exception {
        // assign and subscribe are not needed for commitSync with an explicit offset map, and the
        // commit alone creates the "billing" group with offset 0.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", CLUSTER.bootstrapServers(),
                "group.id", "billing"), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            consumer.commitSync(Map.of(new TopicPartition("__smm_alert_notifications", 0), new OffsetAndMetadata(0L)));
        }
        // Lag is read from the metrics service over the last 10 minutes (600,000 ms) for billing
        // alone.
        MetricsService metrics = ((SmmApplication) APP.getApplication()).injector.getInstance(MetricsService.class);
        Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> lag = Map.of();
        // The loop sleeps before each read to give the 500 ms group refresh time to run, and stops
        // at the first non-empty result. The last sample in it is expected to be 0 lag.
        for (int i = 0; i < 100 && lag.isEmpty(); i++) {
            Thread.sleep(100);
            lag = metrics.getCumulativeLag(new TimeSpan(System.currentTimeMillis() - 600_000L, System.currentTimeMillis()), List.of("billing"));
        }
        // read back from the metrics store under the name the fetcher asks for
        assertEquals(0L, lag.values().iterator().next().lastEntry().getValue());
    }

    @Test
    void lineageIsNotConfiguredWithoutTheMetricsApi() {
        // Under this configuration, lineage lookup fails with InvalidConfigException. A mocked
        // SecurityContext is enough because the call is expected to fail on configuration.
        LineageService lineage = ((SmmApplication) APP.getApplication()).injector.getInstance(LineageService.class);
        assertThrows(InvalidConfigException.class,
                () -> lineage.getLineageForTopicPartition("__smm_alert_notifications", 0, mock(SecurityContext.class)));
    }
}

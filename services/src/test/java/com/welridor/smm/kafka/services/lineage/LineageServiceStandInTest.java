package com.welridor.smm.kafka.services.lineage;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsApiClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.common.entities.KafkaConsumerGroup;
import com.welridor.smm.kafka.common.entities.KafkaProducer;
import com.welridor.smm.kafka.common.entities.KafkaTopic;
import com.welridor.smm.kafka.common.entities.LineageForTopic;
import com.welridor.smm.kafka.common.entities.TopicPartitionLineage;
import com.welridor.smm.kafka.services.common.errors.InvalidKafkaMetricsApiResponse;
import com.welridor.smm.kafka.services.common.errors.MetricsNotCachedException;
import com.welridor.smm.kafka.services.extension.KafkaAdminServiceTest;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.NewTopic;
import com.welridor.smm.kafka.services.management.dtos.NewTopics;
import com.welridor.smm.kafka.services.management.helper.AdminClientHelper;
import com.welridor.smm.kafka.services.metric.MetricsModule;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.cm.CMMetricsFetcher;
import com.welridor.smm.kafka.services.security.AuthorizationException;
import com.welridor.smm.kafka.services.security.ResourceType;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;
import com.welridor.smm.stubs.cm.CmApiStandIn;
import com.welridor.smm.stubs.metricsapi.KafkaMetricsApiStandIn;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.TestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

/**
 * Lineage of topic "orders" on a real broker: the metrics API stand-in says "billing" wrote to partition 0 and "legacy"
 * to partition 1, the CM API stand-in has their produce counts, and groups "shipping" (both partitions) and "audit"
 * (partition 1) committed offsets there. The authorizer denies describing "audit". The one broker (id 0) leads both partitions.
 */
@KafkaAdminServiceTest(numBrokerNodes = 1)
class LineageServiceStandInTest {

    @TestTemplate
    void producersAndGroupsOfTopicsPartitionsProducersAndGroups(TopicManagementService topics, BrokerManagementService brokers,
                                                                AdminClient adminClient) throws Exception {
        // "orders" gets two partitions with replication factor 1, matching the single broker, and
        // no topic configs.
        topics.createTopics(new NewTopics(List.of(new NewTopic("orders", 2, (short) 1, null))));
        // Committing offsets creates the groups without any running consumer. all().get() blocks
        // until the broker accepts the commit, so the groups exist before lineage is asked.
        adminClient.alterConsumerGroupOffsets("shipping", Map.of(new TopicPartition("orders", 0), new OffsetAndMetadata(0),
                new TopicPartition("orders", 1), new OffsetAndMetadata(0))).all().get();
        // "audit" commits on partition 1 only, so it can appear only in that partition's groups.
        adminClient.alterConsumerGroupOffsets("audit", Map.of(new TopicPartition("orders", 1), new OffsetAndMetadata(0))).all().get();
        try (CmApiStandIn cm = new CmApiStandIn(0, new File("../stubs/conf/cm-series.json"));
             KafkaMetricsApiStandIn metricsApi = new KafkaMetricsApiStandIn(0, resource("/lineage/produced.json"))) {
            KafkaMetricsConfig metricsConfig = new KafkaMetricsConfig(CMMetricsFetcher.class.getName(), 60_000L, 0L, 3_600_000L, 0L, 1,
                    Collections.emptyMap());
            // Only a GROUP resource named "audit" is refused; every other type and name is
            // allowed, whatever the context and permission.
            SMMAuthorizer authorizer = (context, type, name, permission) -> !(type == ResourceType.GROUP && name.equals("audit"));
            // The lambda module binds ready instances next to MetricsModule, so the lineage code
            // reaches the same cluster, caches and authorizer as the test.
            Injector injector = Guice.createInjector(new MetricsModule(), binder -> {
                binder.bind(KafkaMetricsConfig.class).toInstance(metricsConfig);
                binder.bind(CmServerClientConfig.class).toInstance(new CmServerClientConfig(ImmutableMap.of(
                        "cm.metrics.service.name", "KAFKA-1", "cm.metrics.protocol", "http", "cm.metrics.host", "localhost",
                        "cm.metrics.port", cm.port())));
                binder.bind(KafkaMetricsApiClientConfig.class).toInstance(new KafkaMetricsApiClientConfig(Map.of("port", metricsApi.port())));
                binder.bind(TopicManagementService.class).toInstance(topics);
                binder.bind(BrokerManagementService.class).toInstance(brokers);
                binder.bind(AdminClient.class).toInstance(adminClient);
                // The helper comes from the topic cache, so it is the same helper the extension
                // built for the caches.
                binder.bind(AdminClientHelper.class).toInstance(topics.cache().adminClientHelper());
                binder.bind(SMMAuthorizer.class).toInstance(authorizer);
            });
            LineageService lineage = injector.getInstance(LineageService.class);
            // A bare mock context; the authorizer above never reads it.
            SecurityContext user = mock(SecurityContext.class);
            TimeSpan sixHours = new TimeSpan(TimeSpan.TimePeriod.LAST_SIX_HOURS);

            TopicPartitionLineage partition0 = lineage.getLineageForTopicPartition("orders", 0, user);
            assertEquals(Set.of(new KafkaProducer("billing")), Set.copyOf(partition0.getProducers()));
            assertEquals(Set.of(new KafkaConsumerGroup("shipping")), Set.copyOf(partition0.getConsumerGroups()));
            // The topic has only partitions 0 and 1, so partition 5 fails with an
            // IllegalArgumentException whose message includes the topic's toString.
            assertEquals("The requested partition: 5 in topic: KafkaTopic(name=orders) is not present!", assertThrows(
                    IllegalArgumentException.class, () -> lineage.getLineageForTopicPartition("orders", 5, user)).getMessage());

            // Partition 1 lists only "shipping" although "audit" committed there, and "audit" is
            // the group the authorizer refuses. Sets make the check ignore order.
            assertEquals(Set.of(new TopicPartitionLineage(0, Set.of(new KafkaProducer("billing")), Set.of(new KafkaConsumerGroup("shipping"))),
                            new TopicPartitionLineage(1, Set.of(new KafkaProducer("legacy")), Set.of(new KafkaConsumerGroup("shipping")))),
                    Set.copyOf(lineage.getLineageForTopic("orders", user)));

            // Producer lineage comes from cached metrics that fill in the background, hence
            // whenCached. The expected entry carries partition 0, group "shipping" and null for
            // producers.
            assertEquals(Set.of(new LineageForTopic("orders", Set.of(0), Set.of("shipping"), null)),
                    Set.copyOf(whenCached(() -> lineage.getLineageForProducer("billing", sixHours, user).getLineagesForTopics())));
            // Group lineage is read without retry because the previous call already waited for the
            // cache. The expected entry has null groups and both producers.
            assertEquals(Set.of(new LineageForTopic("orders", Set.of(0), null, Set.of("billing", "legacy"))),
                    Set.copyOf(lineage.getLineageForConsumerGroup("shipping", sixHours, user).getLineagesForTopics()));
            // Asking for the refused group fails as a whole instead of returning an empty lineage.
            assertThrows(AuthorizationException.class, () -> lineage.getLineageForConsumerGroup("audit", sixHours, user));

            injector.getInstance(ProducerLineageService.class).close();
            injector.getInstance(KafkaMetricsApiClient.class).close();
            injector.getInstance(MetricsService.class).close();
        }
    }

    @TestTemplate
    void aReplyOfAnotherServerIsAnInvalidResponse(TopicManagementService topics) throws Exception {
        // "payments" exists on the broker, so the failure below comes from the metrics API reply
        // and not from a missing topic.
        topics.createTopics(new NewTopics(List.of(new NewTopic("payments", 1, (short) 1, null))));
        // the CM API stand-in has no lineage path: it answers 404
        try (CmApiStandIn cm = new CmApiStandIn(0, new File("../stubs/conf/cm-series.json"));
             KafkaMetricsApiClient client = new KafkaMetricsApiClient(new KafkaMetricsApiClientConfig(Map.of("port", cm.port())));
             ProducerLineageService lineage = new ProducerLineageService(topics, client, null)) {
            // The null third argument to ProducerLineageService is enough for this path.
            // Try-with-resources then closes lineage, client and CmApiStandIn in that order.
            assertThrows(InvalidKafkaMetricsApiResponse.class, () -> lineage.connectedProducers(new KafkaTopic("payments")));
        }
    }

    /**
     * The name is resolved on the classpath relative to this class, and a leading '/' makes it
     * absolute. A missing resource makes getResource return null, and toURI then throws.
     */
    private File resource(String name) throws Exception {
        return new File(getClass().getResource(name).toURI());
    }

    // the metrics cache marks a period fetched before its index (of producer sums) is refreshed: wait for both
    private static <T extends Collection<?>> T whenCached(Callable<T> call) throws Exception {
        // i runs from 0 to 100, so there are at most 101 calls with 100 ms pauses, about ten
        // seconds in all. A non-empty result returns at once. On the last try an empty result is
        // returned and a cache miss is rethrown, so the caller's assertion reports what it got.
        for (int i = 0; ; i++) {
            try {
                T result = call.call();
                if (!result.isEmpty() || i == 100) {
                    return result;
                }
            } catch (MetricsNotCachedException e) {
                if (i == 100) {
                    throw e;
                }
            }
            // The pause follows only an empty result or a cache miss.
            Thread.sleep(100);
        }
    }
}

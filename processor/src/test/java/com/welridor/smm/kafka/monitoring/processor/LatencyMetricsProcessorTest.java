/*
 * Integration test of LatencyMetricsProcessor on a one-broker test cluster. It writes producer and
 * consumer metric records straight to the two metrics topics. It then polls the processor's query
 * store until the 30-second and 15-minute aggregates appear. Producer counts are summed per topic,
 * partition and time bucket. Consumer records of one group are merged into a total count, the
 * smallest minimum, the largest maximum and the summed latency. The record without a topic and the
 * record without a group must add nothing.
 */
package com.welridor.smm.kafka.monitoring.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welridor.smm.kafka.monitoring.entities.MonitoringConsumerMetrics;
import com.welridor.smm.kafka.monitoring.entities.MonitoringConsumerMetrics.LatencyRecord;
import com.welridor.smm.kafka.monitoring.entities.MonitoringProducerMetrics;
import com.welridor.smm.kafka.monitoring.processor.config.LatencyMetricsConfig;
import com.welridor.smm.kafka.monitoring.processor.entities.ConsumerMetric;
import com.welridor.smm.kafka.monitoring.processor.entities.ProducerMetric;
import com.welridor.smm.kafka.monitoring.processor.store.LatencyMetricQueryStore;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringConsumerMetricsSerde;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringProducerMetricsSerde;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LatencyMetricsProcessorTest {

    /**
     * JUnit supplies a fresh temporary directory, which becomes the processor's state directory.
     */
    @TempDir
    Path stateDir;

    @Test
    void aggregatesProducerCountsAndConsumerLatenciesPerTopicPartitionAndGroup() throws Exception {
        try (KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(
                new TestKitNodes.Builder().setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0").build()) {
            cluster.format();
            cluster.startup();
            cluster.waitForReadyBrokers();
            Properties clientProps = cluster.clientProperties();
            String bootstrap = clientProps.getProperty("bootstrap.servers");

            // The defaults are used for both store TTLs and for the cleanup frequency; only the
            // state directory and the bootstrap servers are specific to this test.
            LatencyMetricsConfig config = new LatencyMetricsConfig(LatencyMetricsConfig.DEFAULT_15M_STORE_TTL_AGE_IN_SECS,
                    LatencyMetricsConfig.DEFAULT_30S_STORE_TTL_AGE_IN_SECS, LatencyMetricsConfig.DEFAULT_CLEANUP_FREQUENCY_MS,
                    stateDir.toString(), new Properties());
            config.setKafkaBootstrapServers(bootstrap);
            AdminClient adminClient = AdminClient.create(clientProps);
            // The processor is initialized before any metric is sent, and the store is read later
            // from the same class.
            LatencyMetricsProcessor.initialize(config, adminClient);

            // t is the current epoch second rounded down to a multiple of 900, so it starts both a
            // 15-minute and a 30-second bucket; for example, 1000000 becomes 999900.
            long t = System.currentTimeMillis() / 1000 / 900 * 900;
            try (KafkaProducer<String, MonitoringProducerMetrics> producer = new KafkaProducer<>(clientProps,
                    new StringSerializer(), new MonitoringProducerMetricsSerde().serializer())) {
                // metrics without a topic: the serde fails on the null topic and a null value is sent
                producer.send(new ProducerRecord<>("__smm_producer_metrics", "orders",
                        new MonitoringProducerMetrics(null, 0, Map.of(t, new AtomicInteger(1)))));
                producer.send(new ProducerRecord<>("__smm_producer_metrics", "orders",
                        new MonitoringProducerMetrics("orders", 0, Map.of(t, new AtomicInteger(3)))));
                producer.send(new ProducerRecord<>("__smm_producer_metrics", "orders",
                        new MonitoringProducerMetrics("orders", 0, Map.of(t, new AtomicInteger(4), t + 30, new AtomicInteger(2)))));
            }
            try (KafkaProducer<String, MonitoringConsumerMetrics> producer = new KafkaProducer<>(clientProps,
                    new StringSerializer(), new MonitoringConsumerMetricsSerde().serializer())) {
                // a consumer without group.id: the serde fails on the null groupId and a null value is sent
                producer.send(new ProducerRecord<>("__smm_consumer_metrics", "orders", new MonitoringConsumerMetrics(
                        "orders", 0, null, "c0", Map.of(t, new LatencyRecord(1, 1, 1, 1)))));
                producer.send(new ProducerRecord<>("__smm_consumer_metrics", "orders", new MonitoringConsumerMetrics(
                        "orders", 0, "billing", "c1", Map.of(t, new LatencyRecord(2, 50, 10, 60)))));
                producer.send(new ProducerRecord<>("__smm_consumer_metrics", "orders", new MonitoringConsumerMetrics(
                        "orders", 0, "billing", "c2", Map.of(t, new LatencyRecord(1, 100, 5, 5)))));
            }

            LatencyMetricQueryStore store = LatencyMetricsProcessor.getLatencyMetricsStore();
            long deadline = System.currentTimeMillis() + 60_000;
            Map<Long, ProducerMetric> produced30s;
            Map<Long, ConsumerMetric> consumed30s;
            // Polls every 500 ms, for up to a minute, until both producer buckets and the merged
            // consumer count of 3 are in the store.
            do {
                Thread.sleep(500);
                // The range t to t+60 covers the 30-second buckets t and t+30, while the consumer
                // range covers only bucket t.
                produced30s = store.getProducerMetrics("orders", 0, 30, t, t + 60);
                consumed30s = store.getConsumerMetrics("orders", 0, "billing", 30, t, t + 30);
            } while ((produced30s.size() < 2 || produced30s.get(t).count() < 7 || consumed30s.isEmpty()
                    || consumed30s.get(t).count() < 3) && System.currentTimeMillis() < deadline);

            // Bucket t sums 3 and 4 to 7, and bucket t+30 holds the 2; the 1 from the record
            // without a topic is absent.
            assertEquals(Map.of(t, new ProducerMetric(t, 7), t + 30, new ProducerMetric(t + 30, 2)), produced30s);
            // At 900 seconds both 30-second buckets fall into one window, so the total is 7 + 2 =
            // 9.
            assertEquals(Map.of(t, new ProducerMetric(t, 9)), store.getProducerMetrics("orders", 0, 900, t, t + 900));
            ConsumerMetric consumed = consumed30s.get(t);
            // The two billing records merge into count 3 (2 + 1), minimum 5, maximum 100 and total
            // 65 (60 + 5); c0's record has no group and is not counted.
            assertEquals(3, consumed.count());
            assertEquals(5, consumed.minLatency());
            assertEquals(100, consumed.maxLatency());
            assertEquals(65, consumed.totalLatencySum());
            assertEquals(1, store.getConsumerMetrics("orders", 0, "billing", 900, t, t + 900).size());
            // Metrics are kept per group, so a group that sent nothing gives an empty map.
            assertEquals(Map.of(), store.getConsumerMetrics("orders", 0, "other-group", 30, t, t + 30));
        }
    }
}

/*
 * End-to-end check, on a one-broker test cluster, that the producer and consumer monitoring
 * interceptors set through interceptor.classes publish metrics to the two metrics topics. Five
 * records go to orders through a producer with the producer interceptor. A consumer in group
 * billing, with the consumer interceptor, then reads them back. Both client blocks end before
 * readOne takes one record from each metrics topic. The test then checks the topic, partition and
 * ids in those records, and that their counts add up to the five records.
 */
package com.welridor.smm.kafka.monitoring.interceptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welridor.smm.kafka.monitoring.entities.MonitoringConsumerMetrics;
import com.welridor.smm.kafka.monitoring.entities.MonitoringProducerMetrics;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringConsumerMetricsSerde;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringProducerMetricsSerde;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

class MonitoringInterceptorsTest {

    @Test
    void interceptorsPublishTheirMetricsToTheMetricsTopics() throws Exception {
        // A replication factor of 1 lets the offsets topic be created on the single broker, and a
        // zero initial rebalance delay lets the billing group get its partitions without waiting.
        try (KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(
                new TestKitNodes.Builder().setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0").build()) {
            // The cluster is formatted, started and waited on in this order before any client
            // takes its bootstrap address.
            cluster.format();
            cluster.startup();
            cluster.waitForReadyBrokers();
            String bootstrap = cluster.clientProperties().getProperty("bootstrap.servers");

            Properties producerProps = new Properties();
            producerProps.put("bootstrap.servers", bootstrap);
            producerProps.put("interceptor.classes", MonitoringProducerInterceptor.class.getName());
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps, new StringSerializer(), new StringSerializer())) {
                for (int i = 0; i < 5; i++) {
                    // get() blocks on each send, so all five records are acknowledged before the
                    // producer is closed.
                    producer.send(new ProducerRecord<>("orders", "k" + i, "v" + i)).get();
                }
            }

            Properties consumerProps = new Properties();
            consumerProps.put("bootstrap.servers", bootstrap);
            consumerProps.put("group.id", "billing");
            consumerProps.put("client.id", "billing-1");
            consumerProps.put("auto.offset.reset", "earliest");
            consumerProps.put("interceptor.classes", MonitoringConsumerInterceptor.class.getName());
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProps, new StringDeserializer(), new StringDeserializer())) {
                consumer.subscribe(List.of("orders"));
                int consumed = 0;
                long deadline = System.currentTimeMillis() + 30_000;
                // Polls in 500 ms steps until five records arrive or 30 seconds pass; the
                // assertion below fails if fewer came in.
                while (consumed < 5 && System.currentTimeMillis() < deadline) {
                    consumed += consumer.poll(Duration.ofMillis(500)).count();
                }
                assertEquals(5, consumed);
            }

            MonitoringProducerMetrics producerMetrics = readOne(bootstrap, "__smm_producer_metrics", new MonitoringProducerMetricsSerde().deserializer());
            assertEquals("orders", producerMetrics.getTopic());
            // Every record of orders is expected on partition 0.
            assertEquals(0, producerMetrics.getPartition());
            // Counts are kept per epoch second, so the five sends may fall into several buckets;
            // only the sum over all buckets has to be 5.
            assertEquals(5, producerMetrics.getCountsByEpochSecond().values().stream().mapToInt(c -> c.get()).sum());

            MonitoringConsumerMetrics consumerMetrics = readOne(bootstrap, "__smm_consumer_metrics", new MonitoringConsumerMetricsSerde().deserializer());
            assertEquals("orders", consumerMetrics.getTopic());
            assertEquals("billing", consumerMetrics.getGroupId());
            assertEquals("billing-1", consumerMetrics.getClientId());
            Map<Long, MonitoringConsumerMetrics.LatencyRecord> latencies = consumerMetrics.getAllLatencyCountsByEpochSecond();
            assertEquals(5, latencies.values().stream().mapToInt(MonitoringConsumerMetrics.LatencyRecord::getCount).sum());
            // Each bucket must be consistent: a non-negative minimum no larger than the maximum,
            // and a total no larger than count times maximum; for example, 2 records with a
            // maximum of 60 allow a total of up to 120.
            latencies.values().forEach(r -> assertTrue(0 <= r.getMinLatency() && r.getMinLatency() <= r.getMaxLatency()
                    && r.getTotalLatencySum() <= r.getCount() * r.getMaxLatency()));
        }
    }

    /**
     * Uses a separate group per topic, starting from the earliest offset, and stops polling as
     * soon as any poll returns records; exactly one value must have arrived by then.
     */
    private static <T> T readOne(String bootstrap, String topic, Deserializer<T> deserializer) {
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrap);
        props.put("group.id", "reader-" + topic);
        props.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, T> consumer = new KafkaConsumer<>(props, new StringDeserializer(), deserializer)) {
            consumer.subscribe(List.of(topic));
            List<T> values = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 30_000;
            while (values.isEmpty() && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, T> record : consumer.poll(Duration.ofMillis(500))) {
                    values.add(record.value());
                }
            }
            assertEquals(1, values.size());
            return values.get(0);
        }
    }
}

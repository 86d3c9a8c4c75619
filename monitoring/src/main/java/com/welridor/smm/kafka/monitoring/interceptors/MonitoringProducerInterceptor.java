/*
 * Counts acknowledged sends per topic partition and time bucket, and leaves the records themselves
 * untouched. Each successful acknowledgement that carries a timestamp increments a counter in a
 * MonitoringProducerMetrics buffer keyed "topic:partition". That buffer map is guarded by a lock
 * shared with the publisher. A static scheduler swaps the buffer map every 30 seconds and sends
 * one metrics record per partition, keyed by the source topic, through a producer that configure
 * builds. close stops the schedule, sends what is left and closes that producer.
 */
package com.welridor.smm.kafka.monitoring.interceptors;

import com.welridor.smm.kafka.monitoring.entities.MonitoringProducerMetrics;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringProducerMetricsSerde;
import com.welridor.smm.kafka.monitoring.utils.Constants;
import com.welridor.smm.kafka.monitoring.utils.CustomThreadFactory;
import com.welridor.smm.kafka.monitoring.utils.TopicUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka interceptor implementation for producer to count the acknowledged records per topic per partition
 * in 30 second time buckets and to push the locally aggregated data in Kafka directly.
 */
public class MonitoringProducerInterceptor<K, V> implements ProducerInterceptor<K, V> {
    /**
     * Static, so a single scheduler thread runs the pushes for every producer interceptor instance
     * in the JVM.
     */
    private static ScheduledExecutorService service =
        Executors.newSingleThreadScheduledExecutor(new CustomThreadFactory("smm-producer-metrics-publisher", true));
    public static final String DEFAULT_PRODUCER_METRICS_TOPIC = "__smm_producer_metrics";
    public static final String PROPERTY_PRODUCER_METRICS_TOPIC = "smm.producer.metrics.topic";
    private static final Logger LOG = LoggerFactory.getLogger(MonitoringProducerInterceptor.class);
    private static final int CLOSE_TIME_OUT = 3;

    KafkaProducer<String, MonitoringProducerMetrics> metricsProducer = null;
    Map<String, MonitoringProducerMetrics> metricsBufferByTopicPartition = new HashMap<>();
    private final ReentrantLock metricsLock = new ReentrantLock();
    private ScheduledFuture metricsFuture;
    /**
     * Volatile because onAcknowledgement may run on a different thread than the one calling close.
     */
    private volatile boolean closed = false;
    private String smmProducerMetricsTopic = null;

    public MonitoringProducerInterceptor() {
        // Read once at construction; later changes to the system property affect only new
        // instances.
        smmProducerMetricsTopic = System.getProperty(PROPERTY_PRODUCER_METRICS_TOPIC, DEFAULT_PRODUCER_METRICS_TOPIC);
        // Exceptions are caught because a ScheduledExecutorService stops rerunning a periodic task
        // once it throws.
        metricsFuture = service.scheduleAtFixedRate(() -> {
            try {
                pushMetricsToKafka();
            } catch (Exception ex) {
                LOG.error("Unexpected error while pushing producer metrics to Kafka.", ex);
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    @Override
    public ProducerRecord<K, V> onSend(ProducerRecord<K, V> producerRecord) {
        // bypass any changes on the producer record
        return producerRecord;
    }

    @Override
    public void onAcknowledgement(RecordMetadata recordMetadata, Exception e) {
        // skip failed sends and do no work once this interceptor is closed
        if (e != null || closed) {
            return;
        }

        if (!recordMetadata.hasTimestamp()) {
            // don't track the record if it doesn't have its timestamp set.
            LOG.error("Record does not have a timestamp.");
            return;
        }
        String topic = recordMetadata.topic();
        int partition = recordMetadata.partition();

        metricsLock.lock();
        try {
            if (recordMetadata.hasTimestamp()) {
                MonitoringProducerMetrics metric = metricsBufferByTopicPartition.computeIfAbsent(topic + ":" + partition, k -> new MonitoringProducerMetrics(topic, partition));
                // The bucket comes from the acknowledged timestamp, which is the broker's log
                // append time when the topic uses that. Integer division truncates first, so if
                // TIME_BUCKET_MS were 30000 and TIME_BUCKET_SECS 30, a timestamp of 95000 would
                // land in bucket 90.
                long timeBucket = recordMetadata.timestamp() / Constants.TIME_BUCKET_MS * Constants.TIME_BUCKET_SECS;
                metric.updateCount(timeBucket);
            }
        } finally {
            metricsLock.unlock();
        }
    }

    @Override
    public void close() {
        // Set first, so acknowledgements arriving during shutdown are no longer counted.
        closed = true;
        // Cancel the metrics export tasks
        metricsFuture.cancel(false);
        // Push any remaining metrics
        pushMetricsToKafka();
        // Close the metric producer
        metricsProducer.close(Duration.ofSeconds(CLOSE_TIME_OUT));
    }

    @Override
    public void configure(Map<String, ?> configs) {
        // Initialize the metric producer
        initializeMetricsProducer(configs);
    }

    void initializeMetricsProducer(Map<String, ?> configs) {
        Map<String, Object> newConfigs = InterceptorProducerConfigurationHelper.getInterceptorProducerConfig(configs);
        // Only the value serializer differs from the consumer interceptor's setup.
        newConfigs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, new MonitoringProducerMetricsSerde().serializer().getClass().getName());
        metricsProducer = new KafkaProducer<>(newConfigs);
        // Try to create the internal topic, if it doesn't exist
        TopicUtils.createTopicIfNeeded(newConfigs, smmProducerMetricsTopic);
    }

    private void pushMetricsToKafka() {
        metricsLock.lock();
        Map<String, MonitoringProducerMetrics> toSend;
        try {
            // Swap the map
            toSend = metricsBufferByTopicPartition;
            // Swapping under the lock means onAcknowledgement never waits on network sends;
            // afterwards only this thread reaches the old map.
            metricsBufferByTopicPartition = new HashMap<>();
        } finally {
            metricsLock.unlock();
        }
        toSend.forEach((topicPartition, metric) -> {
            try {
                // No callback is given to this asynchronous send, so the catch sees only errors
                // raised while handing the record over; the source topic as key puts all
                // partitions of one topic on the same metrics partition under the default
                // partitioner.
                metricsProducer.send(new ProducerRecord<>(smmProducerMetricsTopic, metric.getTopic(), metric));
            } catch (Exception ex) {
                LOG.error("Failed to push the latency metrics to Kafka.", ex);
            }
        });
    }
}

/*
 * Measures, for each consumed record, how long ago it was timestamped. The results are kept per
 * topic partition in MonitoringConsumerMetrics buffers keyed "topic:partition". configure must run
 * before the first push, since it captures the group and client ids and builds the producer that
 * publishes the buffers. A shared scheduler swaps out the buffer map every 30 seconds and sends
 * one record per partition to the metrics topic, keyed by the source topic; close does a last swap
 * and send. The lock guards the buffer map and its contents but is never held during sends.
 */
package com.welridor.smm.kafka.monitoring.interceptors;

import com.welridor.smm.kafka.monitoring.entities.MonitoringConsumerMetrics;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringConsumerMetricsSerde;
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

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Kafka consumer interceptor that measures the latency between a record's timestamp and its consumption
 * and periodically pushes the aggregated metrics into Kafka. For each topic partition and time bucket
 * it captures the minimum, maximum and total latency and the count of the records.
 */

public class MonitoringConsumerInterceptor<K, V> implements ConsumerInterceptor<K, V> {
    /**
     * Static, so one scheduler thread runs the periodic pushes of every consumer interceptor
     * instance in the JVM.
     */
    private static ScheduledExecutorService executorService =
        Executors.newSingleThreadScheduledExecutor(new CustomThreadFactory("smm-consumer-metrics-publisher", true));
    public static final String DEFAULT_CONSUMER_METRICS_TOPIC = "__smm_consumer_metrics";
    public static final String PROPERTY_CONSUMER_METRICS_TOPIC = "smm.consumer.metrics.topic";
    private static final Logger LOG = LoggerFactory.getLogger(MonitoringConsumerInterceptor.class);
    private static final int CLOSE_TIME_OUT = 3;

    private String groupId = null;
    private String clientId = null;
    Map<String, MonitoringConsumerMetrics> metricsBufferByTopicPartition = new HashMap<>();
    KafkaProducer<String, MonitoringConsumerMetrics> metricsProducer = null;
    private ReentrantLock metricsLock = new ReentrantLock();
    /**
     * This instance's periodic push, kept so close can cancel it without stopping the tasks of
     * other instances.
     */
    private ScheduledFuture metricsFuture;
    /**
     * Volatile so a change made by close is seen by whichever thread calls onConsume.
     */
    private volatile boolean closed = false;
    private String smmConsumerMetricsTopic = null;

    public MonitoringConsumerInterceptor() {
        // Read once per instance at construction, so later changes to the system property affect
        // only interceptors created afterwards.
        smmConsumerMetricsTopic = System.getProperty(PROPERTY_CONSUMER_METRICS_TOPIC, DEFAULT_CONSUMER_METRICS_TOPIC);
        // Every exception is caught because a ScheduledExecutorService never reruns a periodic
        // task once it throws.
        metricsFuture = executorService.scheduleAtFixedRate(() -> {
            try {
                pushMetricsToKafka();
            } catch (Exception ex) {
                LOG.error("Unexpected error while pushing consumer latency metrics to Kafka.", ex);
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    @Override
    public ConsumerRecords<K, V> onConsume(ConsumerRecords<K, V> consumerRecords) {
        // when this interceptor is closed, dummy work
        if (closed) {
            return consumerRecords;
        }

        metricsLock.lock();
        try {
            consumerRecords.iterator().forEachRemaining(consumerRecord -> {
                // Skip records without a timestamp
                if (consumerRecord.timestamp() == ConsumerRecord.NO_TIMESTAMP) {
                    LOG.error("Record has no timestamp.");
                    return;
                }
                String topic = consumerRecord.topic();
                Integer partition = consumerRecord.partition();
                // The group and client ids come from configure and are fixed into each buffer when
                // it is first created for a partition.
                MonitoringConsumerMetrics instance = metricsBufferByTopicPartition.computeIfAbsent(topic + ":" + partition, k ->
                    new MonitoringConsumerMetrics(topic, partition, groupId, clientId));
                // Integer division truncates before the multiplication, so all timestamps within
                // one bucket share a key; if TIME_BUCKET_MS were 30000 and TIME_BUCKET_SECS 30, a
                // timestamp of 65000 would give 2 * 30 = 60.
                long timeBucket = consumerRecord.timestamp() / Constants.TIME_BUCKET_MS * Constants.TIME_BUCKET_SECS;
                // This is negative when the record's timestamp is ahead of the local clock.
                long latency = System.currentTimeMillis() - consumerRecord.timestamp();
                instance.updateMetric(timeBucket, latency);
            });
        } catch (Exception ex) {
            // Failures are only logged, so the consumer still receives its records unchanged.
            LOG.error("Unexpected exception in SMM interceptor. Failed to capture the latency metrics.", ex);
        } finally {
            metricsLock.unlock();
        }

        return consumerRecords;
    }

    @Override
    public void onCommit(Map<TopicPartition, OffsetAndMetadata> map) {
    }

    @Override
    public void close() {
        // Set first, so records consumed during shutdown are no longer buffered before the final
        // push.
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
        //Capture the group id and client id of the consumer
        groupId = (String) configs.get(ConsumerConfig.GROUP_ID_CONFIG);
        clientId = (String) configs.get(ConsumerConfig.CLIENT_ID_CONFIG);
        // Initialize the metric producer
        initializeMetricsProducer(configs);
    }

    void initializeMetricsProducer(Map<String, ?> configs) {
        Map<String, Object> newConfigs = InterceptorProducerConfigurationHelper.getInterceptorProducerConfig(configs);
        // Only the value serializer differs from the producer interceptor's setup; the rest comes
        // from the shared helper.
        newConfigs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, new MonitoringConsumerMetricsSerde().serializer().getClass().getName());
        metricsProducer = new KafkaProducer<>(newConfigs);
        // Try to create the internal topic, if it doesn't exist
        TopicUtils.createTopicIfNeeded(newConfigs, smmConsumerMetricsTopic);
    }

    private void pushMetricsToKafka() {
        metricsLock.lock();
        Map<String, MonitoringConsumerMetrics> toSend;
        try {
            // Swap the map
            toSend = metricsBufferByTopicPartition;
            // Replacing the map under the lock lets onConsume go on filling a fresh buffer while
            // the old one is sent without the lock; afterwards only this thread reaches the old
            // map.
            metricsBufferByTopicPartition = new HashMap<>();
        } finally {
            metricsLock.unlock();
        }
        toSend.forEach((topicPartition, metric) -> {
            try {
                // The send is asynchronous and has no callback, so this catch sees only errors
                // raised while handing the record to the producer; keying by source topic puts all
                // partitions of one topic on the same metrics partition under the default
                // partitioner.
                metricsProducer.send(new ProducerRecord<>(smmConsumerMetricsTopic, metric.getTopic(), metric));
            } catch (Exception ex) {
                LOG.error("Failed to push the latency metrics to Kafka.", ex);
            }
        });
    }

}

/*
 * Sends Kafka consumer metrics to a service monitor as a single AgentMsg through
 * BasicFirehoseClient. Only four "stats(..., counter)" metric names are recognized, and each maps
 * to an output metric name and an entity category. Values are grouped first by category, then by
 * the consumer attributes taken from each descriptor's query tags, so descriptors with equal tags
 * become one entity holding several metric values. Each category becomes one EntityTypeUpdate, and
 * all of them go into one RoleUpdate. The result is false only when sending throws an IOException.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.cloudera.cmon.firehose.BasicFirehoseClient;
import com.cloudera.cmon.firehose.event.AgentMsg;
import com.cloudera.cmon.firehose.event.EntityTypeUpdate;
import com.cloudera.cmon.firehose.event.EntityTypeUpdateEntry;
import com.cloudera.cmon.firehose.event.MetricValue;
import com.cloudera.cmon.firehose.event.RoleUpdate;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MetricsEmitter {
    private static final Logger log = LoggerFactory.getLogger(MetricsEmitter.class);

    /**
     * Maps each recognized input name to the metric name written out; it has the same keys as
     * CONSUMER_METRIC_CATEGORY.
     */
    private static final Map<String, String> CONSUMER_METRIC_NAME = ImmutableMap.<String, String>builder()
            .put("stats(kafka_consumer_group_lag_rate, counter)", "kafka_consumer_group_lag_count")
            .put("stats(kafka_consumer_group_committed_offset_rate, counter)",
                    "kafka_consumer_group_committed_offset_count")
            .put("stats(kafka_consumer_lag_rate, counter)", "kafka_consumer_lag_count")
            .put("stats(kafka_consumer_committed_offset_rate, counter)", "kafka_consumer_committed_offset_count")
            .build();

    /**
     * Entity type for each recognized name: group-level names go to KAFKA_CONSUMER_GROUP,
     * client-level names to KAFKA_CONSUMER.
     */
    private static final Map<String, String> CONSUMER_METRIC_CATEGORY = ImmutableMap.<String, String>builder()
            .put("stats(kafka_consumer_group_lag_rate, counter)", "KAFKA_CONSUMER_GROUP")
            .put("stats(kafka_consumer_group_committed_offset_rate, counter)", "KAFKA_CONSUMER_GROUP")
            .put("stats(kafka_consumer_lag_rate, counter)", "KAFKA_CONSUMER")
            .put("stats(kafka_consumer_committed_offset_rate, counter)", "KAFKA_CONSUMER").build();


    /**
     * Only static use; no instances.
     */
    private MetricsEmitter() {
    }

    /**
     * Converts given metrics to entityTypeUpdates so we can emit with firehose client
     * */
    static boolean emitMetrics(Map<MetricDescriptor, Long> metrics, String serviceMonitorHost,
                               Integer serviceMonitorPort, String clusterName, String serviceName, String roleName,
                               Integer consumerMetricEmissionTimeout) {
        // category -> attributes -> metric values; this nesting decides how entities are grouped
        // in the message.
        final Map<String, Map<ConsumerMetricAttributes, List<MetricValue>>> transformMap = new HashMap<>();

        metrics.forEach((metricDescriptor, value) -> {
            String name = metricDescriptor.metricName().getName();
            String category = CONSUMER_METRIC_CATEGORY.get(name);
            String metricNameToWrite = CONSUMER_METRIC_NAME.get(name);

            // Names missing from either map are skipped without logging.
            if (category != null && metricNameToWrite != null) {
                transformMap.computeIfAbsent(category, k -> new HashMap<>());

                Map<String, String> queryTags = metricDescriptor.queryTags();

                // Tags that are absent become null fields. clusterName, serviceName and the
                // "group" tag must be non-null, because equals dereferences them and ImmutableMap
                // rejects null values in asAttributeMap.
                ConsumerMetricAttributes attributes = new ConsumerMetricAttributes(clusterName, serviceName,
                        queryTags.get("group"), queryTags.get("clientId"), queryTags.get("topic"),
                        queryTags.get("partition"));

                // For example, kafka_consumer_group_lag_rate and
                // kafka_consumer_group_committed_offset_rate with the same group, topic and
                // partition land in one list, which becomes one entity with two metric values.
                transformMap.get(category).computeIfAbsent(attributes, k -> new LinkedList<>());
                transformMap.get(category).get(attributes)
                        .add(MetricValue.newBuilder().setName(metricNameToWrite).setValue(value).build());
            }

        });

        List<EntityTypeUpdate> entityTypeUpdates = new LinkedList<>();

        transformMap.forEach((category, entityMap) -> {
            List<EntityTypeUpdateEntry> entities = new LinkedList<>();
            entityMap.forEach((attributes, metricValues) -> {
                entities.add(EntityTypeUpdateEntry.newBuilder().setAttributes(attributes.asAttributeMap())
                        .setMetrics(metricValues).build());
            });
            // Sending with createNewEntities true and deleteOldEntities false adds unseen entities
            // and leaves existing ones in place.
            entityTypeUpdates.add(EntityTypeUpdate.newBuilder().setCreateNewEntities(true).setDeleteOldEntities(false)
                    .setEntityType(category).setEntities(entities).build());

        });

        // When nothing was recognized, no message is sent and the method still returns true.
        if (!entityTypeUpdates.isEmpty()) {
            // The message timestamps are in epoch seconds, not milliseconds.
            long timestamp = System.currentTimeMillis() / 1000; // epoch seconds
            AgentMsg msg = AgentMsg.newBuilder()
                    .setRoleMetrics(Collections.singletonList(RoleUpdate.newBuilder().setEntityTypeUpdates(entityTypeUpdates).setServiceType("KAFKA")
                            .setServiceName(serviceName)
                            .setRolename(roleName)
                            .setRoletype("KAFKA_BROKER")
                            .setMetrics(Collections.emptyList())
                            .setDirUpdates(Collections.emptyList())
                            .setFlumeUpdates(Collections.emptyList())
                            .setTsSecs(timestamp)
                            .build()))
                    .setTsSecs(timestamp)
                    .setHostname("dummy")
                    .setHostId("dummy")
                    .setActivityUpdates(Collections.emptyList()).setAttemptMetrics(Collections.emptyList())
                    .setServiceUpdates(Collections.emptyList())
                    .build();

            // A new client is built for each emission, with the given timeout. Only IOException is
            // caught, so any other exception reaches the caller.
            try {
                BasicFirehoseClient firehoseClient = new BasicFirehoseClient(serviceMonitorHost, serviceMonitorPort,
                        consumerMetricEmissionTimeout);
                firehoseClient.send(msg);
            } catch (IOException e) {
                log.error("Exception emitting metrics", e);
                return false;
            }

        }
        return true;
    }


    /**
     * Identity of one consumer entity. It is used as a hash key, so equals and hashCode cover all
     * six fields.
     */
    private static class ConsumerMetricAttributes {
        private final String clusterName;
        private final String serviceName;
        private final String kafkaConsumerGroup;
        private final String kafkaClientId;
        private final String kafkaTopicName;
        private final String kafkaPartitionId;

        public ConsumerMetricAttributes(String clusterName, String serviceName, String kafkaConsumerGroup,
                String kafkaClientId, String kafkaTopicName, String kafkaPartitionId) {
            this.clusterName = clusterName;
            this.serviceName = serviceName;
            this.kafkaConsumerGroup = kafkaConsumerGroup;
            this.kafkaClientId = kafkaClientId;
            this.kafkaTopicName = kafkaTopicName;
            this.kafkaPartitionId = kafkaPartitionId;
        }

        /**
         * Optional attributes are left out when null, so the entity carries only the tags that
         * were present.
         */
        public Map<String, String> asAttributeMap() {
            ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.<String, String>builder()
                    .put("clusterName", clusterName).put("serviceName", serviceName)
                    .put("kafkaConsumerGroup", kafkaConsumerGroup);

            if (kafkaClientId != null) {
                mapBuilder.put("kafkaClientId", kafkaClientId);
            }
            if (kafkaTopicName != null) {
                mapBuilder.put("kafkaTopicName", kafkaTopicName);
            }
            if (kafkaPartitionId != null) {
                mapBuilder.put("kafkaPartitionId", kafkaPartitionId);
            }

            return mapBuilder.build();
        }

        /**
         * The first three fields are compared with equals() and must be non-null; the other three
         * are compared null-safely.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ConsumerMetricAttributes that = (ConsumerMetricAttributes) o;
            return clusterName.equals(that.clusterName) && serviceName.equals(that.serviceName)
                    && kafkaConsumerGroup.equals(that.kafkaConsumerGroup)
                    && Objects.equals(kafkaClientId, that.kafkaClientId)
                    && Objects.equals(kafkaTopicName, that.kafkaTopicName)
                    && Objects.equals(kafkaPartitionId, that.kafkaPartitionId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(clusterName, serviceName, kafkaConsumerGroup, kafkaClientId, kafkaTopicName,
                    kafkaPartitionId);
        }
    }
}

/*
 * Turns a nested map of topic name, partition number and producer client ids into one flat map
 * from topic-partition to producer set, which is this response's only field. The public factory
 * flattens each topic's partitions into entries through the private entry builder, which parses
 * the partition number and wraps each client id. The entries are then collected into the final
 * map.
 */
package com.welridor.smm.kafka.services.lineage;

import com.welridor.smm.kafka.common.entities.KafkaProducer;
import com.welridor.smm.kafka.common.entities.KafkaTopic;
import com.welridor.smm.kafka.common.entities.KafkaTopicPartition;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Lombok generates a constructor for the final field, which the factory calls, plus a getter,
 * equals, hashCode and toString.
 */
@Data
public final class TopicLineagesResponse {

    private final Map<KafkaTopicPartition, Set<KafkaProducer>> partitionToProducers;

    // Input is keyed by topic name, then by partition number, holding producer client ids
    public static TopicLineagesResponse from(Map<String, Map<String, List<String>>> typedResponse) {
        // Collectors.toMap throws IllegalStateException if two entries yield equal topic-partition
        // keys, so each topic's partition keys must stay distinct once parsed.
        final Map<KafkaTopicPartition, Set<KafkaProducer>> collected =
                typedResponse.entrySet().stream()
                        .flatMap(entry -> {
                                final String topicName = entry.getKey();
                                final Map<String, List<String>> partitionToClientIds = entry.getValue();
                                return partitionToClientIds.entrySet().stream()
                                .map(
                                    partitionEntry ->
                                        TopicLineagesResponse.from(
                                            topicName,
                                            partitionEntry.getKey(),
                                            partitionEntry.getValue()
                                        )
                                );
                        })
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return new TopicLineagesResponse(collected);
    }

    private static Map.Entry<KafkaTopicPartition, Set<KafkaProducer>> from(
            String topicName, String partitionNumber, List<String> clientIds) {
        final Set<KafkaProducer> producers = from(clientIds);
        // Integer.parseInt throws NumberFormatException for a non-numeric key such as "p1", and
        // that exception ends the whole conversion; "3" becomes partition 3.
        final int partition = Integer.parseInt(partitionNumber);
        final KafkaTopic topic = new KafkaTopic(topicName);
        final KafkaTopicPartition topicPartition = new KafkaTopicPartition(topic, partition);
        return new AbstractMap.SimpleEntry<>(topicPartition, producers);
    }

    private static Set<KafkaProducer> from(List<String> clientIds) {
        // An empty client id list gives an empty producer set, and producers that compare equal
        // collapse into one.
        return clientIds.stream()
                .map(KafkaProducer::new)
                .collect(Collectors.toSet());
    }

}

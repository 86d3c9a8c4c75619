/*
 * Lombok data holder for one partition's lineage: the partition number with its linked producers
 * and consumer groups, buildable through from.
 */
package com.welridor.smm.kafka.common.entities;

import java.util.Collection;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class TopicPartitionLineage {
    private int partition;
    private Collection<KafkaProducer> producers;
    private Collection<KafkaConsumerGroup> consumerGroups;

    /**
     * Takes consumer groups before producers, the reverse of the constructor order, and reads only
     * the partition number from kafkaTopicPartition.
     */
    public static TopicPartitionLineage from(KafkaTopicPartition kafkaTopicPartition,
                                             Set<KafkaConsumerGroup> consumerGroups,
                                             Set<KafkaProducer> producers) {
        return new TopicPartitionLineage(kafkaTopicPartition.getPartition(), producers, consumerGroups);
    }

}

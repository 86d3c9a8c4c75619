/*
 * Holds a topic name, broker ids and consumer group lags as a Lombok data object; Jackson skips
 * unknown JSON properties when reading it.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;
import java.util.Set;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProducedTopic {

  private String topicName;
  private Set<Integer> brokerIds;
  private List<ConsumerGroupLag> consumerGroupLags;

  public ProducedTopic() {
  }

  /**
   * Keeps the passed collections themselves, not copies.
   */
  public ProducedTopic(String topicName, Set<Integer> brokerIds, List<ConsumerGroupLag> consumerGroupLags) {
    this.topicName = topicName;
    this.brokerIds = brokerIds;
    this.consumerGroupLags = consumerGroupLags;
  }

}

/*
 * Carries a topic name and its broker ids as a Jackson-bound value; unknown JSON fields are
 * skipped.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class ConsumedTopic {
  @JsonProperty
  private String topicName;

  /**
   * Repeated ids in the JSON collapse into one.
   */
  @JsonProperty
  private  Set<Integer> brokerIds;
}

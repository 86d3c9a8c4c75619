/*
 * Pairs a consumer group id with its lag, bound by Jackson through Lombok accessors.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
public class ConsumerGroupLag {

  private String groupId;
  /**
   * Boxed, so null when the JSON omits it.
   */
  private Long lag;
}

/*
 * Pairs a producer id with a messagesOut count for JSON binding, ignoring unknown properties.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProducerMessagesOut {

  private String producerId;
  /**
   * A boxed Long, so it stays null if never set.
   */
  private Long messagesOut;

  public ProducerMessagesOut() {
  }

  public ProducerMessagesOut(String producerId, Long messagesOut) {
    this.producerId = producerId;
    this.messagesOut = messagesOut;
  }

}

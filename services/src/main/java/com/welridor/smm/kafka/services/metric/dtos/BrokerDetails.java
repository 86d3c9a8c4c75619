package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collection;

/**
 * A broker with the producers writing to the partitions it leads and the messages each produced there.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public final class BrokerDetails {
  private BrokerNode brokerNode;
  /**
   * One entry per producer client, with the total it produced on this broker's partitions.
   */
  private Collection<ProducerDetail> producerDetails;

  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  @AllArgsConstructor
  @NoArgsConstructor
  public static final class ProducerDetail {
    private String clientId;
    /**
     * Boxed, so an entry without a known total carries null.
     */
    private Long totalMessagesProduced;
  }
}

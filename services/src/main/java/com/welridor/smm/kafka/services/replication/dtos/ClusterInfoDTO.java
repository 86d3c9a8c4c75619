package com.welridor.smm.kafka.services.replication.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Kafka cluster as Streams Replication Manager knows it: its cluster id and the alias replication flows name it by.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterInfoDTO {
  @JsonProperty
  private String clusterId;

  /**
   * The name replication flows use for this cluster.
   */
  @JsonProperty
  private String clusterAlias;
}

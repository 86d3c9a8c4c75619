/*
 * Holds sink connector task metrics as four maps keyed by Long on top of ConnectorTaskMetrics,
 * ignoring unknown JSON properties.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Setter;

import java.util.Map;

@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SinkConnectorTaskMetrics extends ConnectorTaskMetrics {

  @JsonProperty
  private Map<Long, Long> connectorSinkTaskPartitionCount;
  @JsonProperty
  private Map<Long, Long> connectorSinkTaskSinkRecordLagMax;
  @JsonProperty
  private Map<Long, Double> connectorSinkTaskSinkRecordSendRate;
  @JsonProperty
  private Map<Long, Long> connectorSinkTaskPutBatchSizeAvgTimeMs;

  /**
   * Package-private; Jackson can still call it through reflection.
   */
  SinkConnectorTaskMetrics() {
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<Long, Long> connectorSinkTaskPartitionCount() {
    return connectorSinkTaskPartitionCount;
  }

  public Map<Long, Long> connectorSinkTaskSinkRecordLagMax() {
    return connectorSinkTaskSinkRecordLagMax;
  }

  public Map<Long, Double> connectorSinkTaskSinkRecordSendRate() {
    return connectorSinkTaskSinkRecordSendRate;
  }

  public Map<Long, Long> connectorSinkTaskPutBatchSizeAvgTimeMs() {
    return connectorSinkTaskPutBatchSizeAvgTimeMs;
  }
}

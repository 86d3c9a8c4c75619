/*
 * Holds source connector task metrics as nine maps keyed by Long, with Double values for the two
 * rates and Long values for the rest, extending ConnectorTaskMetrics. Lombok generates setters,
 * Jackson binds the annotated fields and skips unknown properties, and read access goes through
 * the prefix-free accessors.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Setter;

import java.util.Map;

@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SourceConnectorTaskMetrics extends ConnectorTaskMetrics {

  @JsonProperty
  private Map<Long, Double> connectorSourceTaskRecordWriteRate;
  @JsonProperty
  private Map<Long, Long> connectorSourceTaskPollBatchSizeAvgTimeMs;
  @JsonProperty
  private Map<Long, Long> connectorSourceTaskSourceRecordWriteTotal;
  @JsonProperty
  private Map<Long, Long> connectorSourceTaskPollBatchSizeMaxTimeMs;
  @JsonProperty
  private Map<Long, Long> connectorSourceTaskSourceRecordPollTotal;
  @JsonProperty
  private Map<Long, Double> connectorSourceTaskSourceRecordPollRate;
  @JsonProperty
  private Map<Long, Long> connectorSourceTaskSourceRecordActiveCount;
  @JsonProperty
  private Map<Long, Long> connectorSourceTaskSourceRecordActiveCountMax;
  @JsonProperty
  private Map<Long, Long> connectorSourceTaskSourceRecordActiveCountAvg;

  /**
   * Package-private, so outside code cannot construct one directly; Jackson reaches it by
   * reflection.
   */
  SourceConnectorTaskMetrics() {
  }

  /**
   * Each accessor returns the stored map itself, so callers share it with this object and see null
   * if the property was absent.
   */
  public Map<Long, Double> connectorSourceTaskRecordWriteRate() {
    return connectorSourceTaskRecordWriteRate;
  }

  public Map<Long, Long> connectorSourceTaskPollBatchSizeAvgTimeMs() {
    return connectorSourceTaskPollBatchSizeAvgTimeMs;
  }

  public Map<Long, Long> connectorSourceTaskSourceRecordWriteTotal() {
    return connectorSourceTaskSourceRecordWriteTotal;
  }

  public Map<Long, Long> connectorSourceTaskPollBatchSizeMaxTimeMs() {
    return connectorSourceTaskPollBatchSizeMaxTimeMs;
  }

  public Map<Long, Long> connectorSourceTaskSourceRecordPollTotal() {
    return connectorSourceTaskSourceRecordPollTotal;
  }

  public Map<Long, Double> connectorSourceTaskSourceRecordPollRate() {
    return connectorSourceTaskSourceRecordPollRate;
  }

  public Map<Long, Long> connectorSourceTaskSourceRecordActiveCount() {
    return connectorSourceTaskSourceRecordActiveCount;
  }

  public Map<Long, Long> connectorSourceTaskSourceRecordActiveCountMax() {
    return connectorSourceTaskSourceRecordActiveCountMax;
  }

  public Map<Long, Long> connectorSourceTaskSourceRecordActiveCountAvg() {
    return connectorSourceTaskSourceRecordActiveCountAvg;
  }
}

package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-task connector metrics shared by sink and source tasks, built only through sink() or
 * source(). Each map holds at most one entry, timestamp to value, taken from the most recent data
 * point the service returned. Unknown JSON properties are dropped instead of failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorTaskMetrics {
  /**
   * The accessors lack a "get" prefix, so these annotations are what expose the private fields to
   * Jackson.
   */
  @JsonProperty
  private int taskId;
  /**
   * Holds zero or one entry produced by latest(); empty when the service had no data points for
   * this metric in the time span.
   */
  @JsonProperty
  private Map<Long, Long> connectorTaskOffsetCommitAvgTimeMs;
  @JsonProperty
  private Map<Long, Double> connectorTaskBatchSizeAvg;
  @JsonProperty
  private Map<Long, Long> connectorTaskOffsetCommitMaxTimeMs;
  @JsonProperty
  private Map<Long, Double> connectorTaskOffsetCommitSuccessPercentage;
  @JsonProperty
  private Map<Long, Double> connectorTaskOffsetCommitFailurePercentage;
  @JsonProperty
  private Map<Long, Double> connectorTaskRunningRatio;
  @JsonProperty
  private Map<Long, Double> connectorTaskPauseRatio;
  @JsonProperty
  private Map<Long, Double> connectorTaskBatchSizeMax;
  /**
   * Filled for both sink and source tasks, because initializeCommonTaskMetrics always builds it.
   */
  @JsonProperty
  private ConnectorTaskErrorMetrics connectorTaskErrorMetrics;

  public int taskId() {
    return taskId;
  }

  /**
   * Returns the stored map itself, so changes made by a caller are visible through this object.
   */
  public Map<Long, Long> connectorTaskOffsetCommitAvgTimeMs() {
    return connectorTaskOffsetCommitAvgTimeMs;
  }

  public Map<Long, Double> connectorTaskBatchSizeAvg() {
    return connectorTaskBatchSizeAvg;
  }

  public Map<Long, Long> connectorTaskOffsetCommitMaxTimeMs() {
    return connectorTaskOffsetCommitMaxTimeMs;
  }

  public Map<Long, Double> connectorTaskOffsetCommitSuccessPercentage() {
    return connectorTaskOffsetCommitSuccessPercentage;
  }

  public Map<Long, Double> connectorTaskOffsetCommitFailurePercentage() {
    return connectorTaskOffsetCommitFailurePercentage;
  }

  public Map<Long, Double> connectorTaskRunningRatio() {
    return connectorTaskRunningRatio;
  }

  public Map<Long, Double> connectorTaskPauseRatio() {
    return connectorTaskPauseRatio;
  }

  public Map<Long, Double> connectorTaskBatchSizeMax() {
    return connectorTaskBatchSizeMax;
  }

  public ConnectorTaskErrorMetrics connectorTaskErrorMetrics() {
    return connectorTaskErrorMetrics;
  }

  public void setConnectorTaskOffsetCommitAvgTimeMs(Map<Long, Long> connectorTaskOffsetCommitAvgTimeMs) {
    this.connectorTaskOffsetCommitAvgTimeMs = connectorTaskOffsetCommitAvgTimeMs;
  }

  public void setConnectorTaskBatchSizeAvg(Map<Long, Double> connectorTaskBatchSizeAvg) {
    this.connectorTaskBatchSizeAvg = connectorTaskBatchSizeAvg;
  }

  public void setConnectorTaskOffsetCommitMaxTimeMs(Map<Long, Long> connectorTaskOffsetCommitMaxTimeMs) {
    this.connectorTaskOffsetCommitMaxTimeMs = connectorTaskOffsetCommitMaxTimeMs;
  }

  public void setConnectorTaskOffsetCommitSuccessPercentage(Map<Long, Double> connectorTaskOffsetCommitSuccessPercentage) {
    this.connectorTaskOffsetCommitSuccessPercentage = connectorTaskOffsetCommitSuccessPercentage;
  }

  public void setConnectorTaskOffsetCommitFailurePercentage(Map<Long, Double> connectorTaskOffsetCommitFailurePercentage) {
    this.connectorTaskOffsetCommitFailurePercentage = connectorTaskOffsetCommitFailurePercentage;
  }

  public void setConnectorTaskRunningRatio(Map<Long, Double> connectorTaskRunningRatio) {
    this.connectorTaskRunningRatio = connectorTaskRunningRatio;
  }

  public void setConnectorTaskPauseRatio(Map<Long, Double> connectorTaskPauseRatio) {
    this.connectorTaskPauseRatio = connectorTaskPauseRatio;
  }

  public void setConnectorTaskBatchSizeMax(Map<Long, Double> connectorTaskBatchSizeMax) {
    this.connectorTaskBatchSizeMax = connectorTaskBatchSizeMax;
  }

  public void setConnectorTaskErrorMetrics(ConnectorTaskErrorMetrics connectorTaskErrorMetrics) {
    this.connectorTaskErrorMetrics = connectorTaskErrorMetrics;
  }

  public void setTaskId(int taskId) {
    this.taskId = taskId;
  }

  //Hidden empty constructor
  ConnectorTaskMetrics() {
  }

  /**
   * Common fields are filled first, then the sink-only fields, on the same instance. Every field
   * comes from a separate service query, so each map may carry a different timestamp key.
   */
  private static SinkConnectorTaskMetrics createSinkMetrics(TimeSpan timeSpan,
                                                            String connectorName,
                                                            int taskId,
                                                            MetricsService
                                                                    metricsService) {

    SinkConnectorTaskMetrics metrics = new SinkConnectorTaskMetrics();
    // This is the only place the base fields and the nested error metrics get set for a sink
    // result.
    initializeCommonTaskMetrics(metrics, timeSpan, connectorName, taskId, metricsService);
    metrics.setConnectorSinkTaskPartitionCount(latest(
            metricsService.connectorSinkTaskPartitionCount(timeSpan, connectorName, taskId))
    );
    metrics.setConnectorSinkTaskSinkRecordLagMax(latest(
            metricsService.connectorSinkTaskSinkRecordLagMax(timeSpan, connectorName, taskId))
    );
    metrics.setConnectorSinkTaskSinkRecordSendRate(latest(
            metricsService.connectorSinkTaskSinkRecordSendRate(timeSpan, connectorName, taskId))
    );
    metrics.setConnectorSinkTaskPutBatchSizeAvgTimeMs(latest(
            metricsService.connectorSinkTaskPutBatchSizeAvgTimeMs(timeSpan,
                                                                  connectorName,
                                                                  taskId))
    );

    return metrics;
  }

  private static SourceConnectorTaskMetrics createSourceMetrics(TimeSpan timeSpan,
                                                                String connectorName,
                                                                int taskId,
                                                                MetricsService
                                                                        metricsService) {

    SourceConnectorTaskMetrics metrics = new SourceConnectorTaskMetrics();
    // Same common initialization as the sink path, so base fields are set identically for both
    // subtypes.
    initializeCommonTaskMetrics(metrics, timeSpan, connectorName, taskId, metricsService);
    metrics.setConnectorSourceTaskRecordWriteRate(latest(
            metricsService.connectorSourceTaskRecordWriteRate(timeSpan, connectorName, taskId)));
    metrics.setConnectorSourceTaskPollBatchSizeAvgTimeMs(latest(
            metricsService.connectorSourceTaskPollBatchSizeAvgTimeMs(timeSpan,
                                                                     connectorName,
                                                                     taskId))
    );
    metrics.setConnectorSourceTaskSourceRecordWriteTotal(latest(
            metricsService.connectorSourceTaskSourceRecordWriteTotal(timeSpan,
                                                                     connectorName,
                                                                     taskId))
    );
    metrics.setConnectorSourceTaskPollBatchSizeMaxTimeMs(latest(
            metricsService.connectorSourceTaskPollBatchSizeMaxTimeMs(timeSpan,
                                                                     connectorName,
                                                                     taskId))
    );
    metrics.setConnectorSourceTaskSourceRecordPollTotal(latest(
            metricsService.connectorSourceTaskSourceRecordPollTotal(timeSpan,
                                                                    connectorName,
                                                                    taskId))
    );
    metrics.setConnectorSourceTaskSourceRecordPollRate(latest(
            metricsService.connectorSourceTaskSourceRecordPollRate(timeSpan,
                                                                   connectorName,
                                                                   taskId))
    );
    metrics.setConnectorSourceTaskSourceRecordActiveCount(latest(
            metricsService.connectorSourceTaskSourceRecordActiveCount(timeSpan,
                                                                      connectorName,
                                                                      taskId))
    );
    metrics.setConnectorSourceTaskSourceRecordActiveCountMax(latest(
            metricsService.connectorSourceTaskSourceRecordActiveCountMax(timeSpan,
                                                                         connectorName,
                                                                         taskId))
    );
    metrics.setConnectorSourceTaskSourceRecordActiveCountAvg(latest(
            metricsService.connectorSourceTaskSourceRecordActiveCountAvg(timeSpan,
                                                                         connectorName,
                                                                         taskId))
    );

    return metrics;
  }

  /**
   * Each error counter is reduced on its own to its latest point. Counters with no data in the
   * span end up as empty maps, not null.
   */
  private static ConnectorTaskErrorMetrics createErrorMetrics(TimeSpan timeSpan,
                                                              String connectorName,
                                                              int taskId,
                                                              MetricsService
                                                                      metricsService) {

    ConnectorTaskErrorMetrics metrics = new ConnectorTaskErrorMetrics();
    metrics.setConnectorTaskLastErrorTimeStamp(latest(
            metricsService.connectorTaskLastErrorTimeStamp(timeSpan, connectorName, taskId))
    );
    metrics.setConnectorTaskTotalRecordFailures(latest(
            metricsService.connectorTaskTotalRecordFailures(timeSpan, connectorName, taskId))
    );
    metrics.setConnectorTaskTotalRecordErrors(latest(
            metricsService.connectorTaskTotalRecordErrors(timeSpan, connectorName, taskId))
    );
    metrics.setConnectorTaskTotalRecordSkipped(latest(
            metricsService.connectorTaskTotalRecordSkipped(timeSpan, connectorName, taskId))
    );
    metrics.setConnectorTaskTotalRetries(latest(
            metricsService.connectorTaskTotalRetries(timeSpan, connectorName, taskId))
    );
    metrics.setConnectorTaskTotalErrorsLogged(latest(
            metricsService.connectorTaskTotalErrorsLogged(timeSpan, connectorName, taskId))
    );

    return metrics;
  }

  /**
   * Shared by both subtypes. It relies on the caller passing a freshly built instance, since every
   * field it sets is overwritten.
   */
  private static void initializeCommonTaskMetrics(ConnectorTaskMetrics commonMetrics,
                                                  TimeSpan timeSpan,
                                                  String connectorName,
                                                  int taskId,
                                                  MetricsService metricsService) {

    // The id comes from the argument rather than from query results, so it is set even when every
    // metric query returns nothing.
    commonMetrics.setTaskId(taskId);
    commonMetrics.setConnectorTaskOffsetCommitAvgTimeMs(latest(
            metricsService.connectorTaskOffsetCommitAvgTimeMs(timeSpan, connectorName, taskId))
    );
    commonMetrics.setConnectorTaskBatchSizeAvg(latest(
            metricsService.connectorTaskBatchSizeAvg(timeSpan, connectorName, taskId))
    );
    commonMetrics.setConnectorTaskOffsetCommitMaxTimeMs(latest(
            metricsService.connectorTaskOffsetCommitMaxTimeMs(timeSpan, connectorName, taskId))
    );
    commonMetrics.setConnectorTaskOffsetCommitSuccessPercentage(latest(
            metricsService.connectorTaskOffsetCommitSuccessPercentage(timeSpan,
                                                                      connectorName,
                                                                      taskId))
    );
    commonMetrics.setConnectorTaskOffsetCommitFailurePercentage(latest(
            metricsService.connectorTaskOffsetCommitFailurePercentage(timeSpan,
                                                                      connectorName,
                                                                      taskId))
    );
    commonMetrics.setConnectorTaskRunningRatio(latest(
            metricsService.connectorTaskRunningRatio(timeSpan, connectorName, taskId))
    );
    commonMetrics.setConnectorTaskPauseRatio(latest(
            metricsService.connectorTaskPauseRatio(timeSpan, connectorName, taskId))
    );
    commonMetrics.setConnectorTaskBatchSizeMax(latest(
            metricsService.connectorTaskBatchSizeMax(timeSpan, connectorName, taskId))
    );
    // Built here and not in the sink and source builders, so both subtypes always get the nested
    // error metrics.
    commonMetrics.setConnectorTaskErrorMetrics(
            createErrorMetrics(timeSpan, connectorName, taskId, metricsService)
    );
  }


  /**
   * Public entry point for sink tasks. It runs one service query per metric.
   */
  public static SinkConnectorTaskMetrics sink(
          TimeSpan timeSpan, String connectorName, int taskId, MetricsService metricsService) {
    return createSinkMetrics(timeSpan, connectorName, taskId, metricsService);
  }

  /**
   * Public entry point for source tasks. It runs one service query per metric.
   */
  public static SourceConnectorTaskMetrics source(
          TimeSpan timeSpan, String connectorName, int taskId, MetricsService metricsService) {
    return createSourceMetrics(timeSpan, connectorName, taskId, metricsService);
  }

  /**
   * Merges the data points of every descriptor and keeps only the single point with the largest
   * timestamp key. Values are never compared. A null argument throws NullPointerException at
   * metrics.values().
   */
  private static <T extends Comparable<T>> Map<Long, T> latest(
          Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics) {
    // A new mutable map on every call, empty when no descriptor has any data point.
    Map<Long, T> result = new HashMap<>();

    // Example: descriptor A {100=1.0, 200=2.0} and descriptor B {150=5.0} give {200=2.0}. The
    // points of B are dropped even though it is a separate descriptor.
    metrics.values()
           .stream()
           .flatMap(map -> map.entrySet().stream())
           .max(Map.Entry.comparingByKey())
           .ifPresent(maxEntry -> result.put(maxEntry.getKey(), maxEntry.getValue()));
    return result;
  }
}

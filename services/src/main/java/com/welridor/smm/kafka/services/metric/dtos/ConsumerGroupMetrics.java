/*
 * Lag and committed offset series of one consumer group, keyed by timestamp. from queries the
 * metrics service with a single-group list and keeps the first value of each answer via
 * MetricUtils.extractFirstValue.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The lag and committed offsets series of one consumer group.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public final class ConsumerGroupMetrics {
  private Map<Long, Long> lag;
  private Map<Long, Long> committedOffsets;

  public static ConsumerGroupMetrics from(String groupId, TimeSpan timeSpan, MetricsService metricsService) {
    List<String> groups = Collections.singletonList(groupId);
    // Both series are queried for the same span and group.
    return new ConsumerGroupMetrics(MetricUtils.extractFirstValue(metricsService.getCumulativeLag(timeSpan, groups)),
        MetricUtils.extractFirstValue(metricsService.getCumulativeCommittedOffsets(timeSpan, groups)));
  }
}

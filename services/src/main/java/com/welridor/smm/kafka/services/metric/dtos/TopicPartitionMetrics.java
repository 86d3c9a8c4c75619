/*
 * Holder, with final fields, of per-timestamp bytes in and out counts; the accessors return the
 * maps passed in, and equality compares both.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import java.util.Collections;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The bytes in and out series of one topic partition.
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class TopicPartitionMetrics {

  /**
   * Shared empty value with unmodifiable maps.
   */
  public static final TopicPartitionMetrics EMPTY = new TopicPartitionMetrics(Collections.emptyMap(), Collections.emptyMap());

  private final Map<Long, Long> bytesInCount;
  private final Map<Long, Long> bytesOutCount;

  public Map<Long, Long> bytesInCount() {
    return bytesInCount;
  }

  public Map<Long, Long> bytesOutCount() {
    return bytesOutCount;
  }
}

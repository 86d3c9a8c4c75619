/*
 * Holder, with final fields, of per-timestamp count series keyed by timestamp and of partition
 * metrics keyed by partition number. The accessors return the maps passed in, and equality
 * compares all four.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import java.util.Collections;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The messages in, bytes in and bytes out series of one topic, with those of its partitions.
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class TopicMetrics {

  /**
   * Shared empty value; Collections.emptyMap is unmodifiable, so callers cannot add to it.
   */
  public static final TopicMetrics EMPTY = new TopicMetrics(Collections.emptyMap(), Collections.emptyMap(),
      Collections.emptyMap(), Collections.emptyMap());

  private final Map<Long, Long> messagesInCount;
  private final Map<Long, Long> bytesInCount;
  private final Map<Long, Long> bytesOutCount;
  private final Map<Integer, TopicPartitionMetrics> partitionMetrics;

  public Map<Long, Long> messagesInCount() {
    return messagesInCount;
  }

  public Map<Long, Long> bytesInCount() {
    return bytesInCount;
  }

  public Map<Long, Long> bytesOutCount() {
    return bytesOutCount;
  }

  public Map<Integer, TopicPartitionMetrics> partitionMetrics() {
    return partitionMetrics;
  }
}

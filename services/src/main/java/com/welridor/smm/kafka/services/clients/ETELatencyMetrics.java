/*
 * Holds end-to-end latency figures for one topic as JSON data: latency counts keyed by a Long
 * second, the partitions, groups and clients seen, and separately set "avail" sets. Instances are
 * merged by aggregate, which unions the seen sets and folds each second's counts into this
 * object's map. Because aggregate writes into the map given to the constructor, that map must be
 * mutable and non-null. Jackson writes the annotated fields, and ignoreUnknown makes it skip extra
 * properties when reading.
 */
package com.welridor.smm.kafka.services.clients;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ETELatencyMetrics {
  @JsonProperty
  private String topic;

  @JsonProperty
  private Set<Integer> availPartitions = new HashSet<>();

  @JsonProperty
  private Set<Integer> partitions = new HashSet<>();

  @JsonProperty
  private Set<String> availGroups = new HashSet<>();

  @JsonProperty
  private Set<String> groups = new HashSet<>();

  @JsonProperty
  private Set<String> availClients = new HashSet<>();

  @JsonProperty
  private Set<String> clients = new HashSet<>();

  @JsonProperty
  private Map<Long, LatencyCountMetrics> latencyCountsBySecond;

  /**
   * Stores the given map reference as is. All six sets start empty and are filled later through
   * the add methods, aggregate or the setters.
   */
  public ETELatencyMetrics(String topic, Map<Long, LatencyCountMetrics> latencyMetricsBySecond) {
    this.topic = topic;
    this.latencyCountsBySecond = latencyMetricsBySecond;
  }

  public String topic() {
    return topic;
  }

  public Set<Integer> partitions() {
    return partitions;
  }

  public Set<String> groups() {
    return groups;
  }

  public Set<String> clients() {
    return clients;
  }

  public void addPartition(int partition) {
    partitions.add(partition);
  }

  public void addGroup(String group) {
    groups.add(group);
  }

  public void addClient(String client) {
    clients.add(client);
  }

  public void addClients(Collection<String> c) {
    clients.addAll(c);
  }

  public Map<Long, LatencyCountMetrics> latencyCountsBySecond() {
    return latencyCountsBySecond;
  }

  /**
   * Each setter below replaces the set reference with the caller's set rather than copying into
   * it.
   */
  public void setAvailPartitions(Set<Integer> availPartitions) {
    this.availPartitions = availPartitions;
  }

  public void setAvailGroups(Set<String> availGroups) {
    this.availGroups = availGroups;
  }

  public void setAvailClients(Set<String> availClients) {
    this.availClients = availClients;
  }

  public Set<Integer> getAvailPartitions() {
    return availPartitions;
  }

  public Set<String> getAvailGroups() {
    return availGroups;
  }

  public Set<String> getAvailClients() {
    return availClients;
  }

  /**
   * Unions only clients, partitions and groups; the avail sets are left untouched. For each second
   * in the other object, a second not yet present is added, and a second already present has its
   * counts merged through addNew. For example, this {10: produced 2} merged with other {10:
   * produced 3, 11: produced 1} gives 10 with produced 5 and 11 holding the other's instance.
   */
  public void aggregate(ETELatencyMetrics eteLatencyMetrics) {
    clients.addAll(eteLatencyMetrics.clients);
    partitions.addAll(eteLatencyMetrics.partitions);
    groups.addAll(eteLatencyMetrics.groups);

    eteLatencyMetrics.latencyCountsBySecond().forEach((epochSecond, latencyCountMetrics) -> {
      LatencyCountMetrics aggLatencyCountMetrics = this.latencyCountsBySecond.get(epochSecond);
      // The incoming LatencyCountMetrics object itself is stored, not a copy. A later addNew on
      // this aggregate therefore also changes the object still held by the source.
      if (aggLatencyCountMetrics == null) {
        this.latencyCountsBySecond.put(epochSecond, latencyCountMetrics);
      } else {
        aggLatencyCountMetrics.addNew(latencyCountMetrics.produced,
            latencyCountMetrics.consumed,
            latencyCountMetrics.minLatency,
            latencyCountMetrics.maxLatency,
            latencyCountMetrics.totalLatencySum
        );
      }
    });
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ETELatencyMetrics that = (ETELatencyMetrics) o;
    // Equality covers the topic, every set including the avail sets, and the whole per-second map.
    return topic.equals(that.topic) && Objects.equals(partitions, that.partitions) && Objects.equals(groups, that.groups) && Objects.equals(clients, that.clients) && Objects.equals(availPartitions, that.availPartitions) && Objects.equals(availGroups, that.availGroups) && Objects.equals(availClients, that.availClients) && Objects.equals(latencyCountsBySecond, that.latencyCountsBySecond);
  }

  @Override
  public int hashCode() {
    return Objects.hash(topic, partitions, groups, clients, availGroups, availClients, availPartitions, latencyCountsBySecond);
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class LatencyCountMetrics {
    @JsonProperty
    private int produced;
    @JsonProperty
    private int consumed;
    @JsonProperty
    private long minLatency;
    @JsonProperty
    private long maxLatency;
    private long totalLatencySum;

    public LatencyCountMetrics(int produced, int consumed, long minLatency, long maxLatency, long totalSum) {
      this.produced = produced;
      this.consumed = consumed;
      this.minLatency = minLatency;
      this.maxLatency = maxLatency;
      this.totalLatencySum = totalSum;
    }

    public int consumed() {
      return consumed;
    }

    public int produced() {
      return produced;
    }

    public long minLatency() {
      return minLatency;
    }

    public long maxLatency() {
      return maxLatency;
    }

    public long totalLatencySum() {
      return totalLatencySum;
    }

    /**
     * Integer division truncates, so a total of 1005 over 10 consumed gives 100. Zero consumed
     * returns 0 rather than dividing by zero.
     */
    @JsonProperty
    public long avgLatency() {
      if (consumed != 0) {
        return totalLatencySum / consumed;
      }
      return 0;
    }

    /**
     * Adds the counts and the latency sum, and widens the min/max range. For example, min 5 and
     * max 20 merged with min 3 and max 15 gives min 3 and max 20.
     */
    public void addNew(int produced, int consumed, long minLatency, long maxLatency, long totalSum) {
      this.produced += produced;
      this.consumed += consumed;
      if (this.minLatency > minLatency)
        this.minLatency = minLatency;

      if (this.maxLatency < maxLatency)
        this.maxLatency = maxLatency;

      this.totalLatencySum += totalSum;
    }

    @Override
    public int hashCode() {
      // Hashes the same five fields that equals compares, including the unserialised latency sum.
      return Objects.hash(produced, consumed, minLatency, maxLatency, totalLatencySum);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      LatencyCountMetrics that = (LatencyCountMetrics) o;
      return produced == that.produced && consumed == that.consumed && minLatency == that.minLatency && maxLatency == that.maxLatency && totalLatencySum == that.totalLatencySum;
    }

  }
}

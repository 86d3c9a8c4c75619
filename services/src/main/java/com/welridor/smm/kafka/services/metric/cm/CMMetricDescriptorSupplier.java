/*
 * Supplies MetricDescriptor objects for Kafka brokers, hosts, disks, topics, partitions,
 * producers, consumer groups and Kafka Connect workers and tasks. Each one pairs a metric
 * expression string and value type with a map of query tags that selects the series it applies to.
 * Every descriptor is built fresh on each call through MetricUtils.createMetric, and small helpers
 * assemble the tag map from a category value, the serviceName given at construction and wildcard
 * "%" values. The constructor also builds a short list of indexable descriptors, each with an
 * index key tag and a set of immutable tags. The lookup methods at the end match any descriptor
 * against that list and report whether it is indexed, its index key, its immutable tags, and
 * whether it filters on nothing but the index key.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welridor.smm.kafka.services.metric.AbstractMetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricName;
import com.welridor.smm.kafka.services.metric.MetricValueType;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import static com.welridor.smm.kafka.services.metric.MetricUtils.createMetric;

/**
 * Final subclass of AbstractMetricDescriptorSupplier whose instance state (serviceName and three
 * lists) is held in final fields assigned only in the constructor; every descriptor-producing
 * override builds a new tag map and a new descriptor per call, so callers can alter what they
 * receive without affecting later calls.
 */
public final class CMMetricDescriptorSupplier extends AbstractMetricDescriptorSupplier {
  //List of tag keys
  static final String CATEGORY = "category";
  static final String CM_TOPIC= "kafkaTopicName";
  static final String CM_PARTITION_NUMBER= "kafkaPartitionId";
  static final String CM_CLIENT_ID = "kafkaClientId";
  static final String CM_CONSUMER_GROUP = "kafkaConsumerGroup";
  static final String CM_CONNECTOR_NAME = "kafkaConnectConnectorName";
  static final String CM_CONNECTOR_TASK_ID = "kafkaConnectConnectorTaskId";
  /**
   * Key under which every service-scoped helper stores serviceName; the host and disk helpers do
   * not add it.
   */
  static final String CM_SERVICE_NAME = "serviceName";
  /**
   * Key that connectRoleTypeAndAnyHostNameQueryTags sets to CONNECT_ROLE_TYPE for worker-level
   * Connect queries.
   */
  static final String ROLE_TYPE = "roleType";

  // List of tag values
  //used for aggregated metrics at the service level such as TOTAL_BYTES_RECEIVED_ACROSS_KAFKA_BROKER_TOPICS
  static final String SERVICE_CATEGORY = "SERVICE";
  //used for topic level metrics such as kafka_bytes_received_rate
  static final String KAFKA_BROKER_TOPIC_CATEGORY = "KAFKA_BROKER_TOPIC";
  //used for specific role such as BYTES_FETCHED_15MIN_RATE
  static final String ROLE_CATEGORY = "ROLE";
  /**
   * Category for host-wide queries; hostCategoryQueryTags puts it as the only entry in its map.
   */
  static final String HOST_CATEGORY = "HOST";
  /**
   * Category for disk queries, paired with LOGICAL_PARTITION in
   * diskCategoryAndLogicalPartitionQueryTags.
   */
  static final String DISK_CATEGORY = "DISK";

  // connector related category
  static final String CONNECTOR_TASK_CATEGORY = "KAFKA_CONNECT_CONNECTOR_TASK_METRICS";
  /**
   * The source, sink and error categories reach connectorTaskQueryTags as its second argument, so
   * a task metric's category is decided by which method builds it; any category in the caller's
   * tags is overwritten.
   */
  static final String CONNECTOR_SOURCE_TASK_CATEGORY = "KAFKA_CONNECT_CONNECTOR_SOURCE_TASK_METRICS";
  static final String CONNECTOR_SINK_TASK_CATEGORY = "KAFKA_CONNECT_CONNECTOR_SINK_TASK_METRICS";
  static final String CONNECTOR_TASK_ERROR_CATEGORY = "KAFKA_CONNECT_CONNECTOR_TASK_ERROR_METRICS";

  /**
   * Tag key that disk queries set to the string "false"; diskCategoryAndLogicalPartitionQueryTags
   * is its only writer in this class.
   */
  static final String LOGICAL_PARTITION = "logicalPartition";

  /**
   * Package-visible expression used as the metric name by groupLag; it wraps a rate series in
   * stats(..., counter) and is paired with AggregateFunction.SUM and the caller's tags plus
   * serviceName.
   */
  static final String GROUP_LAG = "stats(kafka_consumer_group_lag_rate, counter)";
  /**
   * Same form as GROUP_LAG, used by groupCommittedOffset with LONG values and
   * AggregateFunction.SUM.
   */
  static final String GROUP_COMMITTED_OFFSET = "stats(kafka_consumer_group_committed_offset_rate, counter)";

  /**
   * A fixed descriptor built once when the class loads, named dummy, with an empty tag set, DOUBLE
   * values and the false flag passed to MetricName.from.
   */
  static final MetricDescriptor DUMMY_METRIC_DESCRIPTOR = MetricDescriptor.newBuilder()
                                                                          .build(MetricName.from("dummy", Collections.emptySortedSet(),
                                                                                                 MetricValueType.DOUBLE, false));

  /**
   * Value of the roleType tag for Connect worker queries built by
   * connectRoleTypeAndAnyHostNameQueryTags.
   */
  private static final String CONNECT_ROLE_TYPE = "KAFKA_CONNECT";

  /**
   * Written into every service-scoped tag map under CM_SERVICE_NAME, including the immutable tags
   * of the indexable entries, so it must be assigned before those entries are built.
   */
  private final String serviceName;

  /**
   * Every entry from getIndexableDescriptors in insertion order; the two lists below are filtered
   * from it once in the constructor, and together they hold each entry exactly once because their
   * predicates are complements.
   */
  private final List<IndexableMetricDescriptor> indexableDescriptors;
  /**
   * Entries whose immutable tag map is non-null and non-empty;
   * findMatchingIndexableMetricDescriptor scans these first and requires the queried descriptor to
   * carry all their immutable pairs.
   */
  private final List<IndexableMetricDescriptor> descriptorsWithNonEmptyImmutableTags;
  /**
   * Entries with null or empty immutable tags; scanned only when the first list yields no match,
   * and matched on metric name and aggregate function alone.
   */
  private final List<IndexableMetricDescriptor> descriptorsWithEmptyImmutableTags;

  @VisibleForTesting
  public CMMetricDescriptorSupplier(String serviceName) {
    // Must come first: getIndexableDescriptors calls tag helpers that read this field, and if it
    // ran earlier the blank final would still read as null and null would be stored as the
    // serviceName tag of every indexable entry.
    this.serviceName = serviceName;

    // The two collect methods below stream this field, so it has to be assigned before them or
    // they would throw NullPointerException.
    this.indexableDescriptors = getIndexableDescriptors();
    this.descriptorsWithEmptyImmutableTags = collectDescriptorsWithEmptyImmutableTags();
    this.descriptorsWithNonEmptyImmutableTags = collectDescriptorsWithNonEmptyImmutableTags();
  }

  /**
   * Returns a new mutable map each call holding only category=HOST, with no serviceName entry.
   */
  private static Map<String, String> hostCategoryQueryTags() {
    Map<String, String> newQueryTags = new HashMap<>();
    newQueryTags.put(CATEGORY, HOST_CATEGORY);
    return newQueryTags;
  }

  /**
   * Returns a new map with category=DISK and logicalPartition set to the string "false"; no
   * serviceName entry is added.
   */
  private static Map<String, String> diskCategoryAndLogicalPartitionQueryTags() {
    Map<String, String> newQueryTags = new HashMap<>();
    newQueryTags.put(CATEGORY, DISK_CATEGORY);
    newQueryTags.put(LOGICAL_PARTITION, "false");
    return newQueryTags;
  }

  /**
   * Keeps entries whose immutable tags are non-null and non-empty, in the order of
   * indexableDescriptors; the null test runs first so isEmpty is never called on null.
   */
  private List<IndexableMetricDescriptor> collectDescriptorsWithNonEmptyImmutableTags() {
    return indexableDescriptors.stream()
                               .filter(entry -> entry.getImmutableQueryTags() != null && !entry.getImmutableQueryTags()
                                                                                               .isEmpty())
                               .collect(Collectors.toList());
  }

  /**
   * Exact complement of the filter above: an entry lands here when its immutable tags are null or
   * empty.
   */
  private List<IndexableMetricDescriptor> collectDescriptorsWithEmptyImmutableTags() {
    return indexableDescriptors.stream()
                               .filter(entry -> entry.getImmutableQueryTags() == null || entry.getImmutableQueryTags()
                                                                                              .isEmpty())
                               .collect(Collectors.toList());
  }

  /**
   * Builds the indexable entries. Each pairs a descriptor built with wildcard tags with the name
   * of the tag it is indexed by and the immutable tags a query must carry to match it. The
   * immutable maps come from the same helpers applied to an empty map, so they hold the fixed
   * category and serviceName part of the descriptor's tags without the wildcard ones.
   */
  private List<IndexableMetricDescriptor> getIndexableDescriptors() {
    // ImmutableMap input is acceptable because every tag helper copies its argument into a new
    // HashMap before adding keys.
    Map<String, String> topicTags = ImmutableMap.of("topic", "%");
    // Three wildcard keys for the producer entry; clientId is its index key, while topic and
    // partition stay "%".
    Map<String, String> clientTags = ImmutableMap.of("topic", "%", "clientId", "%", "partition", "%");
    List<IndexableMetricDescriptor> indexableMetricDescriptors = new ArrayList<>();
    // Trace for this entry: the descriptor carries {topic=%, category=KAFKA_BROKER_TOPIC,
    // serviceName=s}, the index key is topic, and the immutable tags are
    // {category=KAFKA_BROKER_TOPIC, serviceName=s}, where s is the constructor's serviceName.
    indexableMetricDescriptors.add(new IndexableMetricDescriptor(topicBytesOutSum(topicTags), "topic",
                                                                 addServiceNameAndTopicCategoryQueryTags(Maps.newHashMap())));
    indexableMetricDescriptors.add(new IndexableMetricDescriptor(topicBytesInSum(topicTags), "topic",
                                                                 addServiceNameAndTopicCategoryQueryTags(Maps.newHashMap())));
    indexableMetricDescriptors.add(new IndexableMetricDescriptor(topicMessagesInSum(topicTags), "topic",
                                                                 addServiceNameAndTopicCategoryQueryTags(Maps.newHashMap())));
    // The producer entry's immutable tags hold only serviceName, since addServiceNameQueryTags
    // adds no category; a matching query therefore needs just the right serviceName pair.
    indexableMetricDescriptors.add(new IndexableMetricDescriptor(producerMessagesInSum(clientTags), "clientId",
                                                                 addServiceNameQueryTags(Maps.newHashMap())));
    return indexableMetricDescriptors;
  }

  /**
   * Copies the caller's map before adding, so the argument is left unchanged and may be immutable.
   * category and serviceName overwrite any values already under those keys; for example
   * {topic=orders, category=X} becomes {topic=orders, category=KAFKA_BROKER_TOPIC, serviceName=s}.
   */
  private Map<String, String> addServiceNameAndTopicCategoryQueryTags(Map<String, String> queryTags) {
    Map<String, String> newQueryTags = new HashMap<>(queryTags);
    newQueryTags.put(CATEGORY, KAFKA_BROKER_TOPIC_CATEGORY);
    newQueryTags.put(CM_SERVICE_NAME, serviceName);
    return newQueryTags;
  }

  /**
   * Shorthand for the role helper on an empty map, giving exactly {category=ROLE, serviceName=s};
   * used by every broker-level and the cluster byte-sum descriptors.
   */
  private Map<String, String> serviceNameAndRoleCategoryQueryTags() {
    return addServiceNameAndRoleCategoryQueryTags(new HashMap<>());
  }

  /**
   * Same copy-then-overwrite pattern as the topic helper, but with category ROLE;
   * connectRoleTypeAndAnyHostNameQueryTags feeds its own map through here.
   */
  private Map<String, String> addServiceNameAndRoleCategoryQueryTags(Map<String, String> queryTags) {
    Map<String, String> newQueryTags = new HashMap<>(queryTags);
    newQueryTags.put(CATEGORY, ROLE_CATEGORY);
    newQueryTags.put(CM_SERVICE_NAME, serviceName);
    return newQueryTags;
  }

  /**
   * Builds exactly {category=SERVICE, serviceName=s} for the cluster-wide expressions already
   * summed across brokers.
   */
  private Map<String, String> serviceNameAndCategoryQueryTags () {
    Map<String, String> newQueryTags = new HashMap<>();
    newQueryTags.put(CATEGORY, SERVICE_CATEGORY);
    newQueryTags.put(CM_SERVICE_NAME, serviceName);
    return newQueryTags;
  }

  /**
   * Adds only serviceName to a copy of the caller's tags, so topic, partition, clientId or group
   * keys pass through untouched and no category is set.
   */
  private Map<String, String> addServiceNameQueryTags(Map<String, String> queryTags) {
    Map<String, String> newQueryTags = new HashMap<>(queryTags);
    newQueryTags.put(CM_SERVICE_NAME, serviceName);
    return newQueryTags;
  }

  /**
   * Besides category and serviceName, it sets hostname to "%", replacing any hostname in the
   * caller's tags; caller keys such as the connector name or task id pass through.
   */
  private Map<String, String> connectorTaskQueryTags(Map<String, String> queryTags, String category) {
    Map<String, String> newQueryTags = new HashMap<>(queryTags);
    newQueryTags.put(CATEGORY, category);
    newQueryTags.put(CM_SERVICE_NAME, serviceName);
    // match any host name
    newQueryTags.put("hostname", "%");
    return newQueryTags;
  }

  /**
   * hostname and roleType are put first, then the map goes through
   * addServiceNameAndRoleCategoryQueryTags, which copies it and adds category ROLE and
   * serviceName, giving four keys in all.
   */
  private Map<String, String> connectRoleTypeAndAnyHostNameQueryTags() {
    Map<String, String> newQueryTags = new HashMap<>();
    newQueryTags.put("hostname", "%");
    newQueryTags.put(ROLE_TYPE, CONNECT_ROLE_TYPE);
    return addServiceNameAndRoleCategoryQueryTags(newQueryTags);
  }

  /**
   * Maps each name in PRODUCER_TP_TAG to "%"; repeated names collapse into one key, and an empty
   * tag list gives an empty map, to which the producer overloads then add only serviceName.
   */
  private Map<String, String> createAllProducerTpTags() {
    Map<String, String> queryTags = new HashMap<>();
    for (String tag : CMMetricDescriptorSupplier.PRODUCER_TP_TAG) {
      queryTags.put(tag, "%");
    }
    return queryTags;
  }

  private Map<String, String> serviceNameQueryTags() {
    return addServiceNameQueryTags(new HashMap<>());
  }

  /**
   * Broker-level descriptors from here through zookeeperSessionExpiryRate all use {category=ROLE,
   * serviceName=s}. The three cumulative ones, bytes in, bytes out and messages in, use
   * counter_sum expressions with LONG values and pass true to createMetric; the rest use the
   * three-argument overload.
   */
  @Override
  public MetricDescriptor brokerBytesInSum() {
    return createMetric("counter_sum(kafka_bytes_received_rate)", MetricValueType.LONG,
                        serviceNameAndRoleCategoryQueryTags(), true);
  }

  @Override
  public MetricDescriptor brokerBytesInRate() {
    return createMetric("kafka_bytes_received_15min_rate", MetricValueType.FLOAT, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerBytesOutSum() {
    return createMetric("counter_sum(kafka_bytes_fetched_rate)", MetricValueType.LONG,
                        serviceNameAndRoleCategoryQueryTags(), true);
  }

  @Override
  public MetricDescriptor brokerBytesOutRate() {
    return createMetric("kafka_bytes_fetched_15min_rate", MetricValueType.FLOAT, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerMessagesInSum() {
    return createMetric("counter_sum(kafka_messages_received_rate)", MetricValueType.LONG,
                        serviceNameAndRoleCategoryQueryTags(), true);
  }

  @Override
  public MetricDescriptor brokerMessagesInRate() {
    return createMetric("kafka_messages_received_15min_rate", MetricValueType.FLOAT, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerIsrShrinksRate() {
    return createMetric("kafka_isr_shrinks_15min_rate", MetricValueType.FLOAT, serviceNameAndRoleCategoryQueryTags());
  }

  /**
   * Counts use INT where rates use FLOAT and the 99th-percentile latencies use DOUBLE.
   */
  @Override
  public MetricDescriptor brokerPartitionCount() {
    return createMetric("kafka_partitions", MetricValueType.INT, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerLeaderCount() {
    return createMetric("kafka_leader_replicas", MetricValueType.INT, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerNetworkProcessorAvgIdlePercent() {
    return createMetric("kafka_network_processor_avg_idle", MetricValueType.FLOAT, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerProduceRequestRate() {
    return createMetric("kafka_total_produce_requests_per_sec_15min_rate", MetricValueType.FLOAT, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerProduceRequestLatency() {
    return createMetric("kafka_produce_total_time_99th_percentile", MetricValueType.DOUBLE, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerFetchConsumerRequestLatency() {
    return createMetric("kafka_fetch_consumer_total_time_99th_percentile", MetricValueType.DOUBLE, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor brokerRequestHandlerPoolAvgIdlePercent() {
    return createMetric("kafka_request_handler_avg_idle_15min_rate", MetricValueType.FLOAT, serviceNameAndRoleCategoryQueryTags());
  }

  @Override
  public MetricDescriptor zookeeperSessionExpiryRate() {
    return createMetric("kafka_zookeeper_expires_15min_rate", MetricValueType.FLOAT, serviceNameAndRoleCategoryQueryTags());
  }

  /**
   * Host metrics from here through diskPercent carry only category=HOST, with no serviceName
   * entry, and pass no aggregate function.
   */
  @Override
  public MetricDescriptor cpuIdle() {
    return createMetric("cpu_idle_rate", MetricValueType.FLOAT, hostCategoryQueryTags());
  }

  @Override
  public MetricDescriptor cpuPercentage() {
    return createMetric("cpu_percent", MetricValueType.FLOAT, hostCategoryQueryTags());
  }

  @Override
  public MetricDescriptor loadFive() {
    return createMetric("load_5", MetricValueType.FLOAT, hostCategoryQueryTags());
  }

  /**
   * The expression subtracts used from total memory; for example a total of 16 and a used value of
   * 12 give 4.
   */
  @Override
  public MetricDescriptor memFree() {
    return createMetric("physical_memory_total - physical_memory_used", MetricValueType.FLOAT, hostCategoryQueryTags());
  }

  @Override
  public MetricDescriptor memTotal() {
    return createMetric("physical_memory_total", MetricValueType.FLOAT, hostCategoryQueryTags());
  }

  /**
   * Free memory as a percentage of total; with total 16 and used 12 it works out to 100 * 4 / 16 =
   * 25.
   */
  @Override
  public MetricDescriptor memFreePercent() {
    return createMetric("100 * (physical_memory_total - physical_memory_used) / physical_memory_total", MetricValueType.FLOAT, hostCategoryQueryTags());
  }

  /**
   * Used share of capacity summed across directories, queried under the HOST category rather than
   * DISK; for example 300 used of 1200 gives 100 * 300 / 1200 = 25.
   */
  @Override
  public MetricDescriptor diskPercent() {
    return createMetric("100 * total_capacity_used_across_directories / total_capacity_across_directories", MetricValueType.FLOAT, hostCategoryQueryTags());
  }

  /**
   * Disk throughput uses the DISK category with logicalPartition=false and asks for
   * AggregateFunction.SUM across the matched series; diskReadBps follows the same pattern.
   */
  @Override
  public MetricDescriptor diskWriteBps() {
    return createMetric("write_bytes_rate", MetricValueType.FLOAT, diskCategoryAndLogicalPartitionQueryTags(), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor diskReadBps() {
    return createMetric("read_bytes_rate", MetricValueType.FLOAT, diskCategoryAndLogicalPartitionQueryTags(), AggregateFunction.SUM);
  }

  /**
   * Same expression and ROLE tags as brokerBytesInSum, but built through the five-argument
   * overload with AggregateFunction.SUM; clusterBytesOutSum mirrors it for fetched bytes.
   */
  @Override
  public MetricDescriptor clusterBytesInSum() {
    return createMetric("counter_sum(kafka_bytes_received_rate)", MetricValueType.LONG,
                        true, serviceNameAndRoleCategoryQueryTags(), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor clusterBytesOutSum() {
    return createMetric("counter_sum(kafka_bytes_fetched_rate)", MetricValueType.LONG,
                        true, serviceNameAndRoleCategoryQueryTags(), AggregateFunction.SUM);
  }

  /**
   * Cluster-wide rates from here through underReplicatedPartitions use {category=SERVICE,
   * serviceName=s} with expressions already totalled across brokers, so no aggregate function is
   * passed; uncleanLeaderElectionsGauge is the exception.
   */
  @Override
  public MetricDescriptor clusterProduceRequestRate() {
    return createMetric("total_kafka_total_produce_requests_per_sec_15min_rate_across_kafka_brokers", MetricValueType.FLOAT, serviceNameAndCategoryQueryTags());
  }

  @Override
  public MetricDescriptor clusterFetchRequestRate() {
    return createMetric("total_kafka_total_fetch_requests_per_sec_15min_rate_across_kafka_brokers", MetricValueType.FLOAT, serviceNameAndCategoryQueryTags());
  }

  @Override
  public MetricDescriptor clusterRequestHandlerPoolAvgIdlePercent() {
    return createMetric("kafka_request_handler_avg_idle_15min_rate_across_kafka_brokers", MetricValueType.FLOAT, serviceNameAndCategoryQueryTags());
  }

  @Override
  public MetricDescriptor clusterNetworkProcessorAvgIdlePercent() {
    return createMetric("kafka_network_processor_avg_idle_across_kafka_brokers", MetricValueType.FLOAT, serviceNameAndCategoryQueryTags());
  }

  @Override
  public MetricDescriptor leaderElectionRate() {
    return createMetric("total_kafka_leader_election_15min_rate_across_kafka_brokers", MetricValueType.FLOAT, serviceNameAndCategoryQueryTags());
  }

  /**
   * Uses SHORT as its value type, unlike the INT and FLOAT cluster values around it.
   */
  @Override
  public MetricDescriptor activeControllerCount() {
    return createMetric("total_kafka_active_controller_across_kafka_brokers", MetricValueType.SHORT, serviceNameAndCategoryQueryTags());
  }

  /**
   * Tags hold only serviceName, with no category, and the counter_delta expression is summed with
   * AggregateFunction.SUM.
   */
  @Override
  public MetricDescriptor uncleanLeaderElectionsGauge() {
    return createMetric("counter_delta(kafka_unclean_leader_elections_rate)", MetricValueType.INT, serviceNameQueryTags(), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor totalOfflinePartitionsCount() {
    return createMetric("total_kafka_offline_partitions_across_kafka_brokers", MetricValueType.INT, serviceNameAndCategoryQueryTags());
  }

  @Override
  public MetricDescriptor underReplicatedPartitions() {
    return createMetric("total_kafka_under_replicated_partitions_across_kafka_brokers", MetricValueType.INT, serviceNameAndCategoryQueryTags());
  }

  // Indexable on topic
  @Override
  public MetricDescriptor topicMessagesInGauge(Map<String, String> queryTags) {
    // Reads counter_delta of the same series that topicMessagesInSum reads through counter_sum,
    // and omits the boolean argument; getIndexableDescriptors registers the Sum form, not this
    // one.
    return createMetric("counter_delta(kafka_messages_received_rate)", MetricValueType.LONG,
                        addServiceNameAndTopicCategoryQueryTags(queryTags), AggregateFunction.SUM);
  }

  /**
   * Registered as an indexable entry keyed on topic; a caller passing {topic=orders} gets tags
   * {topic=orders, category=KAFKA_BROKER_TOPIC, serviceName=s}, which contain that entry's
   * immutable pairs.
   */
  @Override
  public MetricDescriptor topicMessagesInSum(Map<String, String> queryTags) {
    return createMetric("counter_sum(kafka_messages_received_rate)", MetricValueType.LONG,
                        true, addServiceNameAndTopicCategoryQueryTags(queryTags), AggregateFunction.SUM);
  }

  // Indexable on client
  @Override
  public MetricDescriptor producerMessagesInGauge() {
    // Defaults every PRODUCER_TP_TAG key to "%" and delegates to the map overload, which adds
    // serviceName.
    return producerMessagesInGauge(createAllProducerTpTags());
  }

  @Override
  public MetricDescriptor producerMessagesInSum() {
    // Same wildcard default as the gauge above; the delegated overload builds the descriptor form
    // registered as the clientId-indexed entry.
    return producerMessagesInSum(createAllProducerTpTags());
  }
  
  /**
   * Only serviceName is added, so the caller's topic, clientId and partition values decide which
   * producer series are summed.
   */
  @Override
  public MetricDescriptor producerMessagesInGauge(Map<String, String> queryTags) {
    return createMetric("counter_delta(kafka_messages_received_from_producer_rate)", MetricValueType.LONG,
                        addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  /**
   * With {topic=%, clientId=app1, partition=%} the result matches the producer indexable entry,
   * and isQueriedOnlyByIndexKey returns true because only the clientId value is not a wildcard.
   */
  @Override
  public MetricDescriptor producerMessagesInSum(Map<String, String> queryTags) {
    return createMetric("counter_sum(kafka_messages_received_from_producer_rate)", MetricValueType.LONG,
                        true, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  /**
   * Uses addServiceNameQueryTags with no category, unlike the topic Gauge and Sum forms, which add
   * KAFKA_BROKER_TOPIC; the expression is already totalled across topics.
   */
  @Override
  public MetricDescriptor topicMessagesInRate(Map<String, String> queryTags) {
    return createMetric("total_kafka_messages_received_15min_rate_across_kafka_broker_topics",
                        MetricValueType.FLOAT, addServiceNameQueryTags(queryTags));
  }

  /**
   * Delta counterpart of topicBytesInSum, under the same topic category and serviceName, summed
   * with AggregateFunction.SUM.
   */
  @Override
  public MetricDescriptor topicBytesInGauge(Map<String, String> queryTags) {
    return createMetric("counter_delta(kafka_bytes_received_rate)", MetricValueType.LONG,
                        addServiceNameAndTopicCategoryQueryTags(queryTags), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor topicBytesInSum(Map<String, String> queryTags) {
    return createMetric("counter_sum(kafka_bytes_received_rate)", MetricValueType.LONG,
                        true, addServiceNameAndTopicCategoryQueryTags(queryTags), AggregateFunction.SUM);
  }

  /**
   * Like topicMessagesInRate, only serviceName is added, and no aggregate function is passed.
   */
  @Override
  public MetricDescriptor topicBytesInRate(Map<String, String> queryTags) {
    return createMetric("total_kafka_bytes_received_15min_rate_across_kafka_broker_topics", MetricValueType.FLOAT, addServiceNameQueryTags(queryTags));
  }

  /**
   * Delta counterpart of topicBytesOutSum; same tag helper and SUM aggregate.
   */
  @Override
  public MetricDescriptor topicBytesOutGauge(Map<String, String> queryTags) {
    return createMetric("counter_delta(kafka_bytes_fetched_rate)", MetricValueType.LONG,
                        addServiceNameAndTopicCategoryQueryTags(queryTags), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor topicBytesOutSum(Map<String, String> queryTags) {
    return createMetric("counter_sum(kafka_bytes_fetched_rate)", MetricValueType.LONG,
                        true, addServiceNameAndTopicCategoryQueryTags(queryTags), AggregateFunction.SUM);
  }

  /**
   * Across-topics rate with serviceName only, matching the pattern of the other topic rate
   * methods.
   */
  @Override
  public MetricDescriptor topicBytesOutRate(Map<String, String> queryTags) {
    return createMetric("total_kafka_bytes_fetched_15min_rate_across_kafka_broker_topics", MetricValueType.FLOAT, addServiceNameQueryTags(queryTags));
  }

  /**
   * Caller tags, for example a group or topic filter, pass through with serviceName added, and the
   * lag series are summed.
   */
  @Override
  public MetricDescriptor groupLag(Map<String, String> queryTags) {
    return createMetric(GROUP_LAG, MetricValueType.LONG, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor groupCommittedOffset(Map<String, String> queryTags) {
    return createMetric(GROUP_COMMITTED_OFFSET, MetricValueType.LONG, addServiceNameQueryTags(queryTags),
                        AggregateFunction.SUM);
  }

  /**
   * Partition-level byte metrics from here to topicPartitionBytesOutRate add only serviceName; the
   * Sum forms are LONG and pass true, the 15-minute rate forms are FLOAT, and all four request
   * AggregateFunction.SUM.
   */
  @Override
  public MetricDescriptor topicPartitionBytesInSum(Map<String, String> queryTags) {
    return createMetric("counter_sum(kafka_bytes_received_by_partition_rate)", MetricValueType.LONG, true, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor topicPartitionBytesInRate(Map<String, String> queryTags) {
    return createMetric("kafka_bytes_received_by_partition_15min_rate", MetricValueType.FLOAT, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor topicPartitionBytesOutSum(Map<String, String> queryTags) {
    return createMetric("counter_sum(kafka_bytes_fetched_by_partition_rate)", MetricValueType.LONG, true, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor topicPartitionBytesOutRate(Map<String, String> queryTags) {
    return createMetric("kafka_bytes_fetched_by_partition_15min_rate", MetricValueType.FLOAT, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  /**
   * Replica, in-sync replica and under-replicated counts are INT values summed over whatever
   * partitions the caller's tags select.
   */
  @Override
  public MetricDescriptor topicPartitionReplicasCount(Map<String, String> queryTags) {
    return createMetric("kafka_replicas_count", MetricValueType.INT, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor topicPartitionInSyncReplicasCount(Map<String, String> queryTags) {
    return createMetric("kafka_in_sync_replicas_count", MetricValueType.INT, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  @Override
  public MetricDescriptor topicPartitionUnderReplicated(Map<String, String> queryTags) {
    return createMetric("kafka_under_replicated_count", MetricValueType.INT, addServiceNameQueryTags(queryTags), AggregateFunction.SUM);
  }

  /**
   * Worker-level Connect metrics from here through workerTimeSinceLastRebalanceMs take last(...)
   * of a series, pass true to createMetric and use the four-key role, roleType and any-host tag
   * map.
   */
  @Override
  public MetricDescriptor connectWorkerUptime() {
    return createMetric("last(uptime)", MetricValueType.DOUBLE, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor connectorCount() {
    return createMetric("last(kafka_connect_connector_count)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor connectorStartupAttemptsTotal() {
    return createMetric("last(kafka_connect_connector_startup_attempts_total)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor connectorStartupFailureTotal() {
    return createMetric("last(kafka_connect_connector_startup_failure_total)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor connectorTaskCount() {
    return createMetric("last(kafka_connect_task_count)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor connectorTaskStartupAttemptsTotal() {
    return createMetric("last(kafka_connect_task_startup_attempts_total)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor connectorTaskStartupFailureTotal() {
    return createMetric("last(kafka_connect_task_startup_failure_total)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor connectorTaskStartupSuccessTotal() {
    return createMetric("last(kafka_connect_task_startup_success_total)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor workerCompletedRebalancesTotal() {
    return createMetric("last(kafka_connect_completed_rebalances_total)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor workerRebalanceAvgTimeMs() {
    return createMetric("last(kafka_connect_rebalance_avg_time_ms)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor workerRebalanceMaxTimeMs() {
    return createMetric("last(kafka_connect_rebalance_max_time_ms)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor workerEpoch() {
    return createMetric("last(kafka_connect_epoch)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  /**
   * Uses SHORT where the other worker metrics use LONG or DOUBLE.
   */
  @Override
  public MetricDescriptor workerRebalancing() {
    return createMetric("last(kafka_connect_rebalancing)", MetricValueType.SHORT, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  @Override
  public MetricDescriptor workerTimeSinceLastRebalanceMs() {
    return createMetric("last(kafka_connect_time_since_last_rebalance_ms)", MetricValueType.LONG, connectRoleTypeAndAnyHostNameQueryTags(), true);
  }

  /**
   * Task metrics from here through connectorTaskBatchSizeMax add CONNECTOR_TASK_CATEGORY,
   * serviceName and hostname=% to the caller's connectorTaskTags; times are LONG while ratios,
   * percentages and batch sizes are DOUBLE.
   */
  @Override
  public MetricDescriptor connectorTaskOffsetCommitAvgTimeMs(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_metrics_offset_commit_avg_time_ms)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskOffsetCommitMaxTimeMs(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_metrics_offset_commit_max_time_ms)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskOffsetCommitSuccessPercentage(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_metrics_offset_commit_success_percentage)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskOffsetCommitFailurePercentage(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_metrics_offset_commit_failure_percentage)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskRunningRatio(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_metrics_running_ratio)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskPauseRatio(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_metrics_pause_ratio)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskBatchSizeAvg(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_metrics_batch_size_avg)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskBatchSizeMax(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_metrics_batch_size_max)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_CATEGORY), true);
  }

  /**
   * Source-task metrics use CONNECTOR_SOURCE_TASK_CATEGORY; rates are DOUBLE while times, totals
   * and active counts are LONG.
   */
  @Override
  public MetricDescriptor connectorSourceTaskRecordWriteRate(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_source_record_write_rate)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSourceTaskPollBatchSizeAvgTimeMs(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_poll_batch_avg_time_ms)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSourceTaskPollBatchSizeMaxTimeMs(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_poll_batch_max_time_ms)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSourceTaskSourceRecordWriteTotal(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_source_record_write_total)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSourceTaskSourceRecordPollTotal(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_source_record_poll_total)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSourceTaskSourceRecordPollRate(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_source_record_poll_rate)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSourceTaskSourceRecordActiveCount(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_source_record_active_count)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSourceTaskSourceRecordActiveCountMax(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_source_record_active_count_max)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSourceTaskSourceRecordActiveCountAvg(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_source_task_metrics_source_record_active_count_avg)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SOURCE_TASK_CATEGORY), true);
  }

  /**
   * Sink-task metrics use CONNECTOR_SINK_TASK_CATEGORY, with the send rate as DOUBLE and the rest
   * LONG.
   */
  @Override
  public MetricDescriptor connectorSinkTaskPartitionCount(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_sink_task_metrics_partition_count)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SINK_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSinkTaskSinkRecordLagMax(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_sink_task_metrics_sink_record_lag_max)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SINK_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSinkTaskSinkRecordSendRate(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_sink_task_metrics_sink_record_send_rate)", MetricValueType.DOUBLE, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SINK_TASK_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorSinkTaskPutBatchSizeAvgTimeMs(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_sink_task_metrics_put_batch_avg_time_ms)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_SINK_TASK_CATEGORY), true);
  }

  /**
   * Error metrics from here to the end of the group use CONNECTOR_TASK_ERROR_CATEGORY, all LONG,
   * including the last-error timestamp.
   */
  @Override
  public MetricDescriptor connectorTaskLastErrorTimeStamp(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_error_metrics_last_error_timestamp)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_ERROR_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskTotalRecordFailures(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_error_metrics_total_record_failures)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_ERROR_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskTotalRecordErrors(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_error_metrics_total_record_errors)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_ERROR_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskTotalRecordSkipped(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_error_metrics_total_records_skipped)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_ERROR_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskTotalRetries(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_error_metrics_total_retries)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_ERROR_CATEGORY), true);
  }

  @Override
  public MetricDescriptor connectorTaskTotalErrorsLogged(Map<String, String> connectorTaskTags) {
    return createMetric("last(kafka_connect_connector_task_error_metrics_total_errors_logged)", MetricValueType.LONG, connectorTaskQueryTags(connectorTaskTags, CONNECTOR_TASK_ERROR_CATEGORY), true);
  }

  /**
   * Looks up the {@link IndexableMetricDescriptor} matching the given {@link MetricDescriptor} and returns its
   * immutable query tags.
   *
   * @param metricDescriptor to be searched in the list of all possible indexable descriptors
   * @return the immutable query tags of the matching indexable descriptor, or empty if none matches
   */
  @Override
  public Optional<Map<String, String>>  getImmutableQueryTags(MetricDescriptor metricDescriptor) {
    // Returns the matched entry's own map; for a producer-message-sum query this is
    // {serviceName=s}, and for a topic byte or message sum it is {category=KAFKA_BROKER_TOPIC,
    // serviceName=s}.
    Optional<IndexableMetricDescriptor> indexableMetricDescriptorOptional = findMatchingIndexableMetricDescriptor(metricDescriptor);
    return indexableMetricDescriptorOptional.isPresent() ?
            Optional.of(indexableMetricDescriptorOptional.get().getImmutableQueryTags()) :
            Optional.empty();
  }

  /**
   * True exactly when findMatchingIndexableMetricDescriptor finds an entry under its name,
   * aggregate function and immutable-tag rules.
   */
  @Override
  public boolean isDescriptorIndexed(MetricDescriptor metricDescriptor) {
    return findMatchingIndexableMetricDescriptor(metricDescriptor).isPresent();
  }

  /**
   * Tells whether a descriptor's tags narrow the query by the index key alone. With
   * topicBytesInSum({topic=orders}) the tags are {topic=orders, category=KAFKA_BROKER_TOPIC,
   * serviceName=s}; the immutable pairs and the topic key are removed, nothing is left, and the
   * result is true. Adding partition=3 leaves that pair behind, which is not "%", so the result is
   * false.
   */
  @Override
  public boolean isQueriedOnlyByIndexKey(MetricDescriptor metricDescriptor) {
    Optional<IndexableMetricDescriptor> indexableMetricDescriptorOptional = findMatchingIndexableMetricDescriptor(metricDescriptor);

    // A descriptor with no matching indexable entry is never reported as queried only by index
    // key.
    if(!indexableMetricDescriptorOptional.isPresent()) {
      return false;
    }


    IndexableMetricDescriptor indexableMetricDescriptor = indexableMetricDescriptorOptional.get();
    // A tag survives when its exact key-value pair is absent from the immutable tags and its key
    // is not the index key. Because matching already required every immutable pair, the first
    // filter removes exactly those pairs, and the index key is dropped whatever its value. Keys
    // come from a map, so toMap never sees duplicates.
    Map<String, String> nonImmutableTagsOfDescriptor = metricDescriptor.queryTags()
                                                                       .entrySet()
                                                                       .stream()
                                                                       .filter(tagEntry -> !indexableMetricDescriptor.getImmutableQueryTags()
                                                                                                                     .entrySet()
                                                                                                                     .contains(tagEntry))
                                                                       .filter(tagEntry -> !indexableMetricDescriptor.getIndexKeyTag()
                                                                                                                     .equals(tagEntry.getKey()))
                                                                       .collect(Collectors.toMap(Map.Entry::getKey,
                                                                                                 Map.Entry::getValue));

    // Every remaining tag must be the wildcard "%"; a single concrete value means the query
    // filters on something besides the index key.
    for (Map.Entry<String, String> entry : nonImmutableTagsOfDescriptor.entrySet()) {
      if(!entry.getValue().equals("%")) {
        return false;
      }
    }

    // Reached when no tags remain or all remaining ones are wildcards.
    return true;

  }

  @Override
  public Optional<String> getIndexKeyTag(MetricDescriptor metricDescriptor) {
    // Yields "topic" for the three topic entries and "clientId" for the producer entry, or empty
    // when nothing matches.
    Optional<IndexableMetricDescriptor> indexableMetricDescriptorOptional = findMatchingIndexableMetricDescriptor(metricDescriptor);
    return indexableMetricDescriptorOptional.isPresent() ?
            Optional.of(indexableMetricDescriptorOptional.get().getIndexKeyTag()) :
            Optional.empty();
  }

  /**
   * Two-pass search returning the first hit. Entries with immutable tags are tried first and must
   * match on metric name, aggregate function and containment of every immutable pair. Only if none
   * fits are the entries without immutable tags tried, on name and aggregate function alone, so a
   * more constrained entry always wins over an unconstrained one.
   */
  private Optional<IndexableMetricDescriptor> findMatchingIndexableMetricDescriptor(MetricDescriptor metricDescriptor) {
    for (IndexableMetricDescriptor indexableDescriptor : descriptorsWithNonEmptyImmutableTags) {
      MetricDescriptor possibleDescriptor = indexableDescriptor.getMetricDescriptor();

      // Both name and aggregate function must be equal before tags are considered; otherwise the
      // entry is skipped.
      if(!possibleDescriptor.metricName().equals(metricDescriptor.metricName())) {
        continue;
      }

      if(!possibleDescriptor.aggrFunction().equals(metricDescriptor.aggrFunction())) {
        continue;
      }

      // Containment, not equality: the query may carry extra tags such as topic=orders. A
      // broker-level descriptor carries category=ROLE, so it fails this check against any topic
      // entry, whose immutable pair is category=KAFKA_BROKER_TOPIC, even where the expression
      // string is the same.
      if(metricDescriptor.queryTags()
                         .entrySet()
                         .containsAll(indexableDescriptor.immutableQueryTags.entrySet())) {
        return Optional.of(indexableDescriptor);
      }
    }

    // Fallback pass over entries without immutable tags; there are no tag pairs to require, so the
    // first name and aggregate-function match is returned.
    for (IndexableMetricDescriptor indexableDescriptor : descriptorsWithEmptyImmutableTags) {
      MetricDescriptor possibleDescriptor = indexableDescriptor.getMetricDescriptor();

      if(!possibleDescriptor.metricName().equals(metricDescriptor.metricName())) {
        continue;
      }

      if(!possibleDescriptor.aggrFunction().equals(metricDescriptor.aggrFunction())) {
        continue;
      }

        return Optional.of(indexableDescriptor);
    }
    // Neither pass matched, so every caller above treats the descriptor as unindexed.
    return Optional.empty();
  }

  @VisibleForTesting
  public List<IndexableMetricDescriptor> getIndexableMetricDescriptors() {
    // Returns the list built in the constructor, the same one the two filtered lists were taken
    // from.
    return indexableDescriptors;
  }


  @Data
  public static class IndexableMetricDescriptor {

    /**
     * The descriptor whose metric name and aggregate function a query must equal to match this
     * entry.
     */
    MetricDescriptor metricDescriptor;
    /**
     * Name of the tag that isQueriedOnlyByIndexKey ignores whatever its value, and that
     * getIndexKeyTag reports.
     */
    String indexKeyTag;
    /**
     * Tag pairs a query must contain to match; null or empty places the entry in the fallback list
     * scanned second.
     */
    Map<String, String> immutableQueryTags;


    /**
     * Stores the three references as given; getIndexableDescriptors passes a newly built map for
     * each entry.
     */
    public IndexableMetricDescriptor(MetricDescriptor metricDescriptor,
                                     String indexKeyTag,
                                     Map<String, String> immutableQueryTags) {
      this.metricDescriptor = metricDescriptor;
      this.indexKeyTag = indexKeyTag;
      this.immutableQueryTags = immutableQueryTags;
    }
  }

}

/*
 * Builds lineage views that link producers, topics, partitions, leader brokers and consumer
 * groups, limited to what the caller may describe. Producer and consumer-group lineage combine
 * summed producer metrics over a time span with the describable consumer groups, then resolve
 * leader broker ids through topic metadata. Topic and topic-partition lineage take producers from
 * ProducerLineageService and consumer groups from their partition assignments. Topic-level
 * requests throw AuthorizationException when the topic cannot be described, while producer and
 * group requests drop undescribable topics from the result. The service keeps only its injected
 * collaborators, so calls share no mutable state.
 */
package com.welridor.smm.kafka.services.lineage;

import com.google.common.collect.Sets;
import com.welridor.smm.kafka.common.entities.KafkaConsumerGroup;
import com.welridor.smm.kafka.common.entities.KafkaProducer;
import com.welridor.smm.kafka.common.entities.KafkaTopic;
import com.welridor.smm.kafka.common.entities.KafkaTopicPartition;
import com.welridor.smm.kafka.common.entities.LineageForTopic;
import com.welridor.smm.kafka.common.entities.ProducerLineage;
import com.welridor.smm.kafka.common.entities.TopicPartitionLineage;
import com.welridor.smm.kafka.common.entities.TopicPartitionsToProducers;
import com.welridor.smm.kafka.services.clients.ClientState;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.ProducerMetricsService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.common.errors.InvalidKafkaMetricsApiResponse;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.security.AuthorizationException;
import com.welridor.smm.kafka.services.security.AuthorizedGroupService;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;
import com.welridor.smm.kafka.services.security.SecurityUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.SecurityContext;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

@Singleton
public class LineageService {

  private final AuthorizedGroupService authorizedGroupService;
  private final ProducerLineageService producerLineageService;
  private final ProducerMetricsService producerMetricsService;
  private final TopicManagementService topicManagementService;
  private final SMMAuthorizer authorizer;

  @Inject
  public LineageService(AuthorizedGroupService authorizedGroupService, ProducerLineageService producerLineageService,
                        ProducerMetricsService producerMetricsService, TopicManagementService topicManagementService,
                        SMMAuthorizer authorizer) {
    this.authorizedGroupService = authorizedGroupService;
    this.producerLineageService = producerLineageService;
    this.producerMetricsService = producerMetricsService;
    this.topicManagementService = topicManagementService;
    this.authorizer = authorizer;
  }

  /**
   * For one client id, each topic it wrote to within the time span that the caller may describe
   * becomes a LineageForTopic with the leader brokers of the written partitions and the ids of
   * describable groups assigned to that topic. The fourth constructor argument is null here, while
   * getLineageForConsumerGroup fills it and passes null as the third.
   */
  public ProducerLineage getLineageForProducer(String producerId, TimeSpan timeSpan, SecurityContext securityContext) {
    Collection<LineageForTopic> lineagesForTopics = new HashSet<>();

    // Get the producer metrics for a given producerId
    Collection<ProducerMetrics> producerMetrics = producerMetricsService
            .getAllProducerMetricsWithSum(ClientState.all, timeSpan);
    // outMessagesCount maps topic to partition to a map of Long values, so taking keySet gives the
    // written partitions; for example {"orders": {0: ..., 2: ...}} becomes "orders" -> {0, 2}.
    // toMap has no merge function, so the same topic coming from two metric records with this
    // client id makes collection throw IllegalStateException.
    Map<String, Set<Integer>> producedTopicsToPartitions =
            producerMetrics
                    .stream()
                    .filter(pm -> pm.clientId().equals(producerId))
                    .flatMap(pm -> pm.outMessagesCount().entrySet().stream())
                    .filter(mapEntry -> SecurityUtil.authorizeTopicDescribe(authorizer, securityContext, mapEntry.getKey()))
                    .collect(toMap(Map.Entry::getKey, x -> x.getValue().keySet()));

    // The groups are fetched once and reused for every topic in the loop below.
    Collection<ConsumerGroupInfo> consumerGroups =
            authorizedGroupService.groupsWithDescribePermission(securityContext, ClientState.all);

    for (Map.Entry<String, Set<Integer>> entry : producedTopicsToPartitions.entrySet()) {
      String topicName = entry.getKey();
      // A group counts as soon as its assignments name the topic, whichever partitions it reads,
      // unlike getLineageForTopicPartition, which also checks the partition.
      Collection<String> groupIds =
              consumerGroups.stream()
                      .filter(consumerGroupInfo -> consumerGroupInfo.topicPartitionAssignments().containsKey(topicName))
                      .map(ConsumerGroupInfo::id)
                      .collect(toSet());

      // Only the leaders of partitions this producer wrote to are included, not every leader of
      // the topic.
      Collection<Integer> brokerIds = extractBrokerIdsFromTopic(entry);

      lineagesForTopics.add(new LineageForTopic(topicName, brokerIds, groupIds, null));
    }

    return new ProducerLineage(lineagesForTopics);
  }

  /**
   * The permission check runs before any lookup, so nothing is fetched for a topic the caller
   * cannot describe. Producers come from the cache-backed ProducerLineageService, and consumer
   * groups are those whose assignment for this topic contains the partition.
   */
  public TopicPartitionLineage getLineageForTopicPartition(String topicName,
                                                           Integer partition,
                                                           SecurityContext securityContext)
          throws InvalidConfigException, InvalidKafkaMetricsApiResponse {
    if (!SecurityUtil.authorizeTopicDescribe(authorizer, securityContext, topicName)) {
      throw new AuthorizationException(
        String.format("User is not permitted to describe the requested topic: %s!", topicName));
    }
    KafkaTopicPartition topicPartition =
            new KafkaTopicPartition(new KafkaTopic(topicName), partition);

    Set<KafkaProducer> producers =
            producerLineageService.connectedProducers(topicPartition);

    // getNumberOfTopicPartitionAssignments can only return 0 or 1, because assignment keys are
    // unique topic names, so "> 0" is a membership test.
    Collection<KafkaConsumerGroup> consumerGroups = authorizedGroupService.groupsWithDescribePermission(securityContext, ClientState.all)
            .stream()
            .filter(consumerGroupInfo -> getNumberOfTopicPartitionAssignments(consumerGroupInfo, topicName, partition) > 0)
            .map(ConsumerGroupInfo::id)
            .map(KafkaConsumerGroup::new)
            .collect(toList());

    return new TopicPartitionLineage(partition, producers, consumerGroups);
  }

  /**
   * Returns one TopicPartitionLineage per partition that has consumers, producers or both; a
   * partition with neither does not appear.
   */
  public Collection<TopicPartitionLineage> getLineageForTopic(String topicName, SecurityContext securityContext)
          throws InvalidKafkaMetricsApiResponse, InvalidConfigException {
    if (!SecurityUtil.authorizeTopicDescribe(authorizer, securityContext, topicName)) {
      throw new AuthorizationException(
        String.format("User is not permitted to describe the requested topic: %s!", topicName));
    }

    TopicPartitionsToProducers topicPartitionsToProducers =
      producerLineageService.connectedProducers(new KafkaTopic(topicName));

    // The result is still filtered by topic name inside getProducersAndGroupsForPartitions, so
    // that step does not depend on how this overload narrows the groups.
    Collection<ConsumerGroupInfo> consumerGroupInfos =
      authorizedGroupService.groupsWithDescribePermission(securityContext, ClientState.all, topicName);

    return getProducersAndGroupsForPartitions(topicPartitionsToProducers, consumerGroupInfos, topicName);
  }

  /**
   * Merges group assignments and producer data per partition. Example: group g1 assigned {0, 1}
   * and producers {1: {p}, 2: {q}} give 0 -> (g1, no producers), 1 -> (g1, {p}), 2 -> (no groups,
   * {q}).
   */
  private Collection<TopicPartitionLineage> getProducersAndGroupsForPartitions(TopicPartitionsToProducers
                                                                                       topicPartitionsToProducers,
                                        Collection<ConsumerGroupInfo> consumerGroupInfos, String topicName) {

    Collection<TopicPartitionLineage> topicPartitionLineages = new HashSet<>();

    Map<KafkaTopicPartition, Set<KafkaConsumerGroup>> partitionsToConsumers = new HashMap<>();
    // Inverts each group's topic -> partitions assignment into partition -> groups, keeping only
    // entries for the requested topic.
    consumerGroupInfos.forEach(
      consumerGroupInfo -> consumerGroupInfo.topicPartitionAssignments().forEach((topicNameFromGroup, partitionAssignment) -> {
        if (topicName.equals(topicNameFromGroup)) {
          partitionAssignment.keySet().forEach(partition -> {
            // Keys are built from the requested topic name and partition number, so they can be
            // matched against the producer map in the next step.
            KafkaTopicPartition kafkaTopicPartition = new KafkaTopicPartition(new KafkaTopic(topicName), partition);

            // create the aggregate for groups IDs
            partitionsToConsumers.computeIfAbsent(kafkaTopicPartition, x -> Sets.newHashSet())
                    .add(new KafkaConsumerGroup(consumerGroupInfo.id()));
          });
        }
      }));

    Map<KafkaTopicPartition, Set<KafkaProducer>> partitionToProducers =
      topicPartitionsToProducers.getTopicPartitionsToProducers();

    // getOrDefault supplies an empty producer set for partitions that are consumed but not
    // produced to.
    partitionsToConsumers.forEach((key, value) -> topicPartitionLineages.add(TopicPartitionLineage.from(key, value,
      partitionToProducers.getOrDefault(key, Sets.newHashSet()))));

    // Adds the partitions that only producers know about; without this step, producer-only
    // partitions would be missing.
    topicPartitionLineages.addAll(getLineagesWithOnlyProducers(partitionsToConsumers, partitionToProducers));

    return topicPartitionLineages;
  }

  private Collection<TopicPartitionLineage> getLineagesWithOnlyProducers(Map<KafkaTopicPartition,
    Set<KafkaConsumerGroup>> partitionsToConsumers, Map<KafkaTopicPartition,
    Set<KafkaProducer>> partitionToProducers) {

    // The containsKey filter keeps a partition already emitted with its consumers from being added
    // a second time.
    return partitionToProducers.entrySet()
      .stream()
      .filter(entry -> !partitionsToConsumers.containsKey(entry.getKey()))
      .map(entry -> TopicPartitionLineage.from(entry.getKey(), Sets.newHashSet(), entry.getValue()))
      .collect(toSet());
  }

  /**
   * Counts assignment entries whose key equals the topic and whose partition map contains the
   * partition.
   */
  private long getNumberOfTopicPartitionAssignments(ConsumerGroupInfo consumerGroupInfo, String topicName, Integer partition) {
    return consumerGroupInfo.topicPartitionAssignments().entrySet().stream()
            .filter(topicToPartitionsEntry -> topicName.equals(topicToPartitionsEntry.getKey())
                    && topicToPartitionsEntry.getValue().containsKey(partition))
            .count();
  }

  /**
   * For each topic assigned to the group that the caller may describe, lists the client ids of
   * producers with out-message metrics for that topic in the time span, plus the leader brokers of
   * the assigned partitions. Producers are matched by topic only, not by partition.
   */
  public ConsumerGroupLineage getLineageForConsumerGroup(String consumerGroupId, TimeSpan timeSpan, SecurityContext securityContext) {
    ConsumerGroupInfo authorizedConsumerGroupInfo =
            authorizedGroupService.groupWithDescribePermission(securityContext, consumerGroupId);

    Collection<LineageForTopic> lineagesForTopics = new HashSet<>();

    // The source is a map's entries, so toMap never sees a duplicate key here.
    Map<String, Set<Integer>> consumedTopicPartitions =
            authorizedConsumerGroupInfo
                    .topicPartitionAssignments()
                    .entrySet()
                    .stream()
                    .filter(assignment -> SecurityUtil.authorizeTopicDescribe(authorizer, securityContext, assignment.getKey()))
                    .collect(toMap(Map.Entry::getKey, x -> x.getValue().keySet()));

    // 1. loop through all producer metrics
    // 2. check which ones has topic=consumedTopicPartitions key
    // 3. Collect the list of such producer IDs.
    Collection<ProducerMetrics> allProducerMetricsWithSum = producerMetricsService
            .getAllProducerMetricsWithSum(ClientState.all, timeSpan);

    for (Map.Entry<String, Set<Integer>> assignmentEntry : consumedTopicPartitions.entrySet()) {
      String topicName = assignmentEntry.getKey();
      // A HashSet collapses a client id that appears in several metric records into one entry.
      Collection<String> connectedProducers = new HashSet<>();

      for (ProducerMetrics producerMetrics : allProducerMetricsWithSum) {
        for (Map.Entry<String, Map<Integer, Map<Long, Long>>> topicToPartitionToMetrics :  producerMetrics.outMessagesCount().entrySet()) {
          if (topicToPartitionToMetrics.getKey().equals(topicName)) {
            connectedProducers.add(producerMetrics.clientId());
          }
        }
      }

      // Brokers are those leading the partitions assigned to this group, not every partition of
      // the topic.
      Collection<Integer> brokerIds = extractBrokerIdsFromTopic(assignmentEntry);

      lineagesForTopics.add(new LineageForTopic(topicName, brokerIds, null, connectedProducers));
    }

    return new ConsumerGroupLineage(lineagesForTopics);
  }

  /**
   * Returns an empty set when topicInfo is null. Example: partitions 0, 1 and 2 led by brokers 1,
   * 2 and 1, with the entry holding {0, 2}, yield {1}. Partition numbers in the entry that are
   * missing from the metadata are dropped.
   */
  private Collection<Integer> extractBrokerIdsFromTopic(Map.Entry<String, Set<Integer>> topicToPartitionsEntry) {
    TopicInfo topicInfo = topicManagementService.topicInfo(topicToPartitionsEntry.getKey());
    if (topicInfo == null) {
      return Collections.emptySet();
    }
    // Eliminate the partitions which are not present (deleted), and get the leader broker ids from the given
    // partitions
    return topicInfo.partitions()
            .stream()
            .filter(partition -> topicToPartitionsEntry.getValue().contains(partition.partition()))
            .map(partition -> partition.leader().id())
            .collect(toSet());
  }
}

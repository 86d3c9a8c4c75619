/*
 * Builds an in-memory navigation graph linking the Kafka cluster, its brokers, topics, producers
 * and consumer groups, plus replication clusters when replication management is configured.
 * getResourceRelationshipGraph fills one adjacency map keyed by node, whose values map a resource
 * type to the neighbouring nodes of that type. The steps run in a fixed order, because each step
 * links only to nodes that earlier steps already registered as keys. The replication maps come
 * from getV1ReplicationNodes and getV2ReplicationNodes and are folded in with mergeMaps. A
 * separate static map gives the fixed adjacency between resource types.
 */
package com.welridor.smm.kafka.alerts.service;

import com.google.common.collect.Sets;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource.ResourceRelationshipGraph;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource.ResourceRelationshipNode;
import com.welridor.smm.kafka.common.utils.HashMaps;
import com.welridor.smm.kafka.services.clients.ClientState;
import com.welridor.smm.kafka.services.clients.ConsumerGroupsService;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.ProducerMetricsService;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.replication.StreamsReplicationManagerService;
import com.welridor.smm.kafka.services.replication.core.TopicReplicationStatsEntry;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsEntryDTO;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is shared through injection, but nothing from a built graph is cached, so every
 * call to getResourceRelationshipGraph queries the services again.
 */
@Singleton
public class ResourceRelationshipService {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceRelationshipService.class);


    /**
     * Type-level adjacency. The CLUSTER–BROKER, BROKER–TOPIC, TOPIC–PRODUCER and TOPIC–CONSUMER
     * links are listed in both directions, while CLUSTER_REPLICATION and LATENCY only have
     * outgoing links.
     */
    private static Map<ResourceType, Set<ResourceType>> entityRelationshipGraph = new HashMap<>();
    /**
     * Third constructor argument that marks target-cluster nodes in the second replication map.
     */
    public static final String TARGET_CLUSTER = "targetCluster";

    private final BrokerManagementService brokerManagementService;
    private final TopicManagementService topicManagementService;
    private final ProducerMetricsService producerMetricsService;
    private final ConsumerGroupsService consumerGroupsService;
    private final StreamsReplicationManagerService streamsReplicationManagerService;

    static {
        entityRelationshipGraph.put(ResourceType.CLUSTER, Sets.newHashSet(ResourceType.BROKER));
        entityRelationshipGraph.put(ResourceType.BROKER, Sets.newHashSet(ResourceType.TOPIC, ResourceType.CLUSTER));
        entityRelationshipGraph.put(ResourceType.TOPIC, Sets.newHashSet(ResourceType.PRODUCER,
                ResourceType.CONSUMER, ResourceType.BROKER));
        entityRelationshipGraph.put(ResourceType.PRODUCER, Sets.newHashSet(ResourceType.TOPIC));
        entityRelationshipGraph.put(ResourceType.CONSUMER, Sets.newHashSet(ResourceType.TOPIC));
        entityRelationshipGraph.put(ResourceType.CLUSTER_REPLICATION, Sets.newHashSet(ResourceType.TOPIC));
        entityRelationshipGraph.put(ResourceType.LATENCY, Sets.newHashSet(ResourceType.TOPIC, ResourceType.CONSUMER));
    }

    /**
     * The constructor only stores its collaborators, and no data is fetched until a graph is
     * requested.
     */
    @Inject
    public ResourceRelationshipService(BrokerManagementService brokerManagementService,
                                       TopicManagementService topicManagementService,
                                       ProducerMetricsService producerMetricsService,
                                       ConsumerGroupsService consumerGroupsService,
                                       StreamsReplicationManagerService streamsReplicationManagerService) {
        this.brokerManagementService = brokerManagementService;
        this.topicManagementService = topicManagementService;
        this.producerMetricsService = producerMetricsService;
        this.consumerGroupsService = consumerGroupsService;
        this.streamsReplicationManagerService = streamsReplicationManagerService;
    }

    /**
     * Returns the resource type relationship graph.
     *
     * @return Resource type graph.
     */
    public Map<ResourceType, Set<ResourceType>> getResourceTypeRelationshipGraph() {
        // Returns the static map itself, not a copy, so a caller that changes it changes it for
        // every caller.
        return entityRelationshipGraph;
    }

    /**
     * Builds the graph in this order: cluster, then brokers, topics, producers, consumer groups
     * and replication. Each collection is also listed under ROOT, so ROOT reaches every collected
     * node directly.
     */
    public ResourceRelationshipGraph getResourceRelationshipGraph() {
        // Each node maps to its neighbours grouped by resource type, for example broker "1" →
        // {TOPIC: {orders, payments}}.
        Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> transitionMap = new HashMap<>();

        ResourceRelationshipNode rootNode = new ResourceRelationshipNode("ROOT");
        transitionMap.put(rootNode, new HashMap<>());

        // Stands for the local cluster and is the only cluster node until replication nodes are
        // merged in.
        ResourceRelationshipNode clusterNode = new ResourceRelationshipNode(ResourceType.CLUSTER, "CLUSTER");
        transitionMap.get(rootNode).put(ResourceType.CLUSTER, Sets.newHashSet(clusterNode));
        transitionMap.put(clusterNode, new HashMap<>());

        Set<ResourceRelationshipNode> brokerCollection = brokerManagementService.allBrokers()
                .stream().map(brokerNode -> {
                    // Each broker is registered as a key with an empty map here, so the topic step
                    // can find it through containsKey.
                    ResourceRelationshipNode resourceRelationshipNode = new ResourceRelationshipNode(ResourceType.BROKER,
                            String.valueOf(brokerNode.id()));
                    transitionMap.put(resourceRelationshipNode, new HashMap<>());
                    return resourceRelationshipNode;
                }).collect(Collectors.toSet());

        // The same Set instance sits under both ROOT and the cluster node, so a change through one
        // path shows through the other.
        transitionMap.get(rootNode).put(ResourceType.BROKER, brokerCollection);
        transitionMap.get(clusterNode).put(ResourceType.BROKER, brokerCollection);

        Set<ResourceRelationshipNode> topicCollection = topicManagementService.allTopicInfos()
                .stream().map(topicInfo -> {
                    topicInfo.partitions().forEach(topicPartitionInfo -> {
                        // Links go through each partition's leader only. A topic with three
                        // partitions led by brokers 1, 1 and 2 is linked to brokers 1 and 2, and
                        // the set absorbs the repeated broker 1.
                        String brokerId = String.valueOf(topicPartitionInfo.leader().id());
                        ResourceRelationshipNode brokerNode = new ResourceRelationshipNode(ResourceType.BROKER, brokerId);
                        // The lookup uses a freshly built node, so it matches only if nodes with
                        // equal type and value compare equal. Leaders that allBrokers did not
                        // return are skipped.
                        if (transitionMap.containsKey(brokerNode)) {
                            transitionMap.get(brokerNode).computeIfAbsent(ResourceType.TOPIC, missingKey -> new HashSet<ResourceRelationshipNode>())
                                    .add(new ResourceRelationshipNode(ResourceType.TOPIC, topicInfo.name()));

                            ResourceRelationshipNode topicNode = new ResourceRelationshipNode(ResourceType.TOPIC, topicInfo.name());
                            // A topic becomes a key only when at least one of its leaders is a
                            // known broker. Topics without one still appear under ROOT but have no
                            // map of their own.
                            transitionMap.computeIfAbsent(topicNode, missingKey -> new HashMap<>());
                            transitionMap.get(topicNode).computeIfAbsent(ResourceType.BROKER, missingKey -> new HashSet<ResourceRelationshipNode>())
                                    .add(brokerNode);
                        }
                    });
                    // Returned for ROOT whether or not any broker link was made.
                    return new ResourceRelationshipNode(ResourceType.TOPIC, topicInfo.name());
                }).collect(Collectors.toSet());
        transitionMap.get(rootNode).put(ResourceType.TOPIC, topicCollection);

        // Fetch all producer details and link them to their topics.
        Set<ProducerMetrics> producerMetrics = new HashSet<>(producerMetricsService.getAllProducerMetrics(ClientState.all, new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_WEEK)));
        // Querying both the one-week and one-hour periods and adding them into one set brings in
        // producers from either period.
        producerMetrics.addAll(producerMetricsService.getAllProducerMetrics(ClientState.all, new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_HOUR)));
        Set<ResourceRelationshipNode> producerCollection = producerMetrics.stream().map(producerMetric -> {
            ResourceRelationshipNode producerNode = new ResourceRelationshipNode(ResourceType.PRODUCER, producerMetric.clientId());

            // The keys of outMessagesCount serve as the names of the topics this producer writes
            // to.
            producerMetric.outMessagesCount().keySet().forEach(topicName -> {
                ResourceRelationshipNode topicNode = new ResourceRelationshipNode(ResourceType.TOPIC, topicName);

                // A producer is linked only to topics registered in the topic step. A producer
                // with no such topic is still listed under ROOT but gets no map of its own.
                if (transitionMap.containsKey(topicNode)) {
                    transitionMap.get(topicNode).computeIfAbsent(ResourceType.PRODUCER, missingKey -> new HashSet<ResourceRelationshipNode>())
                            .add(producerNode);

                    // Created lazily, so the producer gets a key only once it has at least one
                    // known topic.
                    transitionMap.computeIfAbsent(producerNode, missingKey -> new HashMap<>());
                    transitionMap.get(producerNode).computeIfAbsent(ResourceType.TOPIC, missingKey -> new HashSet<ResourceRelationshipNode>())
                            .add(topicNode);
                }
            });
            return producerNode;
        }).collect(Collectors.toSet());

        transitionMap.get(rootNode).put(ResourceType.PRODUCER, producerCollection);

        // Fetch all consumer groups and link them to their topics.
        Set<ResourceRelationshipNode> consumerCollection = consumerGroupsService.getAllConsumerGroups().stream().map(consumerGroupInfo -> {
            String consumerGroup = consumerGroupInfo.id();
            ResourceRelationshipNode consumerGroupNode = new ResourceRelationshipNode(ResourceType.CONSUMER, consumerGroup);

            // The keys of topicPartitionAssignments serve as the group's topic names, and linking
            // follows the same known-topic rule as producers.
            consumerGroupInfo.topicPartitionAssignments().keySet().forEach(topicName -> {
                ResourceRelationshipNode topicNode = new ResourceRelationshipNode(ResourceType.TOPIC, topicName);
                if (transitionMap.containsKey(topicNode)) {
                    transitionMap.get(topicNode).computeIfAbsent(ResourceType.CONSUMER, missingKey -> new HashSet<ResourceRelationshipNode>())
                            .add(consumerGroupNode);

                    transitionMap.computeIfAbsent(consumerGroupNode, missingKey -> new HashMap<>());
                    transitionMap.get(consumerGroupNode).computeIfAbsent(ResourceType.TOPIC, missingKey -> new HashSet<ResourceRelationshipNode>())
                            .add(topicNode);
                }
            });
            return consumerGroupNode;
        }).collect(Collectors.toSet());

        transitionMap.get(rootNode).put(ResourceType.CONSUMER, consumerCollection);

        // Replication is optional. Both replication maps are fetched before any merge, so an
        // exception from either fetch leaves transitionMap untouched, and the method falls through
        // to return the graph without replication.
        try {
            if(streamsReplicationManagerService.isStreamsReplicationManagerConfigured()) {
                Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> v1Map = getV1ReplicationNodes(rootNode);
                Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> v2Map = getV2ReplicationNodes(rootNode);
                // The merge order matters: v1 is added on top of the base graph, then v2 on top of
                // that result.
                Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> v1TransitionMap = mergeMaps(transitionMap, v1Map);
                Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> v2TransitionMap = mergeMaps(v1TransitionMap, v2Map);
                return new ResourceRelationshipGraph(rootNode, v2TransitionMap);
            }

        } catch (Exception e) {
            // Only the exception message is logged, and the graph is still returned.
            LOG.warn("Couldn't populate details for cluster replication, {}", e.getMessage());
        }

        return new ResourceRelationshipGraph(rootNode, transitionMap);
    }

    /**
     * Collects the entries of both maps into a new HashMap. When a node is a key in both, the
     * second map's type sets are added into the first map's inner map, which is changed in place
     * rather than copied. For example, ROOT's CLUSTER set {CLUSTER} also gains the upstream
     * clusters from v1. Because of this, merging also alters transitionMap's inner maps and sets.
     */
    private Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> mergeMaps(final Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> transitionMap, final Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> mergableMap) {
        return Stream.of(transitionMap, mergableMap)
                .flatMap(map -> map.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (resourceTypeSetMap, resourceTypeSetMap2) -> {
                    for (Map.Entry<ResourceType, Set<ResourceRelationshipNode>> resourceTypeSetEntry : resourceTypeSetMap2.entrySet()) {
                        resourceTypeSetMap.merge(resourceTypeSetEntry.getKey(), resourceTypeSetEntry.getValue(), (resourceRelationshipNodes, resourceRelationshipNodes2) -> {
                            resourceRelationshipNodes.addAll(resourceRelationshipNodes2);
                            return resourceRelationshipNodes;
                        });
                    }
                    return resourceTypeSetMap;
                }, HashMap::new));
    }

    /**
     * Builds a chain ROOT → target cluster → source cluster → topics. For an entry with source A
     * and target B: ROOT –CLUSTER→ B(targetCluster) –CLUSTER→ A(B) –TOPIC→ t1(B), t2(B).
     */
    private Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> getV2ReplicationNodes(ResourceRelationshipNode rootNode) throws InvalidConfigException {
        // The next line reads the root node's map back, so the code relies on the created map
        // holding rootNode as a key.
        Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> v2ReplicationMap = HashMaps.create(rootNode, new EnumMap<ResourceType, Set<ResourceRelationshipNode>>(ResourceType.class));
        Map<ResourceType, Set<ResourceRelationshipNode>> rootNodeMap = v2ReplicationMap.get(rootNode);
        ClusterReplicationStatsDTO clusterReplicationStats = streamsReplicationManagerService.clusterReplicationStats(getTimeSpanForFetchingTimeSpan());
        for (Map.Entry<String, ClusterReplicationStatsEntryDTO> entry : clusterReplicationStats.clusterReplicationStatsEntryMap().entrySet()) {
            // The TARGET_CLUSTER tag keeps this node apart from an untagged cluster node with the
            // same value, if that extra argument takes part in equality.
            ResourceRelationshipNode targetCluster = new ResourceRelationshipNode(ResourceType.CLUSTER, entry.getValue().target(), TARGET_CLUSTER);
            rootNodeMap.computeIfAbsent(ResourceType.CLUSTER, x -> new HashSet<>()).add(targetCluster);
            TargetClusterId targetClusterId = new TargetClusterId(entry.getValue().target());
            Map<ResourceType, Set<ResourceRelationshipNode>> targetClusterMap = v2ReplicationMap.computeIfAbsent(targetCluster, missingKey -> new EnumMap<>(ResourceType.class));

            // Tagging the source with the target's id separates A replicating to B from A
            // replicating to C, if the tag takes part in equality.
            ResourceRelationshipNode sourceClusterName = new ResourceRelationshipNode(ResourceType.CLUSTER,
                    entry.getValue().source(), targetClusterId);

            targetClusterMap.computeIfAbsent(ResourceType.CLUSTER, x -> new HashSet<>()).add(sourceClusterName);
            Map<ResourceType, Set<ResourceRelationshipNode>> sourceClusterMap = v2ReplicationMap.computeIfAbsent(sourceClusterName,
                    missingKey -> new EnumMap<>(ResourceType.class));

            // Makes one service call per replication entry, and each call builds its own 168-hour
            // window.
            Map<String, TopicReplicationStatsEntry> topicMetrics = streamsReplicationManagerService.topicReplicationStatsWithoutTimeLineMetrics(entry.getValue().source(), entry.getValue().target(), getTimeSpanForFetchingTimeSpan());
            Set<ResourceRelationshipNode> targetTopicNames = topicMetrics
                    .keySet().stream().map(topic -> new ResourceRelationshipNode(ResourceType.TOPIC, topic, targetClusterId))
                    .collect(Collectors.toSet());
            // Uses put, not merge, so a later entry with the same source node replaces the earlier
            // topic set.
            sourceClusterMap.put(ResourceType.TOPIC, targetTopicNames);
        }
        return v2ReplicationMap;
    }

    /**
     * Lists each upstream cluster replicating into the co-located cluster under ROOT and maps it
     * to its replicated topics. The upstream clusters are tagged with CLUSTER_REPLICATION.
     */
    private Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> getV1ReplicationNodes(ResourceRelationshipNode rootNode) throws InvalidConfigException {
        Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> v1ReplicationMap = HashMaps.create(rootNode, new EnumMap<ResourceType, Set<ResourceRelationshipNode>>(ResourceType.class));

        // Get the cluster nodes
        Set<ResourceRelationshipNode> upstreamClusters = streamsReplicationManagerService.clusterReplicationStatsForColocatedCluster(getTimeSpanForFetchingTimeSpan()).clusterReplicationStatsEntryMap().values().stream().map(clusterReplicationStatsEntryDTO ->
                new ResourceRelationshipNode(ResourceType.CLUSTER, clusterReplicationStatsEntryDTO.source(), ResourceType.CLUSTER_REPLICATION))
                .collect(Collectors.toSet());
        // Adds to ROOT's CLUSTER set rather than replacing it, so mergeMaps later combines it with
        // the local cluster node.
        v1ReplicationMap.get(rootNode).computeIfAbsent(ResourceType.CLUSTER, x -> new HashSet<>()).addAll(upstreamClusters);

        // Get the set of replicated topics.
        for (ResourceRelationshipNode node : upstreamClusters) {
            // Topic nodes here carry no cluster tag, so when nodes compare equal by type and value
            // they match the local topic nodes already in the graph.
            Set<ResourceRelationshipNode> downstreamTopic = streamsReplicationManagerService.topicReplicationStatsForColocatedCluster(node.value(), getTimeSpanForFetchingTimeSpan()).replicationStatsByTopic().values().stream().map(
                    topicReplicationStatsEntryDTO -> new ResourceRelationshipNode(ResourceType.TOPIC, topicReplicationStatsEntryDTO.topic()))
                    .collect(Collectors.toSet());
            // One service call per upstream cluster, and each cluster's topic set is stored under
            // TOPIC.
            v1ReplicationMap.computeIfAbsent(node, missingKey -> new EnumMap<>(ResourceType.class)).put(ResourceType.TOPIC, downstreamTopic);
        }
        return v1ReplicationMap;
    }

    /**
     * Returns a window of the last 168 hours (7 days) ending now. For example, now =
     * 1,000,000,000,000 ms gives a start of 999,395,200,000 ms. Each call reads the clock again,
     * so windows built for different calls can end at slightly different times.
     */
    private TimeSpan getTimeSpanForFetchingTimeSpan() {
        Instant now = Instant.now();
        Instant past = now.minus(168, ChronoUnit.HOURS);
        return new TimeSpan(past.toEpochMilli(),
                now.toEpochMilli());
    }
}

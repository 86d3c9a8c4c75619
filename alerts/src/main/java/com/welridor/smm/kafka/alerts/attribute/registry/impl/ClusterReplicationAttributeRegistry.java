/*
 * Registers four alert attributes for replication between Kafka clusters: three 15-minute averages
 * (replication latency, throughput, checkpoint latency) and a replication status enum. Each value
 * is fetched from the replication manager service when the attribute is evaluated. The constructor
 * builds two tag hierarchies under the root tag, cluster→topic and
 * targetCluster→sourceCluster→topicNameOnTarget, and attaches an evaluation function to each
 * template. At evaluation, a function reads the tag map and checks which hierarchy the tags use.
 * It then queries either colocated-cluster stats keyed by one cluster name or stats for a
 * source/target pair, at cluster level or for a single topic. Every query covers the 15 minutes
 * before the call.
 */
package com.welridor.smm.kafka.alerts.attribute.registry.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.util.type.Type;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.replication.StreamsReplicationManagerService;
import com.welridor.smm.kafka.services.replication.core.ReplicationStatus;
import com.welridor.smm.kafka.services.replication.core.TopicReplicationStatsEntry;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsEntryDTO;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClusterReplicationAttributeRegistry extends AttributeRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ClusterReplicationAttributeRegistry.class);

    /**
     * Used as the message of the RuntimeException that each evaluation function throws on failure;
     * the original exception is kept as its cause.
     */
    private static final String ERROR_MSG = "Error while trying to query SRM API for metrics!";

    /**
     * Attribute names registered in the constructor; the first three produce DOUBLE averages and
     * REPLICATION_STATUS produces an ENUM drawn from ReplicationStatus values.
     */
    public static final String REPLICATION_LATENCY = "REPLICATION_LATENCY";
    public static final String REPLICATION_THROUGHPUT = "REPLICATION_THROUGHPUT";
    public static final String CHECKPOINT_LATENCY = "CHECKPOINT_LATENCY";
    public static final String REPLICATION_STATUS = "REPLICATION_STATUS";

    /**
     * Tag names, which are also the keys the evaluation functions look up in tagsAsMap(), so
     * changing one changes which tag value a function reads.
     */
    public static final String CLUSTER_TAG_NAME = "cluster";
    public static final String CLUSTER_TOPIC_TAG_NAME = "topic";
    public static final String SOURCE_CLUSTER_TAG_NAME = "sourceCluster";
    public static final String TARGET_CLUSTER_TAG_NAME = "targetCluster";
    public static final String TOPIC_NAME_ON_TARGET_TAG_NAME = "topicNameOnTarget";

    private StreamsReplicationManagerService streamsReplicationManagerService;
    /**
     * Filled once in the constructor with all five tags and returned as-is by resourceTags(), so
     * callers get this same list instance.
     */
    private List<ResourceTag> resourceTags = new ArrayList<>();

    /**
     * Parent of both tag hierarchies below.
     */
    private static ResourceTag rootTag = ROOT_TAG;

    // V1 tags
    private static ResourceTag clusterTag = new ResourceTag(ResourceType.CLUSTER, CLUSTER_TAG_NAME, rootTag, false);
    /**
     * The topic tag's parent is clusterTag, so in the first hierarchy a topic sits beneath a
     * single cluster.
     */
    private static ResourceTag clusterTopicTag = new ResourceTag(ResourceType.TOPIC, CLUSTER_TOPIC_TAG_NAME, clusterTag, false);

    // V2 tags
    private static ResourceTag targetClusterTag = new ResourceTag(ResourceType.CLUSTER, TARGET_CLUSTER_TAG_NAME, rootTag, false);
    /**
     * The second hierarchy is a chain: sourceCluster hangs under targetCluster, and
     * topicNameOnTarget below sourceCluster, matching the order returned by
     * getV2ReplicationTagNames.
     */
    private static ResourceTag sourceClusterTag = new ResourceTag(ResourceType.CLUSTER, SOURCE_CLUSTER_TAG_NAME, targetClusterTag, false);
    private static ResourceTag topicNameOnTargetTag = new ResourceTag(ResourceType.TOPIC, TOPIC_NAME_ON_TARGET_TAG_NAME, sourceClusterTag, false);

    @Inject
    public ClusterReplicationAttributeRegistry(StreamsReplicationManagerService streamsReplicationManagerService) {
        this.streamsReplicationManagerService = streamsReplicationManagerService;
        // Adds all five tags, so both hierarchies are offered for this resource type at the same
        // time; which combination a caller may actually use is enforced only at evaluation time.
        resourceTags.add(clusterTag);
        resourceTags.add(clusterTopicTag);
        resourceTags.add(targetClusterTag);
        resourceTags.add(sourceClusterTag);
        resourceTags.add(topicNameOnTargetTag);

        // Each DOUBLE template accepts all five tags, given both as a list of tags and as a set of
        // their names; valid combinations are checked later by
        // isClusterUsedInsteadOfSourceAndTargetAndVerifyTags.
        createAttributeTemplate(REPLICATION_LATENCY,
                "15 min average replication latency in milliseconds",
                Type.DOUBLE,
                Lists.newArrayList(clusterTag, clusterTopicTag, sourceClusterTag, targetClusterTag, topicNameOnTargetTag),
                Sets.newHashSet(clusterTag.name(), clusterTopicTag.name(), sourceClusterTag.name(), targetClusterTag.name(), topicNameOnTargetTag.name()),
                replicationLatencyFunction()
        );

        createAttributeTemplate(REPLICATION_THROUGHPUT,
                "15 min average replication throughput in bytes per second",
                Type.DOUBLE,
                Lists.newArrayList(clusterTag, clusterTopicTag, sourceClusterTag, targetClusterTag, topicNameOnTargetTag),
                Sets.newHashSet(clusterTag.name(), clusterTopicTag.name(), sourceClusterTag.name(), targetClusterTag.name(), topicNameOnTargetTag.name()),
                throughputBpsFunction()
        );

        createAttributeTemplate(CHECKPOINT_LATENCY,
                "15 min average checkpoint latency in milliseconds",
                Type.DOUBLE,
                Lists.newArrayList(clusterTag, clusterTopicTag, sourceClusterTag, targetClusterTag, topicNameOnTargetTag),
                Sets.newHashSet(clusterTag.name(), clusterTopicTag.name(), sourceClusterTag.name(), targetClusterTag.name(), topicNameOnTargetTag.name()),
                checkpointLatencyFunction()
        );

        // The status template leaves out both topic tags, so status is only available per cluster
        // or per source/target pair, and its allowed values are every ReplicationStatus constant.
        createAttributeTemplate(REPLICATION_STATUS,
                "Replication status of a replication pipeline",
                Type.ENUM,
                Lists.newArrayList(clusterTag, sourceClusterTag, targetClusterTag),
                Sets.newHashSet(clusterTag.name(), sourceClusterTag.name(), targetClusterTag.name()),
                new HashSet<>(Arrays.asList(ReplicationStatus.values())),
                replicationStatusFunction()
        );
    }


    @Override
    public ResourceType resourceType() {
        return ResourceType.CLUSTER_REPLICATION;
    }

    @Override
    public List<ResourceTag> resourceTags() {
        return this.resourceTags;
    }

    /**
     * Names of the first hierarchy in parent-to-child order, returned as an ImmutableList so
     * callers cannot modify it.
     */
    public static List<String> getV1ReplicationTagNames() {
        return ImmutableList.of(CLUSTER_TAG_NAME, CLUSTER_TOPIC_TAG_NAME);
    }

    /**
     * Names of the second hierarchy, in parent-to-child order: target, then source, then topic on
     * target.
     */
    public static List<String> getV2ReplicationTagNames() {
        return ImmutableList.of(TARGET_CLUSTER_TAG_NAME, SOURCE_CLUSTER_TAG_NAME, TOPIC_NAME_ON_TARGET_TAG_NAME);
    }

    public static ResourceTag getTargetClusterTag() {
        return targetClusterTag;
    }

    public static ResourceTag getSourceClusterTag() {
        return sourceClusterTag;
    }

    public static ResourceTag getTopicNameOnTargetTag() {
        return topicNameOnTargetTag;
    }

    /**
     * The tags pick one of four lookups. For example, {cluster=A} reads colocated stats for A at
     * cluster level, while {sourceCluster=S, targetCluster=T, topicNameOnTarget=X} reads the
     * per-topic entry X of pair S→T. The result is the avg of the latency metric.
     */
    private Function<ResourceAttributeTags, ResourceAttributeValue> replicationLatencyFunction() {
        return tags -> {
            String clusterName = tags.tagsAsMap().get(CLUSTER_TAG_NAME);
            String clusterTopicName = tags.tagsAsMap().get(CLUSTER_TOPIC_TAG_NAME);
            String sourceClusterName = tags.tagsAsMap().get(SOURCE_CLUSTER_TAG_NAME);
            String targetClusterName = tags.tagsAsMap().get(TARGET_CLUSTER_TAG_NAME);
            String targetClusterTopicName = tags.tagsAsMap().get(TOPIC_NAME_ON_TARGET_TAG_NAME);

            // Validation runs before the try block, so an IllegalStateException from an invalid
            // tag combination reaches the caller as-is, without being wrapped in ERROR_MSG.
            boolean clusterNameUsed = isClusterUsedInsteadOfSourceAndTargetAndVerifyTags(clusterName, sourceClusterName, targetClusterName,
                    clusterTopicName, targetClusterTopicName);
            try {
                // With neither topic tag set, the value is the aggregate for the whole replication
                // flow rather than for one topic.
                if (clusterTopicName == null && targetClusterTopicName == null) {
                    LOG.debug("Querying replication latency at cluster level! cluster: {}, sourceCluster: {}, targetCluster: {}",
                            clusterName, sourceClusterName, targetClusterName);
                    return clusterNameUsed ?
                            new ResourceAttributeValue(getMetricFromReplicationStatsForColocatedCluster(clusterName).replicationLatencyMsMetric().avg()) :
                            new ResourceAttributeValue(getMetricFromReplicationStats(sourceClusterName, targetClusterName).replicationLatencyMsMetric().avg());
                } else {
                    LOG.debug("Querying replication latency for clusterTopic: {}, targetClusterTopic: {}, cluster: {}, sourceCluster: {}, targetCluster: {}",
                            clusterTopicName, targetClusterTopicName, clusterName, sourceClusterName, targetClusterName);
                    // The topic is taken from the "topic" tag on the cluster path and from
                    // "topicNameOnTarget" on the source/target path. If that topic is missing from
                    // the returned map, the entry is null and the avg() call throws, which the
                    // catch below wraps.
                    return clusterNameUsed ?
                            new ResourceAttributeValue(getTopicReplicationStatsEntryForColocatedCluster(clusterName, clusterTopicName).replicationLatencyMs().avg()) :
                            new ResourceAttributeValue(getTopicReplicationStatsEntry(sourceClusterName, targetClusterName, targetClusterTopicName).replicationLatencyMs().avg());
                }
            } catch (Exception e) {
                // Only the exception message is logged here; the full exception travels as the
                // cause of the rethrown RuntimeException.
                LOG.error(e.getMessage());
                throw new RuntimeException(ERROR_MSG, e);
            }
        };
    }

    /**
     * Same selection and validation as replicationLatencyFunction, but reads the average
     * throughput in bytes per second.
     */
    private Function<ResourceAttributeTags, ResourceAttributeValue> throughputBpsFunction() {
        return tags -> {
            String clusterName = tags.tagsAsMap().get(CLUSTER_TAG_NAME);
            String clusterTopicName = tags.tagsAsMap().get(CLUSTER_TOPIC_TAG_NAME);
            String sourceClusterName = tags.tagsAsMap().get(SOURCE_CLUSTER_TAG_NAME);
            String targetClusterName = tags.tagsAsMap().get(TARGET_CLUSTER_TAG_NAME);
            String targetClusterTopicName = tags.tagsAsMap().get(TOPIC_NAME_ON_TARGET_TAG_NAME);

            boolean clusterNameUsed = isClusterUsedInsteadOfSourceAndTargetAndVerifyTags(clusterName, sourceClusterName, targetClusterName,
                    clusterTopicName, targetClusterTopicName);
            try {
                if (clusterTopicName == null && targetClusterTopicName == null) {
                    LOG.debug("Querying throughput bps at cluster level! cluster: {}, sourceCluster: {}, targetCluster: {}",
                            clusterName, sourceClusterName, targetClusterName);
                    return clusterNameUsed ?
                            new ResourceAttributeValue(getMetricFromReplicationStatsForColocatedCluster(clusterName).throughputBpsMetric().avg()) :
                            new ResourceAttributeValue(getMetricFromReplicationStats(sourceClusterName, targetClusterName).throughputBpsMetric().avg());
                } else {
                    LOG.debug("Querying throughput for clusterTopic: {}, targetClusterTopic: {}, cluster: {}, sourceCluster: {}, targetCluster: {}",
                            clusterTopicName, targetClusterTopicName, clusterName, sourceClusterName, targetClusterName);
                    return clusterNameUsed ?
                            new ResourceAttributeValue(getTopicReplicationStatsEntryForColocatedCluster(clusterName, clusterTopicName).throughputBps().avg()) :
                            new ResourceAttributeValue(getTopicReplicationStatsEntry(sourceClusterName, targetClusterName, targetClusterTopicName).throughputBps().avg());
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
                throw new RuntimeException(ERROR_MSG, e);
            }
        };
    }

    /**
     * Same selection and validation as replicationLatencyFunction, but reads the average
     * checkpoint latency.
     */
    private Function<ResourceAttributeTags, ResourceAttributeValue> checkpointLatencyFunction() {
        return tags -> {
            String clusterName = tags.tagsAsMap().get(CLUSTER_TAG_NAME);
            String clusterTopicName = tags.tagsAsMap().get(CLUSTER_TOPIC_TAG_NAME);
            String sourceClusterName = tags.tagsAsMap().get(SOURCE_CLUSTER_TAG_NAME);
            String targetClusterName = tags.tagsAsMap().get(TARGET_CLUSTER_TAG_NAME);
            String targetClusterTopicName = tags.tagsAsMap().get(TOPIC_NAME_ON_TARGET_TAG_NAME);

            boolean clusterNameUsed = isClusterUsedInsteadOfSourceAndTargetAndVerifyTags(clusterName, sourceClusterName, targetClusterName,
                    clusterTopicName, targetClusterTopicName);
            try {
                if (clusterTopicName == null && targetClusterTopicName == null) {
                    LOG.debug("Querying checkpoint latency at cluster level! cluster: {}, sourceCluster: {}, targetCluster: {}",
                            clusterName, sourceClusterName, targetClusterName);
                    return clusterNameUsed ?
                            new ResourceAttributeValue(getMetricFromReplicationStatsForColocatedCluster(clusterName).checkpointLatencyMsMetric().avg()) :
                            new ResourceAttributeValue(getMetricFromReplicationStats(sourceClusterName, targetClusterName).checkpointLatencyMsMetric().avg());
                } else {
                    LOG.debug("Querying checkpoint latency for clusterTopic: {}, targetClusterTopic: {}, cluster: {}, sourceCluster: {}, targetCluster: {}",
                            clusterTopicName, targetClusterTopicName, clusterName, sourceClusterName, targetClusterName);
                    return clusterNameUsed ?
                            new ResourceAttributeValue(getTopicReplicationStatsEntryForColocatedCluster(clusterName, clusterTopicName).checkpointLatencyMs().avg()) :
                            new ResourceAttributeValue(getTopicReplicationStatsEntry(sourceClusterName, targetClusterName, targetClusterTopicName).checkpointLatencyMs().avg());
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
                throw new RuntimeException(ERROR_MSG, e);
            }
        };
    }

    /**
     * Topic tags are never read here, and the three-argument validator is used, so only the
     * cluster-level rules apply. The enum is returned as its toString() text.
     */
    private Function<ResourceAttributeTags, ResourceAttributeValue> replicationStatusFunction() {
        return tags -> {
            String clusterName = tags.tagsAsMap().get(CLUSTER_TAG_NAME);
            String sourceClusterName = tags.tagsAsMap().get(SOURCE_CLUSTER_TAG_NAME);
            String targetClusterName = tags.tagsAsMap().get(TARGET_CLUSTER_TAG_NAME);

            boolean clusterNameUsed = isClusterUsedInsteadOfSourceAndTargetAndVerifyTags(clusterName, sourceClusterName, targetClusterName);
            try {
                LOG.debug("Querying replication status at cluster level! cluster: {}, sourceCluster: {}, targetCluster: {}",
                        clusterName, sourceClusterName, targetClusterName);
                ReplicationStatus status = clusterNameUsed ?
                        getMetricFromReplicationStatsForColocatedCluster(clusterName).status() :
                        getMetricFromReplicationStats(sourceClusterName, targetClusterName).status();
                return new ResourceAttributeValue(status.toString());
            } catch (Exception e) {
                // Unlike the metric functions, this catch rethrows without logging.
                throw new RuntimeException(ERROR_MSG, e);
            }
        };
    }

    /**
     * Fetches stats for every topic of the colocated cluster over the last 15 minutes, then picks
     * one by name; returns null when the topic is not in the map.
     */
    private TopicReplicationStatsEntry getTopicReplicationStatsEntryForColocatedCluster(String clusterName, String topicName) throws InvalidConfigException {
        Map<String, TopicReplicationStatsEntry> topicReplicationStats = streamsReplicationManagerService.topicReplicationStatsWithoutTimelineMetricsForColocatedCluster(
                clusterName, getTimeSpanForFetchingTimeSpan());
        return topicReplicationStats.get(topicName);
    }

    /**
     * Same as the colocated variant but for a source/target pair; the topic name is the name on
     * the target cluster.
     */
    private TopicReplicationStatsEntry getTopicReplicationStatsEntry(String sourceClusterName, String targetClusterName, String topicName) throws InvalidConfigException {
        Map<String, TopicReplicationStatsEntry> topicReplicationStats = streamsReplicationManagerService.topicReplicationStatsWithoutTimeLineMetrics(
                sourceClusterName, targetClusterName, getTimeSpanForFetchingTimeSpan());
        return topicReplicationStats.get(topicName);
    }


    /**
     * Fetches stats for all replication flows and returns the first whose source and target both
     * equal the given names; if several match, the map's iteration order decides. When none
     * matches it throws, and the evaluation functions wrap that again with ERROR_MSG.
     */
    private ClusterReplicationStatsEntryDTO getMetricFromReplicationStats(String sourceCluster, String targetCluster) throws InvalidConfigException {
        ClusterReplicationStatsDTO dto = streamsReplicationManagerService.clusterReplicationStats(getTimeSpanForFetchingTimeSpan());
        Optional<Map.Entry<String, ClusterReplicationStatsEntryDTO>> firstEntry = dto.clusterReplicationStatsEntryMap().entrySet()
                .stream()
                .filter(replication -> {
                    ClusterReplicationStatsEntryDTO replicationStats = replication.getValue();
                    return replicationStats.source().equals(sourceCluster) && replicationStats.target().equals(targetCluster);
                })
                .findFirst();
        if (firstEntry.isPresent()) {
            return firstEntry.get().getValue();
        } else {
            throw new RuntimeException("Could not find a replicationFlow in SRM API call response, where source is: " + sourceCluster +
                    ", and target is: " + targetCluster + "!");
        }
    }

    /**
     * Matches on source only, ignoring target, so the result is the first flow in the returned map
     * that starts at clusterName.
     */
    private ClusterReplicationStatsEntryDTO getMetricFromReplicationStatsForColocatedCluster(String clusterName) throws InvalidConfigException {
        ClusterReplicationStatsDTO dto = streamsReplicationManagerService.clusterReplicationStatsForColocatedCluster(getTimeSpanForFetchingTimeSpan());
        Optional<Map.Entry<String, ClusterReplicationStatsEntryDTO>> firstEntry = dto.clusterReplicationStatsEntryMap().entrySet()
                .stream()
                .filter(replication -> {
                    ClusterReplicationStatsEntryDTO replicationStats = replication.getValue();
                    return replicationStats.source().equals(clusterName);
                })
                .findFirst();
        if (firstEntry.isPresent()) {
            return firstEntry.get().getValue();
        } else {
            throw new RuntimeException("Could not find a replicationFlow in SRM API call response, where source is: " + clusterName + "!");
        }
    }

    /**
     * Adds one rule for topic tags, that at most one of the two may be set, before applying the
     * cluster rules.
     */
    private boolean isClusterUsedInsteadOfSourceAndTargetAndVerifyTags(String clusterName, String sourceClusterName, String targetClusterName,
                                                                       String clusterTopicName, String targetClusterTopicName) {
        if (clusterTopicName != null && targetClusterTopicName != null) {
            throw new IllegalStateException("\"clusterTopicName\" and \"targetClusterTopicName\" cannot be non-null at the same time!");
        }
        return isClusterUsedInsteadOfSourceAndTargetAndVerifyTags(clusterName, sourceClusterName, targetClusterName);
    }

    /**
     * The only combinations accepted are the cluster tag alone, or sourceCluster and targetCluster
     * together. Examples: (A, null, null) returns true; (null, S, T) returns false; (null, S,
     * null) fails the third check; (A, S, null) fails the second.
     */
    private boolean isClusterUsedInsteadOfSourceAndTargetAndVerifyTags(String clusterName, String sourceClusterName, String targetClusterName) {
        if (clusterName == null && sourceClusterName == null && targetClusterName == null) {
            throw new IllegalStateException("All of \"cluster\" and \"sourceCluster\" and \"targetCluster\" cannot be null!");
        }
        if ((clusterName != null) && (sourceClusterName != null || targetClusterName != null)) {
            throw new IllegalStateException("If \"cluster\" tag is not null \"sourceCluster\" and \"targetCluster\" must be null!");
        }
        if ((sourceClusterName != null && targetClusterName == null) || (targetClusterName != null && sourceClusterName == null)) {
            throw new IllegalStateException("In case either \"sourceCluster\" or \"targetCluster\" is not null the other must not be null either!");
        }
        // True selects the colocated-cluster lookups; false selects the source/target lookups.
        return clusterName != null;
    }

    /**
     * Builds the window [now − 15 min, now] in epoch milliseconds, recomputed on every call. For
     * example, if now is 1,000,000,000 ms, the start is 999,100,000, because 15 × 60 × 1000 =
     * 900,000.
     */
    private TimeSpan getTimeSpanForFetchingTimeSpan() {
        Instant now = Instant.now();
        Instant past = now.minus(15, ChronoUnit.MINUTES);
        return new TimeSpan(past.toEpochMilli(), now.toEpochMilli());
    }

}

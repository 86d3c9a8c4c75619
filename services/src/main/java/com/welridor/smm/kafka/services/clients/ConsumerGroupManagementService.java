/*
 * Answers consumer group queries by combining three AdminClient calls. Describing the groups gives
 * their members and assignments, listing group offsets gives the committed positions, and listing
 * the latest offsets gives the log ends used for lag. consumerGroupInfos does this for a set of
 * group ids, and the public lookups filter its result by activity, topic or id. When a
 * MetricsService has been injected, the time-span lookup lays the lag and offsets recorded by
 * metrics over the current assignments.
 */
package com.welridor.smm.kafka.services.clients;

import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.helper.AdminClientHelper;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumer groups of the Kafka cluster: members, assignments, committed offsets and lag, read through the AdminClient.
 */
@Singleton
public class ConsumerGroupManagementService implements ConsumerGroupsService, Service {

    private static final Logger LOG = LoggerFactory.getLogger(ConsumerGroupManagementService.class);

    private final AdminClient adminClient;
    private final AdminClientHelper helper;
    /**
     * Not final because it is set after construction by optional injection; while it is null, the
     * time-span lookup returns the current view.
     */
    private MetricsService metricsService;

    @Inject
    public ConsumerGroupManagementService(AdminClient adminClient, AdminClientHelper helper) {
        this.adminClient = adminClient;
        this.helper = helper;
    }

    /**
     * The group, or null when the cluster does not know it.
     */
    public ConsumerGroupInfo consumerGroup(String groupId) {
        // consumerGroupInfos drops groups described as Dead, so an unknown id gives an empty list
        // and therefore null.
        List<ConsumerGroupInfo> groups = consumerGroupInfos(Collections.singleton(groupId));
        return groups.isEmpty() ? null : groups.get(0);
    }

    /**
     * The group as it was at the end of the time span: the current assignments with the lag and committed offset of each
     * partition recorded by the metrics at that time (the current ones where the metrics have none).
     */
    public ConsumerGroupInfo consumerGroup(String groupId, TimeSpan timeSpan) {
        ConsumerGroupInfo current = consumerGroup(groupId);
        if (current == null || metricsService == null) {
            return current;
        }
        Map<com.welridor.smm.kafka.services.management.dtos.TopicPartition, Long> lags =
                valuesAt(metricsService.getPartitionLagForGroup(timeSpan, groupId), timeSpan.endTimeMs());
        Map<com.welridor.smm.kafka.services.management.dtos.TopicPartition, Long> offsets =
                valuesAt(metricsService.getPartitionCommittedOffsetsForGroup(timeSpan, groupId), timeSpan.endTimeMs());
        Map<String, Map<Integer, PartitionAssignment>> assignments = new HashMap<>();
        // Only partitions assigned now are rebuilt; partitions that appear only in the metrics are
        // left out.
        current.topicPartitionAssignments().forEach((topic, partitions) -> partitions.forEach((partition, pa) -> {
            com.welridor.smm.kafka.services.management.dtos.TopicPartition tp =
                    new com.welridor.smm.kafka.services.management.dtos.TopicPartition(topic, partition);
            // Partitions without metric values keep their current lag and offset; with a metric
            // lag of 40 and offset of 100, the log end becomes 140.
            long lag = lags.getOrDefault(tp, pa.lag());
            long offset = offsets.getOrDefault(tp, pa.offset());
            // The log end offset is rebuilt as offset plus lag, and every row takes the end of the
            // span as its commit time.
            assignments.computeIfAbsent(topic, t -> new HashMap<>()).put(partition, new PartitionAssignment(lag, offset,
                    offset + lag, pa.consumerInstanceId(), pa.clientId(), pa.host(), timeSpan.endTimeMs()));
        }));
        // The state and the active flag stay current rather than historical.
        return new ConsumerGroupInfo(current.id(), current.state(), assignments, current.active());
    }

    /**
     * Set by the injector when metrics are configured; the history view needs it.
     */
    @com.google.inject.Inject(optional = true)
    public void setMetricsService(MetricsService metricsService) {
        this.metricsService = metricsService;
    }

    public Collection<ConsumerGroupInfo> consumerGroups(ClientState state) {
        // Active groups have at least one member, so inactive keeps only groups with no members,
        // and all keeps every group.
        return consumerGroupInfos(getGroupNames()).stream()
                .filter(group -> state == ClientState.all || group.active() == (state == ClientState.active))
                .collect(Collectors.toList());
    }

    public Collection<ConsumerGroupInfo> consumerGroups(ClientState state, String topic) {
        // Keeps only groups with a committed offset or a member assignment on the given topic.
        return consumerGroups(state).stream()
                .filter(group -> group.topicPartitionAssignments().containsKey(topic))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<ConsumerGroupInfo> getAllConsumerGroups() {
        return consumerGroups(ClientState.all);
    }

    @Override
    public Set<String> getGroupNames() {
        // Collected into a set, so a group id listed twice appears once.
        return helper.resultFromFuture(adminClient.listConsumerGroups().all()).stream()
                .map(ConsumerGroupListing::groupId).collect(Collectors.toSet());
    }

    @Override
    public ConsumerGroupInfo getConsumerGroup(String groupId) {
        return consumerGroup(groupId);
    }

    @Override
    public void close() {
    }

    private List<ConsumerGroupInfo> consumerGroupInfos(Collection<String> groupIds) {
        // Returns early so describeConsumerGroups is never called with an empty id list.
        if (groupIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Copied into a HashMap so that Dead groups can be removed from it.
        Map<String, ConsumerGroupDescription> descriptions = new HashMap<>(
                helper.resultFromFuture(adminClient.describeConsumerGroups(groupIds).all()));
        // a group the coordinator does not know is described as Dead
        descriptions.values().removeIf(d -> InvalidGroupStatus.GROUP_DEAD.state().equals(d.state().toString()));
        // When every group was Dead, no offset requests are made.
        if (descriptions.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, ListConsumerGroupOffsetsSpec> specs = new HashMap<>();
        // A default spec asks for all committed offsets of each group.
        descriptions.keySet().forEach(groupId -> specs.put(groupId, new ListConsumerGroupOffsetsSpec()));
        Map<String, Map<TopicPartition, OffsetAndMetadata>> committedOffsets =
                helper.resultFromFuture(adminClient.listConsumerGroupOffsets(specs).all());

        // Gathers the partitions of all groups, whether committed or assigned, so log end offsets
        // come from one listOffsets request.
        Set<TopicPartition> partitions = new HashSet<>();
        committedOffsets.values().forEach(offsets -> partitions.addAll(offsets.keySet()));
        descriptions.values().forEach(d -> d.members().forEach(m -> partitions.addAll(m.assignment().topicPartitions())));
        Map<TopicPartition, Long> logEndOffsets = logEndOffsets(partitions);

        long now = System.currentTimeMillis();
        List<ConsumerGroupInfo> groups = new ArrayList<>();
        for (ConsumerGroupDescription description : descriptions.values()) {
            Map<TopicPartition, MemberDescription> owners = new HashMap<>();
            // If two members listed the same partition, the member put last is kept as its owner.
            description.members().forEach(m -> m.assignment().topicPartitions().forEach(tp -> owners.put(tp, m)));
            Map<TopicPartition, OffsetAndMetadata> committed = committedOffsets.getOrDefault(description.groupId(), Collections.emptyMap());
            Set<TopicPartition> groupPartitions = new HashSet<>(owners.keySet());
            // A partition belongs to the group if a member holds it or if it has a non-null
            // committed offset.
            committed.forEach((tp, offsetAndMetadata) -> {
                if (offsetAndMetadata != null) {
                    groupPartitions.add(tp);
                }
            });

            Map<String, Map<Integer, PartitionAssignment>> assignments = new HashMap<>();
            for (TopicPartition tp : groupPartitions) {
                OffsetAndMetadata offsetAndMetadata = committed.get(tp);
                long offset = offsetAndMetadata != null ? offsetAndMetadata.offset() : -1L;
                long logEndOffset = logEndOffsets.getOrDefault(tp, -1L);
                // Lag needs both offsets and never goes below zero: a log end of 120 and a commit
                // of 100 give 20, a commit of 130 gives 0, and a partition without a commit also
                // shows 0.
                long lag = offset >= 0 && logEndOffset >= 0 ? Math.max(0L, logEndOffset - offset) : 0L;
                MemberDescription owner = owners.get(tp);
                // The AdminClient gives no commit time: a partition held by a live member counts as committed now
                assignments.computeIfAbsent(tp.topic(), t -> new HashMap<>()).put(tp.partition(), new PartitionAssignment(
                        lag, offset, logEndOffset,
                        owner != null ? owner.consumerId() : null,
                        owner != null ? owner.clientId() : null,
                        owner != null ? owner.host() : null,
                        owner != null ? now : -1L));
            }
            // A group counts as active whenever it has at least one member, whatever its state
            // string says.
            groups.add(new ConsumerGroupInfo(description.groupId(), description.state().toString(), assignments,
                    !description.members().isEmpty()));
        }
        return groups;
    }

    // per partition (topic and partition query tags), the latest value at or before the given time
    private static Map<com.welridor.smm.kafka.services.management.dtos.TopicPartition, Long> valuesAt(
            Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> metrics, long timeMs) {
        Map<com.welridor.smm.kafka.services.management.dtos.TopicPartition, Long> values = new HashMap<>();
        // floorEntry takes the last sample at or before timeMs, so samples at 1000 and 2000 with
        // timeMs 1500 give the value at 1000; a partition whose samples all come later, or whose
        // value is null, is left out.
        MetricUtils.byPartition(metrics).forEach((tp, series) -> {
            Map.Entry<Long, Long> entry = series.floorEntry(timeMs);
            if (entry != null && entry.getValue() != null) {
                values.put(tp, entry.getValue());
            }
        });
        return values;
    }

    private Map<TopicPartition, Long> logEndOffsets(Set<TopicPartition> partitions) {
        Map<TopicPartition, Long> logEndOffsets = new HashMap<>();
        // An empty set skips the request.
        if (partitions.isEmpty()) {
            return logEndOffsets;
        }
        ListOffsetsResult result = adminClient.listOffsets(
                partitions.stream().collect(Collectors.toMap(tp -> tp, tp -> OffsetSpec.latest())));
        // Each partition's result is unwrapped on its own, so a failure only leaves that partition
        // out; it then gets a log end of -1 and a lag of 0.
        for (TopicPartition tp : partitions) {
            try {
                logEndOffsets.put(tp, helper.resultFromFuture(result.partitionResult(tp)).offset());
            } catch (Exception e) {
                LOG.debug("No log end offset for {}", tp, e);
            }
        }
        return logEndOffsets;
    }
}

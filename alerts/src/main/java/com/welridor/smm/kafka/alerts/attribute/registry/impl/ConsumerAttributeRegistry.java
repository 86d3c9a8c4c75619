/*
 * Registers three alert attributes for a consumer group: total lag, whether the group is active,
 * and milliseconds since its most recent commit. Each is computed from the group info the consumer
 * group service returns for the group named by the single "name" tag. The info is fetched again on
 * every evaluation, and a missing group (null) yields 0 lag, false, and Long.MAX_VALUE
 * respectively.
 */
package com.welridor.smm.kafka.alerts.attribute.registry.impl;

import com.google.common.collect.Lists;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.util.type.Type;
import com.welridor.smm.kafka.services.clients.ConsumerGroupManagementService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;

public class ConsumerAttributeRegistry extends AttributeRegistry {

    private ConsumerGroupManagementService consumerGroupManagementService;
    private List<ResourceTag> resourceTags;

    @Inject
    public ConsumerAttributeRegistry(ConsumerGroupManagementService consumerGroupManagementService) {
        this.consumerGroupManagementService = consumerGroupManagementService;
        // The only tag is "name" under the root; the templates below and getConsumerGroupInfo
        // refer to it by that same string.
        resourceTags = Lists.newArrayList(new ResourceTag(resourceType(), "name", ROOT_TAG));
        createAttributeTemplate("CONSUMER_GROUP_LAG", "How far consumer groups are behind the producers", Type.LONG,
                Collections.singleton("name"), consumerGroupLagFunction());
        createAttributeTemplate("IS_CONSUMER_ACTIVE", "Is the consumer active?", Type.BOOLEAN,
                Collections.singleton("name"), isConsumerActiveFunction());
        createAttributeTemplate("MILLISECONDS_LAPSED_SINCE_CONSUMER_WAS_ACTIVE", "Milliseconds passed since the consumer last active", Type.LONG,
                Collections.singleton("name"), millisecondsLapsedSinceConsumerWasActiveFunction());
    }

    @Override
    public ResourceType resourceType() {
        return ResourceType.CONSUMER;
    }

    @Override
    public List<ResourceTag> resourceTags() {
        return this.resourceTags;
    }

    /**
     * Sums lag over every partition of every topic the group is assigned; null partition maps are
     * skipped. For example, partitions with lag 5 and 7 give 12.
     */
    private Function<ResourceAttributeTags, ResourceAttributeValue> consumerGroupLagFunction() {
        return tags -> {
            ConsumerGroupInfo groupInfo = getConsumerGroupInfo(tags);
            long groupLag = 0L;
            if (groupInfo != null) {
                for (Map<Integer, PartitionAssignment> assignmentMap : groupInfo.topicPartitionAssignments().values()) {
                    if (assignmentMap != null) {
                        for (PartitionAssignment assignment : assignmentMap.values()) {
                            groupLag += assignment.lag();
                        }
                    }
                }
            }
            return new ResourceAttributeValue(groupLag);
        };
    }

    private Function<ResourceAttributeTags, ResourceAttributeValue> isConsumerActiveFunction() {
        return tags -> {
            ConsumerGroupInfo groupInfo = getConsumerGroupInfo(tags);
            // A group the service does not return counts as inactive.
            return new ResourceAttributeValue(groupInfo != null && groupInfo.active());
        };
    }

    private Function<ResourceAttributeTags, ResourceAttributeValue> millisecondsLapsedSinceConsumerWasActiveFunction() {
        return tags -> {
            ConsumerGroupInfo groupInfo = getConsumerGroupInfo(tags);
            // -1 marks "no commit seen". It stays -1 when the group is null, has no partitions, or
            // has only timestamps of -1 or less.
            long lastActiveTimestamp = -1L;
            if (groupInfo != null) {
                for (Map<Integer, PartitionAssignment> partitionToDetailsMap : groupInfo.topicPartitionAssignments().values()) {
                    for (PartitionAssignment partitionAssignment : partitionToDetailsMap.values()) {
                        lastActiveTimestamp = Math.max(lastActiveTimestamp, partitionAssignment.commitTimestamp());
                    }
                }
            }
            // Uses the latest commit timestamp across all partitions. For example, commits at
            // 1,000 and 4,000 with the clock at 10,000 give 6,000. With no commit seen, the result
            // is Long.MAX_VALUE.
            long millisecondsLapsedSinceConsumerWasActive = lastActiveTimestamp == -1 ? Long.MAX_VALUE : System.currentTimeMillis() - lastActiveTimestamp;
            return new ResourceAttributeValue(millisecondsLapsedSinceConsumerWasActive);
        };
    }

    private ConsumerGroupInfo getConsumerGroupInfo(ResourceAttributeTags tags) {
        String groupName = tags.tagsAsMap().get("name");
        // The group name comes from the "name" tag and is passed on unchanged, including null when
        // the tag is absent.
        return consumerGroupManagementService.consumerGroup(groupName);
    }

}

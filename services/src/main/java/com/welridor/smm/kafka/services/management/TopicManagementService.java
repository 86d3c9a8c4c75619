/*
 * Serves topic lookups, summaries and creation from a TopicManagementCache. Reads go to the
 * cache's topic-name set and to its name-keyed maps of TopicInfo and partition lists; asking for a
 * single unknown topic raises NotFoundException. Creation goes through the cache's Kafka admin
 * client and then reloads the new names into the cache, so later reads see them.
 */
package com.welridor.smm.kafka.services.management;

import com.welridor.smm.kafka.common.errors.NotFoundException;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.management.cache.topic.TopicManagementCache;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.NewTopic;
import com.welridor.smm.kafka.services.management.dtos.NewTopics;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicSummary;
import com.welridor.smm.kafka.services.security.AuthenticationContext;
import com.welridor.smm.kafka.services.security.Permission;
import com.welridor.smm.kafka.services.security.ResourceType;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.SecurityContext;

/**
 * Topics of the Kafka cluster, answered from the {@link TopicManagementCache}.
 */
@Singleton
public class TopicManagementService implements Service {

    private final TopicManagementCache cache;

    @Inject
    public TopicManagementService(TopicManagementCache cache) {
        this.cache = cache;
    }

    public TopicManagementCache cache() {
        return cache;
    }

    public Set<String> allTopicNames() {
        return cache.allTopicNames();
    }

    /**
     * The names of the topics that the requesting user may describe.
     */
    public Set<String> allAuthorizedTopicNames(SecurityContext securityContext, SMMAuthorizer authorizer) {
        // The principal becomes an authentication context once. Each cached topic name is then
        // checked for DESCRIBE on the TOPIC resource type, and names that fail are left out.
        AuthenticationContext authenticationContext = AuthenticationContext.fromPrincipal(securityContext.getUserPrincipal());
        return allTopicNames().stream()
                .filter(topic -> authorizer.authorize(authenticationContext, ResourceType.TOPIC, topic, Permission.DESCRIBE))
                .collect(Collectors.toSet());
    }

    public Collection<TopicInfo> allTopicInfos() {
        return cache.allTopicInfos().values();
    }

    public TopicInfo topicInfo(String topicName) {
        TopicInfo topicInfo = cache.allTopicInfos().get(topicName);
        if (topicInfo == null) {
            throw new NotFoundException("Topic not found: " + topicName);
        }
        return topicInfo;
    }

    /**
     * The infos of the given topics; unknown names are skipped, or throw {@link NotFoundException} when failOnNotFound.
     */
    public Collection<TopicInfo> topicInfos(Collection<String> topicNames, boolean failOnNotFound) {
        // Results follow the order of topicNames, and a name given twice appears twice. With
        // failOnNotFound, the first unknown name throws and discards what was gathered.
        Map<String, TopicInfo> allTopicInfos = cache.allTopicInfos();
        List<TopicInfo> topicInfos = new ArrayList<>();
        for (String topicName : topicNames) {
            TopicInfo topicInfo = allTopicInfos.get(topicName);
            if (topicInfo != null) {
                topicInfos.add(topicInfo);
            } else if (failOnNotFound) {
                throw new NotFoundException("Topic not found: " + topicName);
            }
        }
        return topicInfos;
    }

    public Collection<TopicPartitionInfo> topicPartitions(String topicName) {
        Collection<TopicPartitionInfo> partitions = cache.allTopicPartitionInfos().get(topicName);
        if (partitions == null) {
            throw new NotFoundException("Topic not found: " + topicName);
        }
        return partitions;
    }

    public TopicSummary getTopicSummary(TopicInfo topicInfo) {
        List<TopicPartitionInfo> partitions = topicInfo.partitions();
        int numOfPartitions = partitions.size();
        // The replica count is taken from the first partition alone; a topic with no partitions
        // reports 0 replicas.
        short numOfReplicas = numOfPartitions == 0 ? 0 : (short) partitions.get(0).replicas().size();
        // Counts the distinct broker ids across every partition's replica list.
        int numOfBrokers = (int) partitions.stream().flatMap(p -> p.replicas().stream())
                .map(BrokerNode::id).distinct().count();
        int preferredLeaders = 0;
        int underReplicated = 0;
        for (TopicPartitionInfo partition : partitions) {
            // A partition has its preferred leader when its first listed replica equals its
            // current leader; partitions without replicas never count.
            if (!partition.replicas().isEmpty() && partition.replicas().get(0).equals(partition.leader())) {
                preferredLeaders++;
            }
            // Under-replicated means fewer in-sync replicas than assigned replicas, e.g. an isr of
            // 2 against 3 replicas.
            if (partition.isr().size() < partition.replicas().size()) {
                underReplicated++;
            }
        }
        // Counts become percentages of the partition total: 3 preferred leaders out of 4
        // partitions gives 75.0.
        return new TopicSummary(numOfReplicas, numOfPartitions, numOfBrokers,
                percent(preferredLeaders, numOfPartitions), percent(underReplicated, numOfPartitions), topicInfo.isInternal());
    }

    /**
     * Creates the topics and waits until the cache lists them.
     */
    public void createTopics(NewTopics newTopics) {
        List<org.apache.kafka.clients.admin.NewTopic> topics = new ArrayList<>();
        for (NewTopic newTopic : newTopics.newTopics()) {
            // Each DTO becomes a Kafka admin NewTopic with the same name, partition count,
            // replication factor and configs.
            topics.add(new org.apache.kafka.clients.admin.NewTopic(newTopic.name(), newTopic.numPartitions(),
                    newTopic.replicationFactor()).configs(newTopic.configs()));
        }
        // The combined future of all creations goes to the admin client helper first; if that
        // throws, the cache reload below is not reached.
        cache.adminClientHelper().resultFromFuture(cache.adminClient().createTopics(topics).all());
        // Only the newly created names are reloaded into the cache.
        cache.load(topics.stream().map(org.apache.kafka.clients.admin.NewTopic::name).collect(Collectors.toList()), false);
    }

    @Override
    public void close() throws Exception {
        cache.close();
    }

    private static float percent(int count, int total) {
        // A zero total gives 0 instead of dividing by zero. Float math keeps fractions, e.g. 1 of
        // 3 gives about 33.33.
        return total == 0 ? 0f : count * 100f / total;
    }
}

/*
 * Reads topic and broker configs from caches held by the broker and topic management services, and
 * changes topic configs through the Kafka AdminClient. Reads never call Kafka directly, so they
 * reflect the last cache load. A topic alteration sends SET operations and then reloads that
 * topic's cache entry, so later reads see the new values.
 */
package com.welridor.smm.kafka.services.management;

import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.management.cache.broker.BrokerManagementCache;
import com.welridor.smm.kafka.services.management.cache.topic.TopicManagementCache;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfig;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfigEntry;
import com.welridor.smm.kafka.services.management.dtos.TopicConfigDef;
import com.welridor.smm.kafka.services.management.helper.AdminClientHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;

@Singleton
public class ResourceConfigsService implements Service {

    private final AdminClient adminClient;
    private final AdminClientHelper adminClientHelper;
    private final BrokerManagementCache brokerManagementCache;
    private final TopicManagementCache topicManagementCache;

    @Inject
    public ResourceConfigsService(AdminClient adminClient,
                                  AdminClientHelper adminClientHelper,
                                  BrokerManagementService brokerManagementService,
                                  TopicManagementService topicManagementService) {

        this.adminClient = adminClient;
        this.adminClientHelper = adminClientHelper;
        this.brokerManagementCache = brokerManagementService.cache();
        this.topicManagementCache = topicManagementService.cache();
    }

    public Collection<KafkaResourceConfig> allTopicConfigs() {
        return topicManagementCache.topicConfigs().values();
    }

    /**
     * Filters the cached map by name. Unknown names are dropped, and results follow the cache's
     * iteration order, not the order of topicNames. Null or empty input gives an empty list.
     */
    public Collection<KafkaResourceConfig> topicConfigs(Collection<String> topicNames) {
        if(topicNames == null || topicNames.isEmpty()) {
            return Collections.emptyList();
        }
        return topicManagementCache.topicConfigs().entrySet()
                .stream()
                .filter(e -> topicNames.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Returns null when the topic is not cached or has no entry named exactly configKey; the name
     * comparison is case-sensitive.
     */
    public String topicConfig(String topicName, String configKey) {
        Collection<KafkaResourceConfig> kafkaResourceConfigs = topicConfigs(Collections.singleton(topicName));
        if( !kafkaResourceConfigs.isEmpty()) {
            KafkaResourceConfig kafkaResourceConfig = kafkaResourceConfigs.iterator().next();
            for(KafkaResourceConfigEntry kafkaResourceConfigEntry : kafkaResourceConfig.resourceConfigs()) {
                if(kafkaResourceConfigEntry.name().equals(configKey)) {
                    return kafkaResourceConfigEntry.value();
                }
            }
        }
        return null;
    }

    public void alterTopicConfigs(String topicName, Map<String, String> configs) {
        // Convert the given configs to their original kafka config names
        Map<String, String> originalConfigs = TopicConfigDef.getOriginalConfigs(configs);
        List<AlterConfigOp> configOps = new ArrayList<>();
        // Validation happens while the ops are built, so one unknown name throws before any
        // request reaches Kafka and no config is changed.
        originalConfigs.forEach((configName, value) -> {
            if (topicManagementCache.isValidTopicConfig(configName)) {
                // SET changes only the listed keys; the topic's other configs keep their current
                // values.
                configOps.add(new AlterConfigOp(new ConfigEntry(configName, value), AlterConfigOp.OpType.SET));
            } else {
                throw new IllegalArgumentException("Unknown topic config : " + configName);
            }

        });
        Map<ConfigResource, Collection<AlterConfigOp>> rsrcToConfigOps = Collections.singletonMap(new ConfigResource(ConfigResource.Type.TOPIC, topicName), configOps);
        adminClientHelper.resultFromFuture(adminClient.incrementalAlterConfigs(rsrcToConfigOps).all());
        // The reload comes after the alteration so the cache picks up the new values; false marks
        // it as a non-delete load.
        refreshCache(Collections.singleton(topicName), false);
    }

    /**
     * Answers from the cache, so a topic created after the last load reads as absent.
     */
    public boolean isTopicExists(String topicName) {
        return topicManagementCache.topicConfigs().containsKey(topicName);
    }

    public Collection<KafkaResourceConfigEntry> defaultTopicConfigs() {
        return topicManagementCache.defaultTopicConfigs();
    }

    public Collection<KafkaResourceConfig> allBrokerConfigs() {
        return brokerManagementCache.brokerConfigs().values();
    }

    /**
     * Returns a set, so duplicate ids yield one config and input order is lost; ids missing from
     * the cache are skipped.
     */
    public Collection<KafkaResourceConfig> brokerConfigs(Collection<Integer> brokerIds) {
        if(brokerIds == null || brokerIds.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Integer, KafkaResourceConfig> kafkaResourceConfigMap = brokerManagementCache.brokerConfigs();
        Set<KafkaResourceConfig> brokerConfigs = new HashSet<>();
        for (Integer brokerId : brokerIds) {
            if(kafkaResourceConfigMap.containsKey(brokerId)) {
                brokerConfigs.add(kafkaResourceConfigMap.get(brokerId));
            }

        }
        return brokerConfigs;
    }

    @Override
    public void close() {

    }

    // Refresh the cache with topic configs from kafka.
    void refreshCache(Collection<String> topics, boolean isDeleteOperation) {
        topicManagementCache.load(topics, isDeleteOperation);
    }
}

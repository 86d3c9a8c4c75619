/*
 * Reads topic-level state through an AdminClient: topic names including internal ones, topic
 * descriptions, partition lists, per-topic configs, and topic defaults derived from a broker's
 * config. A static map from topic property name to TopicConfigDef is built once from
 * TopicConfigDef.topicConfigDefs. It is used to validate config names, to annotate fetched entries
 * and to decide which defaults to derive. The description and config fetches catch any exception
 * and return an empty map, while fetchTopicNames has no catch. Subclasses implement the accessors
 * and both load variants.
 */
package com.welridor.smm.kafka.services.management.cache.topic;

import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfig;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfigEntry;
import com.welridor.smm.kafka.services.management.dtos.TopicConfigDef;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.management.helper.AdminClientHelper;
import com.welridor.smm.kafka.services.management.util.ManagementUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.common.config.ConfigResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TopicManagementCache implements AutoCloseable {

    protected static final Logger LOG = LoggerFactory.getLogger(TopicManagementCache.class);
    /**
     * listInternal(true) makes the name listing include internal topics.
     */
    private final static ListTopicsOptions LIST_TOPICS_OPTIONS = new ListTopicsOptions().listInternal(true);

    protected final AdminClient adminClient;
    protected final AdminClientHelper helper;
    /**
     * A TreeMap, so fetchDefaultTopicConfigs walks properties in sorted order and its output keeps
     * that order. It is static and shared by all instances, filled once in the static block and
     * only read after that. If two defs share a property name, the later one wins.
     */
    private static final Map<String, TopicConfigDef> topicConfigDefMap = new TreeMap<>();

    static {
        for (TopicConfigDef def : TopicConfigDef.topicConfigDefs) {
            topicConfigDefMap.put(def.getTopicProperty(), def);
        }
    }

    public TopicManagementCache(AdminClient adminClient, AdminClientHelper helper) {
        this.adminClient = adminClient;
        this.helper = helper;
    }

    public AdminClient adminClient() {
        return adminClient;
    }

    public AdminClientHelper adminClientHelper() {
        return helper;
    }

    /**
     * An exact, case-sensitive lookup among the known topic property names.
     */
    public boolean isValidTopicConfig(String configName) {
        return topicConfigDefMap.containsKey(configName);
    }

    @Override
    public void close() throws Exception {
        if (adminClient != null) {
            adminClient.close();
            LOG.info("Admin client closed successfully for [{}]", this);
        }
    }

    public abstract Set<String> allTopicNames();

    public abstract Map<String, TopicInfo> allTopicInfos();

    public abstract Map<String, Collection<TopicPartitionInfo>> allTopicPartitionInfos();

    public abstract Map<String, KafkaResourceConfig> topicConfigs();

    public abstract Collection<KafkaResourceConfigEntry> defaultTopicConfigs();

    public abstract void load();
    
    public abstract void load(Collection<String> topicNames, boolean refresh);

    protected Set<String> fetchTopicNames() {
        // No catch here, so a failure is handled only as far as the helper handles it.
        Set<String> topicNames = helper.resultFromFuture(adminClient.listTopics(LIST_TOPICS_OPTIONS).names());
        return Collections.unmodifiableSet(topicNames);
    }

    /**
     * All given topics are described in one request. On any exception the method logs and returns
     * an empty map, so a caller sees a failure the same way as no topics.
     */
    protected Map<String, TopicInfo> fetchTopicInfos(Collection<String> topicNames) {
        try {
            Map<String, TopicInfo> allTopicInfos = new HashMap<>();
            for (TopicInfo topicInfo :
                    ManagementUtil.toTopicInfos(helper.resultFromFuture(adminClient.describeTopics(topicNames).all()))) {
                allTopicInfos.put(topicInfo.name(), topicInfo);
            }
            return Collections.unmodifiableMap(allTopicInfos);
        } catch (Exception ex) {
            LOG.error("Error while fetching the topic infos : {}", topicNames, ex);
            return Collections.emptyMap();
        }

    }

    /**
     * Builds the map from data already fetched, without calling the cluster; for a repeated topic
     * name the last info wins.
     */
    protected Map<String, Collection<TopicPartitionInfo>> toTopicPartitionInfos(Collection<TopicInfo> topicInfos) {
        Map<String, Collection<TopicPartitionInfo>> topicNameToPartitionInfoMap = new HashMap<>();
        for (TopicInfo info : topicInfos) {
            topicNameToPartitionInfoMap.put(info.name(), info.partitions());
        }
        return Collections.unmodifiableMap(topicNameToPartitionInfoMap);
    }

    protected Map<String, KafkaResourceConfig> fetchTopicConfigs(Collection<String> topicNames) {
        try {
            // Null or empty input returns an empty map without sending a request.
            if (topicNames == null || topicNames.isEmpty()) {
                return Collections.emptyMap();
            }

            Map<String, KafkaResourceConfig> topicConfigsMap = new HashMap<>();

            Set<ConfigResource> topicResources = new HashSet<>();
            for (String topicName : topicNames) {
                topicResources.add(new ConfigResource(ConfigResource.Type.TOPIC, topicName));
            }

            Map<ConfigResource, Config> resourceConfig = getResourceConfig(topicResources);

            for (KafkaResourceConfig krc : toKafkaResourceConfigs(resourceConfig)) {
                topicConfigsMap.put(krc.name(), krc);
            }

            return Collections.unmodifiableMap(topicConfigsMap);
        } catch (Exception ex) {
            LOG.error("Error while fetching the topic configs : {}", topicNames, ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Derives topic-level defaults from one broker config. For each known topic property, its
     * broker properties are looked up, and values of properties ending in "minutes" or "hours" are
     * turned into milliseconds; "168" under an hours property becomes "604800000". A non-numeric
     * value there throws NumberFormatException out of this method.
     */
    protected Collection<KafkaResourceConfigEntry> fetchDefaultTopicConfigs(KafkaResourceConfig brokerConfig) {
        Map<String, KafkaResourceConfigEntry> brokerResourceConfigs = new HashMap<>();
        for (KafkaResourceConfigEntry brokerRsrcConfigEntry : brokerConfig.resourceConfigs()) {
            brokerResourceConfigs.put(brokerRsrcConfigEntry.name(), brokerRsrcConfigEntry);
        }
        Map<String, KafkaResourceConfigEntry> configEntryMap = new LinkedHashMap<>();
        for (Map.Entry<String, TopicConfigDef> entry : topicConfigDefMap.entrySet()) {
            String topicProperty = entry.getKey();
            TopicConfigDef configDef = entry.getValue();
            List<String> brokerProperties = configDef.getBrokerProps();
            KafkaResourceConfigEntry configEntry = null;
            // The order of getBrokerProps decides which broker property is preferred when more
            // than one is present.
            for (String brokerProperty : brokerProperties) {
                if (brokerResourceConfigs.containsKey(brokerProperty)) {
                    KafkaResourceConfigEntry brokerRsrcConfigEntry = brokerResourceConfigs.get(brokerProperty);
                    String value = brokerRsrcConfigEntry.value();
                    if (value != null) {
                        if (brokerProperty.endsWith("minutes")) {
                            value = String.valueOf(TimeUnit.MINUTES.toMillis(Long.parseLong(value)));
                        } else if (brokerProperty.endsWith("hours")) {
                            value = String.valueOf(TimeUnit.HOURS.toMillis(Long.parseLong(value)));
                        }
                    }

                    // keep the first matching broker property, but replace it with a later one
                    // that has a value when the current entry has none
                    if (configEntry == null || (configEntry.value() == null && value != null)) {
                        // The entry takes the topic property name, description, valid values and
                        // type from the def, and source, sensitivity and synonyms from the broker
                        // entry; read-only is always false.
                        configEntry = new KafkaResourceConfigEntry(topicProperty, configDef.getDescription(),
                                value, brokerRsrcConfigEntry.source(), brokerRsrcConfigEntry.isSensitive(),
                                false, brokerRsrcConfigEntry.synonyms(), configDef.getValidValues(),
                                configDef.getType());
                    }
                }
            }
            // Topic properties with no matching broker property are left out of the defaults.
            if (configEntry != null) {
                // handle special cases
                if (topicProperty.equals("flush.ms")) {
                    // A flush.ms default with no value is given Long.MAX_VALUE, the string
                    // "9223372036854775807".
                    if (configEntry.value() == null) {
                        configEntry = new KafkaResourceConfigEntry(configEntry.name(), configEntry.description(),
                                String.valueOf(Long.MAX_VALUE), configEntry.source(), configEntry.isSensitive(),
                                configEntry.isReadOnly(), configEntry.synonyms(), configEntry.validValues(),
                                configEntry.type());
                    }
                }
                configEntryMap.put(topicProperty, configEntry);
            }
        }

        // The derived entries go through loadAndGetAdditionalConfigs, and the collection it
        // returns is wrapped as unmodifiable.
        return Collections.unmodifiableCollection(TopicConfigDef.loadAndGetAdditionalConfigs(configEntryMap.values()));
    }

    private Map<ConfigResource, Config> getResourceConfig(Set<ConfigResource> configResources) {
        return helper.resultFromFuture(adminClient.describeConfigs(configResources).all());
    }

    private Collection<KafkaResourceConfig> toKafkaResourceConfigs(Map<ConfigResource, Config> configs) {
        List<KafkaResourceConfig> kafkaResourceConfigs = new ArrayList<>();
        for (Map.Entry<ConfigResource, Config> entry : configs.entrySet()) {
            ConfigResource configResource = entry.getKey();
            Config config = entry.getValue();
            List<KafkaResourceConfigEntry> resourceConfigEntries = new ArrayList<>();
            for (ConfigEntry configEntry : config.entries()) {
                String property = configEntry.name();
                // Properties that are not in the map get a null def, which is passed to
                // KafkaResourceConfigEntry.from as it is.
                TopicConfigDef configDef = topicConfigDefMap.get(property);
                resourceConfigEntries.add(KafkaResourceConfigEntry.from(configEntry, configDef));
            }

            // As with the defaults, each topic's entries go through loadAndGetAdditionalConfigs
            // before they are stored.
            kafkaResourceConfigs.add(new KafkaResourceConfig(configResource.type(), configResource.name(),
                    TopicConfigDef.loadAndGetAdditionalConfigs(resourceConfigEntries)));
        }

        return Collections.unmodifiableList(kafkaResourceConfigs);
    }
}

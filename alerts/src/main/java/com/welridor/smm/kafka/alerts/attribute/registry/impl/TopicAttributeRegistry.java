/*
 * Registers seven attributes under the TOPIC resource type, and each function reads the topic from
 * the "name" tag. Four return one number per topic: the bytes-in and bytes-out rates from the
 * metrics service, plus counts of out-of-sync replicas and under-replicated partitions. The two
 * counts also carry a message listing the affected partitions. The three partition-level
 * attributes also take "operator" and "value" tags, compare each partition's figure to that
 * threshold through the FLOAT type handler, and return a boolean plus a message naming the
 * partitions that matched. The consumption attribute combines the topic's retention.bytes config,
 * its partition leaders and the leaders' log-directory sizes.
 */
package com.welridor.smm.kafka.alerts.attribute.registry.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.util.type.Type;
import com.welridor.smm.kafka.alerts.util.type.TypeHandler;
import com.welridor.smm.kafka.alerts.util.type.TypeHandlers;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.ResourceConfigsService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerLogDirInfos;
import com.welridor.smm.kafka.services.management.dtos.LogDirInfo;
import com.welridor.smm.kafka.services.management.dtos.ReplicaInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricsService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance per injector. The services are set once in the constructor, and each
 * evaluation keeps its counters and message builder in locals.
 */
@Singleton
public class TopicAttributeRegistry extends AttributeRegistry {
  private static final Logger LOG = LoggerFactory.getLogger(TopicAttributeRegistry.class);
  /**
   * Used both as the template name and in the debug log written when no size limit is set.
   */
  public static final String TOPIC_PARTITION_CONSUMPTION_PERCENTAGE = "TOPIC_PARTITION_CONSUMPTION_PERCENTAGE";
  private MetricsService metricsService;
  private TopicManagementService topicManagementService;
  private ResourceConfigsService resourceConfigsService;
  private BrokerManagementService brokerManagementService;
  private List<ResourceTag> resourceTags;

  @Inject
  public TopicAttributeRegistry(MetricsService metricsService, TopicManagementService topicManagementService, ResourceConfigsService resourceConfigsService, BrokerManagementService brokerManagementService) {
    this.metricsService = metricsService;
    this.topicManagementService = topicManagementService;
    this.resourceConfigsService = resourceConfigsService;
    this.brokerManagementService = brokerManagementService;
    // A single "name" tag under the root; every function reads the topic from this tag through
    // getTopic.
    resourceTags = Lists.newArrayList(new ResourceTag(resourceType(), "name", ROOT_TAG));

    createAttributeTemplate("BYTES_IN_PER_SEC",
                            "Bytes per second coming in to a topic",
                            Type.FLOAT,
                            Collections.singleton("name"),
                            bytesInPerSecFunction());

    createAttributeTemplate("BYTES_OUT_PER_SEC",
                            "Bytes per second going out from a topic (does not account for internal replication traffic)",
                            Type.FLOAT,
                            Collections.singleton("name"),
                            bytesOutPerSecFunction());

    createAttributeTemplate("OUT_OF_SYNC_REPLICA_COUNT",
                            "Total number of replicas that are not in sync with the leader for a topic",
                            Type.INTEGER,
                            Collections.singleton("name"),
                            outOfSyncReplicaCountFunction());

    createAttributeTemplate("UNDER_REPLICATED_PARTITIONS_COUNT",
                            "Total number of partitions that are under replicated for a topic",
                            Type.INTEGER,
                            Collections.singleton("name"),
                            underReplicatedPartitionsCountFunction());

    // These templates list "operator" and "value" as well as "name", because their functions parse
    // a relational operator and a numeric threshold from the tags instead of returning a raw
    // number.
    createAttributeTemplate("TOPIC_PARTITION_BYTES_IN_PER_SEC",
                            "Bytes per second coming in to a topic partition",
                            Type.FLOAT,
                            Sets.newHashSet("name", "operator", "value"),
                            topicPartitionBytesInPerSecFunction());

    createAttributeTemplate("TOPIC_PARTITION_BYTES_OUT_PER_SEC",
                            "Bytes per second coming out of a topic partition",
                            Type.FLOAT,
                            Sets.newHashSet("name", "operator", "value"),
                            topicPartitionBytesOutPerSecFunction());

    createAttributeTemplate(TOPIC_PARTITION_CONSUMPTION_PERCENTAGE,
                            "Percentage of bytes consumed per topic partition compared according to the configured parameter 'retention.bytes'. If 'retention.bytes' is not configured, any condition involving this metric would be false.",
                            Type.FLOAT,
                            Sets.newHashSet("name", "operator", "value"),
                            topicPartitionConsumptionPercentageFunction());
  }

  @Override
  public ResourceType resourceType() {
    return ResourceType.TOPIC;
  }

  @Override
  public List<ResourceTag> resourceTags() {
    return resourceTags;
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> bytesInPerSecFunction() {
    return (tags) -> {
      String topic = getTopic(tags);
      // The rate query returns a descriptor-to-series map. The first entry's series is taken, and
      // its value at the newest timestamp becomes the float result.
      return new ResourceAttributeValue(MetricUtils.extractFloatMaxTimestampValue(MetricUtils.extractFirstValue(metricsService.getTopicBytesInRate(topic))));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> bytesOutPerSecFunction() {
    return (tags) -> {
      String topic = getTopic(tags);
      return new ResourceAttributeValue(MetricUtils.extractFloatMaxTimestampValue(MetricUtils.extractFirstValue(metricsService.getTopicBytesOutRate(topic))));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> outOfSyncReplicaCountFunction() {
    return (tags) -> {
      String topic = getTopic(tags);
      StringBuilder messageBuilder = new StringBuilder("The partitions that have out of sync replicas are : \n    ");
      // Both maps hold one series per partition, keyed by MetricDescriptor. The in-sync map is
      // later looked up with a rebuilt descriptor, so the supplier must produce descriptors equal
      // to the keys the service returned.
      Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> topicPartitionReplicasCount = metricsService.getTopicPartitionReplicasCount(topic);
      Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> topicPartitionInSyncReplicasCount = metricsService.getTopicPartitionInSyncReplicasCount(topic);
      MetricDescriptorSupplier supplier = metricsService.getMetricsFetcher().getMetricDescriptorSupplier();
      int outOfSyncReplicaCount = 0;
      for(Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<Integer>> entry : topicPartitionReplicasCount.entrySet()) {
        Integer replicaCount = MetricUtils.extractIntMaxTimestampValue(entry.getValue());
        Map<String, String> queryTags = new HashMap<>();
        queryTags.put("topic", topic);
        queryTags.put("partition", String.valueOf(MetricUtils.extractPartition(entry)));
        // Rebuilds the key of the matching in-sync series from only the "topic" and "partition"
        // tags.
        MetricDescriptor inSyncReplicasCountDescriptor = supplier.topicPartitionInSyncReplicasCount(queryTags);
        Integer inSyncReplicaCount = MetricUtils.extractIntMaxTimestampValue(topicPartitionInSyncReplicasCount.get(inSyncReplicasCountDescriptor));
        // The per-partition difference is summed. For example, partitions with 3 replicas / 2 in
        // sync and 3 / 3 give 1 + 0 = 1.
        int outOfSyncReplicaCountForPartition = replicaCount - inSyncReplicaCount;
        outOfSyncReplicaCount += outOfSyncReplicaCountForPartition;
        // Only partitions with a positive difference are listed, each followed by a comma.
        if(outOfSyncReplicaCountForPartition > 0) {
          messageBuilder.append(entry.getKey().queryTags().get("partition"));
          messageBuilder.append(",");
        }
      }
      // msg stays null when the total is zero. Otherwise substring drops the trailing comma, so
      // partition 0 alone yields the prefix followed by "0".
      String msg = null;
      if(outOfSyncReplicaCount != 0) {
        msg = messageBuilder.substring(0, messageBuilder.length() - 1);
      }
      return new ResourceAttributeValue(outOfSyncReplicaCount, msg);
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> underReplicatedPartitionsCountFunction() {
    return (tags) -> {
      String topic = getTopic(tags);
      StringBuilder messageBuilder = new StringBuilder("The partitions that are under replicated are : \n    ");
      Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> topicPartitionUnderReplicated = metricsService.getTopicPartitionUnderReplicated(topic);
      int underReplicated = 0;
      for(Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<Integer>> entry : topicPartitionUnderReplicated.entrySet()) {
        // Each partition's value at its newest timestamp is added to the count, but only a value
        // of exactly 1 adds the partition to the message.
        int isPartitionUnderReplicated = MetricUtils.extractIntMaxTimestampValue(entry.getValue());
        underReplicated += isPartitionUnderReplicated;
        if(isPartitionUnderReplicated == 1) {
          messageBuilder.append(entry.getKey().queryTags().get("partition"));
          messageBuilder.append(",");
        }
      }
      // Trims the trailing comma the same way as the out-of-sync count, and leaves the message
      // null when nothing was counted.
      String msg = null;
      if(underReplicated != 0) {
        msg = messageBuilder.substring(0, messageBuilder.length() - 1);
      }
      return new ResourceAttributeValue(underReplicated, msg);
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> topicPartitionBytesInPerSecFunction() {
    return (tags) -> {
      String topic = getTopic(tags);
      String operator = tags.tagsAsMap().get("operator");
      // Float.parseFloat throws if "value" is missing or not numeric, so the evaluation fails
      // instead of returning false.
      float threshold = Float.parseFloat(tags.tagsAsMap().get("value"));
      boolean hasExceededThreshold = false;

      // The header stays in the message even when no partition matches.
      StringBuilder messageBuilder = new StringBuilder("The partitions that have bytes in rate greater than ");
      messageBuilder.append(threshold);
      messageBuilder.append(" are :");

      Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> partitionBytesInRate = metricsService.getTopicPartitionBytesInRate(topic);
      // A null rate map leaves the result false, with only the header text as the message.
      if (partitionBytesInRate != null) {
        for (Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<Float>> e : partitionBytesInRate.entrySet()) {
          int partition = Integer.parseInt(e.getKey().queryTags().get("partition"));
          float bytesInRate = MetricUtils.extractFloatMaxTimestampValue(e.getValue());
          LOG.debug( " * Topic = " + topic + ", partition = " + partition + ", bytes in rate = " + bytesInRate);
          TypeHandler typeHandler = TypeHandlers.getTypeHandler(Type.FLOAT);
          // The operator string is passed as read from the tags, and the handler decides how to
          // apply it. The result becomes true if any one partition satisfies the relation.
          boolean result = typeHandler.handleRelationalOperation(bytesInRate, operator, threshold);
          if(result) {
            hasExceededThreshold = true;
            messageBuilder.append("\n");
            messageBuilder.append("   Partition = ");
            messageBuilder.append(partition);
            messageBuilder.append(" with bytes in rate = ");
            messageBuilder.append(bytesInRate);
          }
        }
      }
      return new ResourceAttributeValue(hasExceededThreshold, messageBuilder.toString());
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> topicPartitionBytesOutPerSecFunction() {
    return (tags) -> {
      String topic = getTopic(tags);
      String operator = tags.tagsAsMap().get("operator");
      float threshold = Float.parseFloat(tags.tagsAsMap().get("value"));
      boolean hasExceededThreshold = false;

      StringBuilder messageBuilder = new StringBuilder("The partitions that have bytes out rate greater than ");
      messageBuilder.append(threshold);
      messageBuilder.append(" are :");

      // Same per-partition comparison as the bytes-in function, but over the bytes-out rate map.
      Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> partitionBytesOutRate = metricsService.getTopicPartitionBytesOutRate(topic);
      if (partitionBytesOutRate != null) {
        for (Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<Float>> e : partitionBytesOutRate.entrySet()) {
          int partition = Integer.parseInt(e.getKey().queryTags().get("partition"));
          float bytesOutRate = MetricUtils.extractFloatMaxTimestampValue(e.getValue());
          TypeHandler typeHandler = TypeHandlers.getTypeHandler(Type.FLOAT);
          boolean result = typeHandler.handleRelationalOperation(bytesOutRate, operator, threshold);
          LOG.debug( " * Topic = " + topic + ", partition = " + partition + ", bytes out rate = " + bytesOutRate);
          if(result) {
            hasExceededThreshold = true;
            messageBuilder.append("\n");
            messageBuilder.append("   Partition = ");
            messageBuilder.append(partition);
            messageBuilder.append(" with bytes out rate = ");
            messageBuilder.append(bytesOutRate);
          }
        }
      }
      return new ResourceAttributeValue(hasExceededThreshold, messageBuilder.toString());
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> topicPartitionConsumptionPercentageFunction() {
    return (tags) -> {
      String topic = getTopic(tags);
      String operator = tags.tagsAsMap().get("operator");
      // The threshold is compared with percentages on a 0-100 scale, computed below against
      // retention.bytes.
      float threshold = Float.parseFloat(tags.tagsAsMap().get("value"));
      boolean hasExceededThreshold = false;

      // Topic metadata is fetched before the retention check; its partitions supply the leader
      // broker ids used below.
      TopicInfo topicInfo = topicManagementService.topicInfo(topic);

      StringBuilder message = new StringBuilder();
      String retentionBytesAsString = resourceConfigsService.topicConfig(topic, "retention.bytes");
      // A missing or non-numeric config value makes Long.parseLong throw.
      long retentionBytes = Long.parseLong(retentionBytesAsString);

      // -1 or Long.MAX_VALUE means no size limit is configured for the topic
      if (retentionBytes == -1L || retentionBytes == Long.MAX_VALUE) {
        // On this branch the message stays empty and the result stays false, as the template
        // description states.
        LOG.debug("'retention.bytes' for topic : {} is {}, {} defaults to false", topic, retentionBytes, TOPIC_PARTITION_CONSUMPTION_PERCENTAGE);
      } else {

        // A set, so a broker that leads several partitions is queried only once.
        Set<Integer> brokerIds = new HashSet<>();
        
        for (TopicPartitionInfo topicPartitionInfo : topicInfo.partitions()) {
          int brokerId = topicPartitionInfo.leader().id();
          brokerIds.add(brokerId);
        }
        
        // Describes log directories only on brokers that lead some partition of this topic.
        BrokerLogDirInfos brokerLogDirInfos = brokerManagementService.describeLogDirs(brokerIds);

        message.append("Following topic partitions have exceeded the threshold");
        for (Map<String, LogDirInfo> logDirInfoMap : brokerLogDirInfos.entries().values()) {
          for(LogDirInfo logDirInfo : logDirInfoMap.values()) {
            // Replica entries for every topic on those brokers are walked, and the topic check
            // below drops the others. A partition can appear more than once if several of its
            // replicas sit in these log dirs; each copy is compared and reported separately.
            for (Map.Entry<TopicPartition, ReplicaInfo> topicPartitionReplicaInfoEntry : logDirInfo.replicaInfos().entrySet()) {
              TopicPartition topicPartition = topicPartitionReplicaInfoEntry.getKey();
              ReplicaInfo replicaInfo = topicPartitionReplicaInfoEntry.getValue();
              if(topicPartition.topic().equals(topic)){
                // The size is cast to float before dividing, so this is float division. For
                // example, 750 bytes with retention.bytes 1000 gives 0.75 * 100 = 75.0.
                float consumptionPercentage = (float) replicaInfo.size() / retentionBytes * 100;

                LOG.debug("For topic : " + topic + " with partition : " + topicPartition.partition() + " size is " + replicaInfo.size() + " and topic consumption percentage is " + consumptionPercentage);

                TypeHandler typeHandler = TypeHandlers.getTypeHandler(Type.FLOAT);
                boolean result = typeHandler.handleRelationalOperation(consumptionPercentage, operator, threshold);
                if (result) {
                  message.append("\n");
                  message.append(" * Topic = ");
                  message.append(topicPartition.topic());
                  message.append(" and partition = ");
                  message.append(topicPartition.partition());
                  message.append(" has size = ");
                  message.append(replicaInfo.size());
                  message.append(" bytes. The maximum retention bytes was configured as ");
                  message.append(retentionBytes);
                  message.append(" bytes");
                  hasExceededThreshold = true;
                }
              }
            }
          }
        }
      }

      // Once a size limit is set, the message always starts with the header line, even if no
      // partition matched.
      return new ResourceAttributeValue(hasExceededThreshold, message.toString());
    };
  }

  /**
   * Reads the "name" tag that every template in this registry requires.
   */
  private String getTopic(ResourceAttributeTags tags) {
    return tags.tagsAsMap().get("name");
  }
}

/*
 * Computes alert attribute values for one broker, identified by the broker id carried in the
 * "name" tag. The constructor registers each attribute template with a name, description, value
 * type, expected tag names and a function that builds the value when it is evaluated. Most
 * functions resolve the broker through BrokerManagementService, pass that node to a MetricsService
 * getter, and reduce the returned metric map with MetricUtils. The partition imbalance function
 * instead walks every broker to compare one broker's partition count with the average. The fields
 * are set once in the constructor and read by the lambdas each time they run.
 */
package com.welridor.smm.kafka.alerts.attribute.registry.impl;

import com.google.common.collect.Lists;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.util.type.Type;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricsService;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class BrokerAttributeRegistry extends AttributeRegistry {

  private MetricsService metricsService;


  private BrokerManagementService brokerManagementService;

  /**
   * Built once in the constructor as a one-element list holding the "name" tag, flagged with the
   * inherited ROOT_TAG, and returned as is by resourceTags().
   */
  private List<ResourceTag> resourceTags;

  @Inject
  public BrokerAttributeRegistry(MetricsService metricsService, BrokerManagementService brokerManagementService) {
    this.metricsService = metricsService;
    this.brokerManagementService = brokerManagementService;
    // resourceType() is called from the constructor; the class is final, so this always resolves
    // to the BROKER value below.
    this.resourceTags = Lists.newArrayList(new ResourceTag(resourceType(), "name", ROOT_TAG));
    // Put all the attribute templates in registry
    createAttributeTemplate("BYTES_IN_PER_SEC", "Number of bytes per second produced to a broker", Type.FLOAT,
        Collections.singleton("name"), bytesInPerSecFunction());
    createAttributeTemplate("BYTES_OUT_PER_SEC",
        "Number of bytes per second fetched from a broker (does not count for internal replication traffic)",
        Type.FLOAT, Collections.singleton("name"), bytesOutPerSecFunction());
    createAttributeTemplate("TOTAL_PRODUCE_REQUEST_LATENCY",
        "Latency of produce requests to this broker at the 99th percentile (in ms)", Type.DOUBLE,
        Collections.singleton("name"), totalProduceRequestLatencyFunction());
    createAttributeTemplate("TOTAL_PRODUCE_REQUESTS_PER_SEC",
        "Total number of produce requests to a broker per second", Type.FLOAT, Collections.singleton("name"),
        totalProduceRequestsPerSecFunction());
    createAttributeTemplate("TOTAL_FETCH_CONSUMER_REQUEST_LATENCY",
        "Latency of fetch consumer requests to this broker at 99th percentile (in ms)", Type.DOUBLE,
        Collections.singleton("name"), totalFetchConsumerRequestLatencyFunction());
    createAttributeTemplate("ZOOKEEPER_SESSION_EXPIRATION_PER_SEC",
        "Rate at which brokers are experiencing Zookeeper session expiration's per second", Type.FLOAT,
        Collections.singleton("name"), zookeeperSessionExpiryPerSecFunction());
    createAttributeTemplate("ISR_SHRINKS_PER_SEC",
        "Rate at which brokers are experiencing InSync Replica Shrinks (number of shrinks per second)", Type.FLOAT,
        Collections.singleton("name"), isrShrinksPerSecFunction());
    createAttributeTemplate("IS_BROKER_DOWN", "is the broker down?", Type.BOOLEAN, Collections.singleton("name"),
        isBrokerDownFunction());
    createAttributeTemplate("PARTITION_IMBALANCE_PERCENTAGE",
        "The partition imbalance for a broker, which is calculated as ( abs(average_no_of_partitions_per_broker - actual_no_of_partitions_per_broker) / average_no_of_partitions_per_broker ) * 100",
        Type.FLOAT, Collections.singleton("name"), partitionImbalancePercentageFunction());
    // The two idle-percent templates declare an empty tag set, but their functions still look the
    // broker up from the "name" tag through getBrokerNode, so evaluating them needs that tag
    // present.
    createAttributeTemplate("REQUEST_HANDLER_POOL_AVG_IDLE_PERCENT",
        "Average fraction of time the request handler threads are idle. Values are between 0(all resources are used) and 1(all resources are available)",
        Type.FLOAT, Collections.emptySet(), requestHandlerPoolAvgIdlePercentFunction());
    createAttributeTemplate("NETWORK_PROCESSOR_AVG_IDLE_PERCENT",
        "Average fraction of time the network processor threads are idle. Values are between 0(all resources are used) and 1(all resources are available)",
        Type.FLOAT, Collections.emptySet(), networkProcessorAvgIdlePercentFunction());
  }

  @Override
  public ResourceType resourceType() {
    return ResourceType.BROKER;
  }

  @Override
  public List<ResourceTag> resourceTags() {
    return resourceTags;
  }

  /**
   * The lambda runs at evaluation, not at registration: it looks up the broker, fetches its
   * bytes-in metric map, takes that map's first value with extractFirstValue, and reduces it with
   * extractFloatMaxTimestampValue. The metric functions below follow the same shape with a
   * different getter or extractor.
   */
  private Function<ResourceAttributeTags, ResourceAttributeValue> bytesInPerSecFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractFloatMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getBrokerBytesInRate(node))));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> bytesOutPerSecFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractFloatMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getBrokerBytesOutRate(node))));
    };
  }

  /**
   * Latency uses the double extractor to match the DOUBLE type declared for this template, where
   * the rate functions use the float one.
   */
  private Function<ResourceAttributeTags, ResourceAttributeValue> totalProduceRequestLatencyFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractDoubleMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getBrokerProduceRequestLatency(node))));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> totalProduceRequestsPerSecFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractFloatMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getBrokerProduceRequestRate(node))));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> totalFetchConsumerRequestLatencyFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractDoubleMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getBrokerFetchConsumerRequestLatency(node))));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> zookeeperSessionExpiryPerSecFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractFloatMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getZookeeperSessionExpiryRate(node))));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> isrShrinksPerSecFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractFloatMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getBrokerIsrShrinksRate(node))));
    };
  }

  /**
   * The broker counts as down when the lookup returns null or the BrokerNode.NO_NODE constant; any
   * other node counts as up, whatever its metrics say.
   */
  private Function<ResourceAttributeTags, ResourceAttributeValue> isBrokerDownFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(node == null || node.equals(BrokerNode.NO_NODE));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> partitionImbalancePercentageFunction() {
    return tags -> {
      // Parsed here rather than through getBrokerNode because the id is compared against every
      // broker's id() below; a missing or non-numeric tag makes parseInt throw
      // NumberFormatException.
      int brokerId = Integer.parseInt(tags.tagsAsMap().get("name"));
      List<BrokerNode> brokerNodes = Lists.newArrayList(brokerManagementService.allBrokers());
      int partitionCountForBroker = 0;
      int totalPartitionCount = 0;
      StringBuilder msgBuilder = new StringBuilder();
      // Makes one metric fetch per broker: every count adds to the total, but only the broker
      // whose id matches the tag sets partitionCountForBroker and adds its line to the message. If
      // no broker matches, the count stays 0.
      for (BrokerNode brokerNode : brokerNodes) {
        int partitionCount = MetricUtils.extractIntMaxTimestampValue(
            MetricUtils.extractFirstValue(metricsService.getBrokerPartitionCount(brokerNode)));
        totalPartitionCount += partitionCount;
        if (brokerId == brokerNode.id()) {
          partitionCountForBroker = partitionCount;
          msgBuilder.append("Broker = ").append(brokerNode.id()).append(" ( ").append(brokerNode.host()).append(" ) ")
              .append("has ").append(partitionCount).append(" partitions \n");
        }
      }
      // The cast makes this a float division; counts of 10, 20 and 30 give 60 / 3 = 20. With an
      // empty broker list it is 0 / 0, which gives NaN.
      float avgPartitionsPerBroker = (float) totalPartitionCount / brokerNodes.size();
      msgBuilder.append("When the average number of partitions per broker should have been ").append(
          avgPartitionsPerBroker);
      // Continuing the example, the broker with 10 partitions yields abs(20 - 10) / 20 * 100 = 50,
      // returned together with the message built above.
      return new ResourceAttributeValue(
          Math.abs(avgPartitionsPerBroker - partitionCountForBroker) / avgPartitionsPerBroker * 100,
          msgBuilder.toString());
    };
  }


  /**
   * The -1 second argument is cast so it is passed as a float rather than an int.
   */
  private Function<ResourceAttributeTags, ResourceAttributeValue> requestHandlerPoolAvgIdlePercentFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getBrokerRequestHandlerPoolAvgIdlePercent(node)), (float) -1));
    };
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> networkProcessorAvgIdlePercentFunction() {
    return tags -> {
      BrokerNode node = getBrokerNode(tags);
      return new ResourceAttributeValue(MetricUtils.extractMaxTimestampValue(
          MetricUtils.extractFirstValue(metricsService.getBrokerNetworkProcessorAvgIdlePercent(node)), (float) -1));
    };
  }

  /**
   * Shared lookup for the per-broker functions: parses the "name" tag as an int id and asks
   * BrokerManagementService for that broker. The result may be null or NO_NODE, which in this
   * class only isBrokerDownFunction checks for.
   */
  private BrokerNode getBrokerNode(ResourceAttributeTags tags) {
    // The name tag holds the broker id
    String brokerId = tags.tagsAsMap().get("name");
    return brokerManagementService.broker(Integer.parseInt(brokerId));
  }
}

/*
 * Computes alert attribute values for the whole cluster, so no resource tags are declared. The
 * constructor registers each template with its name, description, value type, expected tag names
 * and value function. Several functions read a cluster-wide metric map from MetricsService with no
 * node argument and reduce it through MetricUtils. The others iterate the broker list from
 * BrokerManagementService to count brokers, average a per-broker rate, or compare each broker's
 * bytes rate with the cluster average. The two deviation attributes take their comparison operator
 * and threshold from the "operator" and "value" tags and return a boolean plus a message naming
 * the brokers that matched.
 */
package com.welridor.smm.kafka.alerts.attribute.registry.impl;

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
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClusterAttributeRegistry extends AttributeRegistry {
  /**
   * Used only for the per-broker debug lines written by the two deviation functions.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ClusterAttributeRegistry.class);

  private MetricsService metricsService;

  private BrokerManagementService brokerManagementService;

  @Inject
  public ClusterAttributeRegistry(MetricsService metricsService, BrokerManagementService brokerManagementService) {
    this.metricsService = metricsService;
    this.brokerManagementService = brokerManagementService;
    // Put all the attribute templates in registry
    createAttributeTemplate("LEADER_ELECTION_PER_SEC",
            "Rate of partition leader elections. Increase in number of leader election can happen when there is a broker failure / ZooKeeper connectivity issues",
            Type.FLOAT, Collections.emptySet(), leaderElectionPerSecFunction());
    createAttributeTemplate("OFFLINE_PARTITIONS_COUNT", "Total number of topic partitions in the cluster that are offline", Type.INTEGER,
        Collections.emptySet(), offlinePartitionsCountFunction());
    createAttributeTemplate("UNCLEAN_LEADER_ELECTION_COUNT",
        "The number of unclean partition leader elections in the cluster reported in the last interval",
        Type.INTEGER, Collections.emptySet(), uncleanLeaderElectionCountFunction());
    createAttributeTemplate("UNDER_REPLICATED_PARTITIONS_COUNT",
            "Total number of topic partitions in the cluster that are under replicated, i.e. partition with number of in-sync replicas less than replication factor",
            Type.INTEGER, Collections.emptySet(), underReplicatedPartitionsCountFunction());
    // Declared as SHORT, so its function below uses the short extractor.
    createAttributeTemplate("ACTIVE_CONTROLLER_COUNT",
        "The number of brokers in the cluster reporting as the active controller in the last interval",
        Type.SHORT, Collections.emptySet(), activeControllerCountFunction());
    createAttributeTemplate("ONLINE_BROKER_COUNT", "Number of brokers that are currently online",
        Type.INTEGER, Collections.emptySet(), onlineBrokerCountFunction());
    createAttributeTemplate("REQUEST_HANDLER_POOL_AVG_IDLE_PERCENT",
        "Average fraction of time the request handler threads are idle across the cluster. Values are between 0(all resources are used) and 1(all resources are available)",
        Type.FLOAT, Collections.emptySet(), requestHandlerPoolAvgIdlePercentFunction());
    createAttributeTemplate("NETWORK_PROCESSOR_AVG_IDLE_PERCENT",
        "Average fraction of time the network processor threads are idle across the cluster. Values are between 0(all resources are used) and 1(all resources are available)",
        Type.FLOAT, Collections.emptySet(), networkProcessorAvgIdlePercentFunction());
    // Unlike the other templates, the two deviation templates declare "operator" and "value" tags;
    // their functions read both and parse "value" as a float threshold.
    createAttributeTemplate("BROKER_BYTES_IN_DEVIATION_PERCENTAGE",
        "Percentage of by which a broker bytes in per sec has deviated from the average bytes in per sec of all the alive brokers",
        Type.FLOAT, Sets.newHashSet("operator", "value"), brokerBytesInDeviationPercentageFunction());
    createAttributeTemplate("BROKER_BYTES_OUT_DEVIATION_PERCENTAGE",
        "Percentage of by which a broker bytes out per sec has deviated from the average bytes out per sec of all the alive brokers",
        Type.FLOAT, Sets.newHashSet("operator", "value"), brokerBytesOutDeviationPercentageFunction());
    createAttributeTemplate("ZOOKEEPER_SESSION_EXPIRATION_PER_SEC",
        "Average rate at which brokers are experiencing zookeeper session expiration per second", Type.FLOAT, Collections.emptySet(),
        zookeeperSessionExpiryPerSecFunction());
  }

  @Override
  public ResourceType resourceType() {
    return ResourceType.CLUSTER;
  }

  @Override
  public List<ResourceTag> resourceTags() {
    // Returns the immutable empty list; cluster templates name the tags they need individually at
    // registration.
    return Collections.emptyList();
  }


  /**
   * Evaluated each time the attribute is read: takes the first value of the cluster-wide leader
   * election map and reduces it to a float. The count functions that follow do the same with the
   * int or short extractor matching their declared type.
   */
  private Function<ResourceAttributeTags, ResourceAttributeValue> leaderElectionPerSecFunction() {
    return tags -> new ResourceAttributeValue(MetricUtils.extractFloatMaxTimestampValue(
        MetricUtils.extractFirstValue(metricsService.getLeaderElectionRate())));
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> offlinePartitionsCountFunction() {
    return tags -> new ResourceAttributeValue(MetricUtils.extractIntMaxTimestampValue(
        MetricUtils.extractFirstValue(metricsService.getTotalOfflinePartitionsCount())));
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> uncleanLeaderElectionCountFunction() {
    return tags -> new ResourceAttributeValue(MetricUtils.extractIntMaxTimestampValue(
        MetricUtils.extractFirstValue(metricsService.uncleanLeaderElectionsGauge())));
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> underReplicatedPartitionsCountFunction() {
    return tags -> new ResourceAttributeValue(MetricUtils.extractIntMaxTimestampValue(
        MetricUtils.extractFirstValue(metricsService.getUnderReplicatedPartitions())));
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> activeControllerCountFunction() {
    return tags -> new ResourceAttributeValue(MetricUtils.extractShortMaxTimestampValue(
        MetricUtils.extractFirstValue(metricsService.getActiveControllerCount())));
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> onlineBrokerCountFunction() {

    return tags -> {
      StringBuilder messageBuilder = new StringBuilder("Brokers that are alive are :");
      int count = 0;
      Collection<BrokerNode> brokerNodes = brokerManagementService.allBrokers();
      for (BrokerNode brokerNode : brokerNodes) {
        // Entries equal to BrokerNode.NO_NODE are skipped, so they add neither to the count nor to
        // the message.
        if (!brokerNode.equals(BrokerNode.NO_NODE)) {
          messageBuilder.append("   \n");
          messageBuilder.append(brokerNode.id());
          messageBuilder.append(" (");
          messageBuilder.append(brokerNode.host());
          messageBuilder.append(")");
          count++;
        }
      }
      // The count is the value, and the message lists each counted broker as "id (host)" on its
      // own line after the header; two live brokers plus one NO_NODE entry give 2.
      return new ResourceAttributeValue(count, messageBuilder.toString());
    };
  }

  /**
   * The -1 second argument is cast so it is passed as a float rather than an int.
   */
  private Function<ResourceAttributeTags, ResourceAttributeValue> requestHandlerPoolAvgIdlePercentFunction() {
    return tags -> new ResourceAttributeValue(MetricUtils.extractMaxTimestampValue(
        MetricUtils.extractFirstValue(metricsService.getClusterRequestHandlerPoolAvgIdlePercent()), (float) -1));
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> networkProcessorAvgIdlePercentFunction() {
    return tags -> new ResourceAttributeValue(MetricUtils.extractMaxTimestampValue(
        MetricUtils.extractFirstValue(metricsService.getClusterNetworkProcessorAvgIdlePercent()), (float) -1));
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> brokerBytesInDeviationPercentageFunction() {
    return tags -> {
      String operator = tags.tagsAsMap().get("operator");
      // A missing "value" tag makes Float.parseFloat throw NullPointerException, and a non-numeric
      // one throws NumberFormatException, before any metric is read.
      float threshold = Float.parseFloat(tags.tagsAsMap().get("value"));
      boolean hasExceededThreshold = false;
      float bytesInRateSum = 0;
      StringBuilder messageBuilder = new StringBuilder("Brokers that violated the threshold of ");
      messageBuilder.append(threshold);
      messageBuilder.append(" bytes in per sec are :");
      List<BrokerNode> brokerNodes = new ArrayList<>(brokerManagementService.allBrokers());
      // With no brokers both loops are skipped, so the result is false and the message holds only
      // the header.
      if (!brokerNodes.isEmpty()) {
        // The first pass stores each broker's rate by index and sums them, so the second pass can
        // compare each rate with the average without fetching metrics again.
        float[] brokerBytesInRates = new float[brokerNodes.size()];
        for (int i = 0; i < brokerNodes.size(); i++) {
          Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> brokerBytesInRateMap = metricsService.
              getBrokerBytesInRate(brokerNodes.get(i));
          float brokerBytesInRate = MetricUtils.extractFloatMaxTimestampValue(
              MetricUtils.extractFirstValue(brokerBytesInRateMap));
          bytesInRateSum += brokerBytesInRate;
          brokerBytesInRates[i] = brokerBytesInRate;
        }
        // Rates of 100, 200 and 300 give an average of 200.
        float averageBytesInRate = bytesInRateSum / brokerNodes.size();
        for (int i = 0; i < brokerNodes.size(); i++) {
          // The deviation is signed: continuing the example, it is -50, 0 and 50, so a broker
          // below average yields a negative value and the operator decides whether that can match.
          // If every rate is 0 the division is 0 / 0 and the deviation is NaN.
          float deviation = (brokerBytesInRates[i] - averageBytesInRate) / averageBytesInRate * 100;
          TypeHandler typeHandler = TypeHandlers.getTypeHandler(Type.FLOAT);
          // The comparison is delegated to the FLOAT type handler with the tag's operator string,
          // with deviation as the first operand and threshold as the second.
          boolean result = typeHandler.handleRelationalOperation(deviation, operator, threshold);
          LOG.debug("Bytes in for broker = " + brokerNodes.get(i).id() + " is = " + brokerBytesInRates[i] + " and the " +
              "deviation is = " + deviation);
          // One matching broker is enough to make the whole attribute true, and every matching
          // broker is appended to the message, not just the first.
          if (result) {
            hasExceededThreshold = true;
            messageBuilder.append("\n");
            messageBuilder.append(" * Broker = ");
            messageBuilder.append(brokerNodes.get(i).id());
            messageBuilder.append(", bytes in rate = ");
            messageBuilder.append(brokerBytesInRates[i]);
            messageBuilder.append(" and has a deviation of ");
            messageBuilder.append(deviation);
          }
        }
      }
      return new ResourceAttributeValue(hasExceededThreshold, messageBuilder.toString());
    };
  }

  /**
   * Same two-pass computation as the bytes-in version, using the bytes-out rate getter; only the
   * metric and the message wording differ.
   */
  private Function<ResourceAttributeTags, ResourceAttributeValue> brokerBytesOutDeviationPercentageFunction() {
    return tags -> {
      String operator = tags.tagsAsMap().get("operator");
      float threshold = Float.parseFloat(tags.tagsAsMap().get("value"));
      boolean hasExceededThreshold = false;
      float bytesOutRateSum = 0;
      StringBuilder messageBuilder = new StringBuilder("Brokers that violated the threshold of ");
      messageBuilder.append(threshold);
      messageBuilder.append(" bytes out per sec are :");
      List<BrokerNode> brokerNodes = new ArrayList<>(brokerManagementService.allBrokers());
      if (!brokerNodes.isEmpty()) {
        float[] brokerBytesOutRates = new float[brokerNodes.size()];
        for (int i = 0; i < brokerNodes.size(); i++) {
          Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> brokerBytesOutRateMap = metricsService.
              getBrokerBytesOutRate(brokerNodes.get(i));
          float brokerBytesOutRate = MetricUtils.extractFloatMaxTimestampValue(
              MetricUtils.extractFirstValue(brokerBytesOutRateMap));
          bytesOutRateSum += brokerBytesOutRate;
          brokerBytesOutRates[i] = brokerBytesOutRate;
        }
        float averageBytesOutRate = bytesOutRateSum / brokerNodes.size();
        for (int i = 0; i < brokerNodes.size(); i++) {
          TypeHandler typeHandler = TypeHandlers.getTypeHandler(Type.FLOAT);
          float deviation = (brokerBytesOutRates[i] - averageBytesOutRate) / averageBytesOutRate * 100;
          boolean result = typeHandler.handleRelationalOperation(deviation, operator, threshold);
          LOG.debug("Bytes out for broker = " + brokerNodes.get(i).id() + " is = " + brokerBytesOutRates[i] + " and " +
              "the deviation is = " + deviation);
          if (result) {
            hasExceededThreshold = true;
            messageBuilder.append("\n");
            messageBuilder.append(" * Broker = ");
            messageBuilder.append(brokerNodes.get(i).id());
            messageBuilder.append(", bytes out rate = ");
            messageBuilder.append(brokerBytesOutRates[i]);
            messageBuilder.append(" and has a deviation of ");
            messageBuilder.append(deviation);
          }
        }
      }
      return new ResourceAttributeValue(hasExceededThreshold, messageBuilder.toString());
    };
  }

  /**
   * Averages the per-broker ZooKeeper session expiry rate over every entry from allBrokers, with
   * no NO_NODE check; rates of 0.2 and 0.4 give 0.3.
   */
  private Function<ResourceAttributeTags, ResourceAttributeValue> zookeeperSessionExpiryPerSecFunction() {
    return tags -> {
      float sum = 0;
      float avg = 0;
      Collection<BrokerNode> brokerNodes = brokerManagementService.allBrokers();
      // The guard keeps avg at 0 for an empty broker list instead of dividing by a size of zero.
      if ( !brokerNodes.isEmpty()) {
        for (BrokerNode brokerNode : brokerNodes) {
          sum += MetricUtils.extractFloatMaxTimestampValue(
              MetricUtils.extractFirstValue(metricsService.getZookeeperSessionExpiryRate(brokerNode)));
        }
        avg = sum / brokerNodes.size();
      }
      return new ResourceAttributeValue(avg);
    };
  }

}

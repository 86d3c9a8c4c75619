/*
 * Public methods gather the producer series, consumer groups and topic infos the user may see,
 * then build the result through the five-argument getAllTopicMetrics or the from methods of
 * AggrProducerMetrics and AggrConsumerMetrics. Producer series are narrowed by topic describe
 * permission through authorizedProducers, groups come from the authorized group service. The class
 * keeps no mutable state of its own: all fields are final injected services, and close has nothing
 * to release. Where a state arrives as a string, it must name a ClientState constant exactly.
 */
package com.welridor.smm.kafka.services.metric;

import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.clients.ClientState;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.ProducerMetricsService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.ResourceConfigsService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;
import com.welridor.smm.kafka.services.metric.dtos.AggrConsumerMetrics;
import com.welridor.smm.kafka.services.metric.dtos.AggrProducerMetrics;
import com.welridor.smm.kafka.services.metric.dtos.AggrTopicMetrics;
import com.welridor.smm.kafka.services.metric.dtos.BrokerDetails;
import com.welridor.smm.kafka.services.metric.dtos.TimestampedMetric;
import com.welridor.smm.kafka.services.metric.dtos.TopicMetrics;
import com.welridor.smm.kafka.services.metric.dtos.TopicPartitionMetrics;
import com.welridor.smm.kafka.services.security.AuthorizationException;
import com.welridor.smm.kafka.services.security.AuthorizedGroupService;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;
import com.welridor.smm.kafka.services.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.config.TopicConfig;

/**
 * The aggregated views of topics, brokers, producers and consumer groups: the metrics of the {@link MetricsService}
 * joined with the cluster's topics and groups, limited to what the requesting user may describe.
 */
@Singleton
public class AggregatedMetricsService implements Service {

    private final MetricsService metricsService;
    private final BrokerManagementService brokerManagementService;
    private final ResourceConfigsService resourceConfigsService;
    private final TopicManagementService topicManagementService;
    private final AuthorizedGroupService authorizedGroupService;
    private final ProducerMetricsService producerMetricsService;
    /**
     * Used for the topic describe checks in authorizeTopic and authorizedTopicInfos.
     */
    private final SMMAuthorizer authorizer;

    @Inject
    public AggregatedMetricsService(MetricsService metricsService,
                                    BrokerManagementService brokerManagementService,
                                    ResourceConfigsService resourceConfigsService,
                                    TopicManagementService topicManagementService,
                                    AuthorizedGroupService authorizedGroupService,
                                    ProducerMetricsService producerMetricsService,
                                    SMMAuthorizer authorizer) {
        this.metricsService = metricsService;
        this.brokerManagementService = brokerManagementService;
        this.resourceConfigsService = resourceConfigsService;
        this.topicManagementService = topicManagementService;
        this.authorizedGroupService = authorizedGroupService;
        this.producerMetricsService = producerMetricsService;
        this.authorizer = authorizer;
    }

    /**
     * The topic with its partitions, its producers and the consumer groups of the given state.
     *
     * @throws BadRequestException if there is no such topic
     */
    public AggrTopicMetrics getTopicMetrics(String topic, String state, TimeSpan timeSpan, SecurityContext securityContext) {
        // A NotFoundException from the topic service and a null result both end in the
        // BadRequestException below, so a missing topic is reported as a bad request, not as not
        // found.
        TopicInfo topicInfo;
        try {
            topicInfo = topicManagementService.topicInfo(topic);
        } catch (com.welridor.smm.kafka.common.errors.NotFoundException e) {
            topicInfo = null;
        }
        if (topicInfo == null) {
            throw new BadRequestException("Topic does not exist: " + topic);
        }
        // Enum valueOf: an unknown or differently cased name throws IllegalArgumentException.
        ClientState clientState = ClientState.valueOf(state);
        // The in-messages sum query is passed as a supplier, so it runs only if and when the
        // producer service calls it.
        Collection<ProducerMetrics> producerMetrics = producerMetricsService.getAllProducerMetrics(clientState, timeSpan, topic,
                () -> metricsService.getProducerInMessagesSum(timeSpan, "%", topic));
        Collection<ConsumerGroupInfo> consumerGroups =
                authorizedGroupService.groupsWithDescribePermission(securityContext, clientState, topic);
        // A one-entry map makes the delegate return a one-element collection, whose only element
        // next() returns; partition metrics are always included here.
        return getAllTopicMetrics(timeSpan, producerMetrics, consumerGroups, true,
                Collections.singletonMap(topic, topicInfo)).iterator().next();
    }

    public Collection<AggrTopicMetrics> getAllTopicMetrics(TimeSpan timeSpan,
                                                           String state,
                                                           SecurityContext securityContext,
                                                           Map<String, TopicInfo> topicInfos,
                                                           boolean includeProducerMetrics,
                                                           boolean includePartitionMetrics) {
        ClientState clientState = ClientState.valueOf(state);
        // Producer series are fetched only on request; otherwise an empty list is passed on in
        // their place.
        Collection<ProducerMetrics> producerMetrics = includeProducerMetrics
                ? authorizedProducers(producerMetricsService.getAllProducerMetricsWithSum(clientState, timeSpan), securityContext)
                : Collections.emptyList();
        // Consumer groups are loaded whatever the flags say.
        Collection<ConsumerGroupInfo> consumerGroups = authorizedGroupService.groupsWithDescribePermission(securityContext, clientState);
        return getAllTopicMetrics(timeSpan, producerMetrics, consumerGroups, includePartitionMetrics, topicInfos);
    }

    /**
     * The given topics with the messages and bytes in and out over the time span, the messages each of the given
     * producers sent them and the lag of the given consumer groups on them.
     */
    public Collection<AggrTopicMetrics> getAllTopicMetrics(TimeSpan timeSpan,
                                                           Collection<ProducerMetrics> producerMetrics,
                                                           Collection<ConsumerGroupInfo> consumerGroups,
                                                           boolean includePartitionMetrics,
                                                           Map<String, TopicInfo> topicInfos) {
        Set<String> topics = topicInfos.keySet();
        // Each of the three queries returns series keyed by descriptor; byTopic re-keys them by
        // the descriptor's topic tag.
        Map<String, Map<Long, Long>> messagesIn = byTopic(metricsService.getTopicMessagesInSum(timeSpan, topics));
        Map<String, Map<Long, Long>> bytesIn = byTopic(metricsService.getTopicBytesInSum(timeSpan, topics));
        Map<String, Map<Long, Long>> bytesOut = byTopic(metricsService.getTopicBytesOutSum(timeSpan, topics));
        Map<String, Map<Integer, TopicPartitionMetrics>> partitionMetrics = new HashMap<>();
        // Without partition metrics this map stays empty and every topic gets an empty partition
        // map.
        if (includePartitionMetrics) {
            Map<TopicPartition, Map<Long, Long>> partitionBytesIn = MetricUtils.byPartition(metricsService.getTopicPartitionBytesInSum(timeSpan, topics));
            Map<TopicPartition, Map<Long, Long>> partitionBytesOut = MetricUtils.byPartition(metricsService.getTopicPartitionBytesOutSum(timeSpan, topics));
            // The union of both key sets, so a partition with only an in series or only an out
            // series still appears, the missing side as an empty map. E.g. in for orders-0 and
            // orders-1, out for orders-1 only: orders-0 gets an empty out map.
            Set<TopicPartition> partitions = new HashSet<>(partitionBytesIn.keySet());
            partitions.addAll(partitionBytesOut.keySet());
            // computeIfAbsent creates the inner map the first time a topic is seen.
            partitions.forEach(tp -> partitionMetrics.computeIfAbsent(tp.topic(), t -> new HashMap<>()).put(tp.partition(),
                    new TopicPartitionMetrics(partitionBytesIn.getOrDefault(tp, Collections.emptyMap()),
                            partitionBytesOut.getOrDefault(tp, Collections.emptyMap()))));
        }

        List<AggrTopicMetrics> result = new ArrayList<>();
        for (TopicInfo topicInfo : topicInfos.values()) {
            // The name comes from the TopicInfo, not from the map key, and all lookups below use
            // it.
            String topic = topicInfo.name();
            TopicMetrics topicMetrics = new TopicMetrics(messagesIn.getOrDefault(topic, Collections.emptyMap()),
                    bytesIn.getOrDefault(topic, Collections.emptyMap()), bytesOut.getOrDefault(topic, Collections.emptyMap()),
                    partitionMetrics.getOrDefault(topic, Collections.emptyMap()));
            // Read per topic; a missing value passes null on, and a non-numeric one makes
            // Long.valueOf throw NumberFormatException.
            String retentionMs = resourceConfigsService.topicConfig(topic, TopicConfig.RETENTION_MS_CONFIG);
            // Each topic also gets its summary from the topic management service and the whole
            // producer and group collections, not per-topic subsets.
            AggrTopicMetrics aggrTopicMetrics = AggrTopicMetrics.from(topicInfo, topicMetrics, producerMetrics,
                    retentionMs != null ? Long.valueOf(retentionMs) : null, topicManagementService.getTopicSummary(topicInfo),
                    consumerGroups, includePartitionMetrics);
            // The metrics fetcher receives the built object before it is added, so whatever it
            // changes in it shows in the result.
            metricsService.getMetricsFetcher().adjustTopicOverviewMetrics(metricsService, aggrTopicMetrics, timeSpan, topic);
            result.add(aggrTopicMetrics);
        }
        return result;
    }

    /**
     * The broker with the producers writing to the partitions it leads and the messages each produced there.
     */
    public BrokerDetails brokerDetails(Integer brokerId, TimeSpan timeSpan, boolean includeProducerMetrics,
                                       SecurityContext securityContext) {
        // Only the first broker returned is used; an empty answer gives a NotFoundException.
        BrokerNode brokerNode = brokerManagementService.brokers(Collections.singleton(brokerId)).stream().findFirst()
                .orElseThrow(() -> new NotFoundException("Broker not found: " + brokerId));
        Set<TopicPartition> ledPartitions = new HashSet<>();
        // Scans every partition of every topic and keeps those whose leader id equals brokerId.
        topicManagementService.allTopicInfos().forEach(topicInfo -> topicInfo.partitions().stream()
                .filter(partition -> partition.leader().id() == brokerId)
                .forEach(partition -> ledPartitions.add(new TopicPartition(topicInfo.name(), partition.partition()))));

        // Stays empty when includeProducerMetrics is false, giving a broker with no producer
        // details.
        List<BrokerDetails.ProducerDetail> producerDetails = new ArrayList<>();
        if (includeProducerMetrics) {
            for (ProducerMetrics producer : authorizedProducers(
                    producerMetricsService.getAllProducerMetricsWithSum(ClientState.all, timeSpan), securityContext)) {
                // Stays null until a led partition is found, so producers that wrote no partition
                // this broker leads are left out, while one whose led partitions sum to zero is
                // kept. E.g. a producer with extracted values 40 on orders-0 and 2 on orders-1,
                // both led, plus logs-0 not led, gets a total of 42.
                Long total = null;
                for (Map.Entry<String, Map<Integer, Map<Long, Long>>> topic : producer.outMessagesCount().entrySet()) {
                    for (Map.Entry<Integer, Map<Long, Long>> partition : topic.getValue().entrySet()) {
                        if (ledPartitions.contains(new TopicPartition(topic.getKey(), partition.getKey()))) {
                            total = (total == null ? 0L : total) + MetricUtils.extractLongMaxTimestampValue(partition.getValue());
                        }
                    }
                }
                if (total != null) {
                    producerDetails.add(new BrokerDetails.ProducerDetail(producer.clientId(), total));
                }
            }
        }
        return new BrokerDetails(brokerNode, producerDetails);
    }

    public Collection<AggrProducerMetrics> getAllAggregatedProducerMetrics(ClientState state, TimeSpan timeSpan,
                                                                           SecurityContext securityContext) {
        Collection<ProducerMetrics> producers =
                authorizedProducers(producerMetricsService.getAllProducerMetricsWithSum(state, timeSpan), securityContext);
        // Infos for every topic any of the producers wrote, loaded once and narrowed for each
        // producer by producedTopicInfos.
        Map<String, TopicInfo> topicInfos = topicInfos(producers);
        // Groups here are always of ClientState.all, whatever state the producers are filtered by.
        Collection<ConsumerGroupInfo> consumerGroups = authorizedGroupService.groupsWithDescribePermission(securityContext, ClientState.all);
        return producers.stream()
                .map(producer -> AggrProducerMetrics.from(producer, messagesProduced(producer), consumerGroups,
                        producedTopicInfos(producer, topicInfos)))
                .collect(Collectors.toList());
    }

    /**
     * Reads one client's metrics with the sum and, separately, its time series.
     */
    public AggrProducerMetrics getAggregatedProducerMetrics(String clientId, TimeSpan timeSpan, SecurityContext securityContext) {
        // Filtered by client id, since the service returns a collection; when nothing is left, it
        // falls back to an empty ProducerMetrics with this id.
        ProducerMetrics withSum = authorizedProducers(
                producerMetricsService.getProducerMetricsWithSum(ClientState.all, clientId, timeSpan), securityContext)
                .stream()
                .filter(producer -> clientId.equals(producer.clientId()))
                .findFirst()
                .orElse(new ProducerMetrics(clientId, Collections.emptyMap()));
        // A second fetch, without the sum, filtered by the same describe check; only this one
        // feeds the messagesProduced timeline.
        ProducerMetrics series = producerMetricsService.filterUnauthorisedTopics(
                producerMetricsService.getProducerMetrics(clientId, timeSpan), topic -> authorizeTopic(securityContext, topic));
        Collection<ConsumerGroupInfo> consumerGroups = authorizedGroupService.groupsWithDescribePermission(securityContext, ClientState.all);
        // The topic infos come from the topics left in the summed metrics, not from the series.
        return AggrProducerMetrics.from(withSum, messagesProduced(series), consumerGroups,
                topicInfos(Collections.singleton(withSum)));
    }

    /**
     * @throws NotFoundException if there is no such group or the user may not describe it
     */
    public AggrConsumerMetrics getAggregatedConsumerMetrics(String groupId, String state, TimeSpan timeSpan,
                                                            boolean includeProducerMetrics, boolean includeAssignments,
                                                            SecurityContext securityContext) {
        ConsumerGroupInfo group;
        try {
            // An AuthorizationException and a null result both lead to the NotFoundException
            // below, so the caller cannot tell a denied group from a missing one.
            group = authorizedGroupService.groupWithDescribePermission(securityContext, groupId);
        } catch (AuthorizationException e) {
            group = null;
        }
        if (group == null) {
            throw new NotFoundException("Consumer group not found: " + groupId);
        }
        // Builds the list for this single group and returns its first element; the topics are
        // those the user may describe.
        return AggrConsumerMetrics.from(Collections.singletonList(group), authorizedTopicInfos(securityContext),
                producers(state, timeSpan, includeProducerMetrics, securityContext), includeAssignments).get(0);
    }

    public Collection<AggrConsumerMetrics> getAllAggregatedConsumerMetrics(String state, TimeSpan timeSpan,
                                                                           boolean includeProducerMetrics,
                                                                           boolean includeAssignments,
                                                                           SecurityContext securityContext) {
        Collection<ConsumerGroupInfo> groups =
                authorizedGroupService.groupsWithDescribePermission(securityContext, ClientState.valueOf(state));
        // Collected into a HashSet, so results equal under AggrConsumerMetrics.equals collapse
        // into one and no order is kept.
        return new HashSet<>(AggrConsumerMetrics.from(groups, authorizedTopicInfos(securityContext),
                producers(state, timeSpan, includeProducerMetrics, securityContext), includeAssignments));
    }

    /**
     * Nothing to release: the class holds only injected services.
     */
    @Override
    public void close() {
    }

    private Collection<ProducerMetrics> producers(String state, TimeSpan timeSpan, boolean includeProducerMetrics,
                                                  SecurityContext securityContext) {
        // Without producer metrics an empty list is returned and no producer query is run.
        return includeProducerMetrics
                ? authorizedProducers(producerMetricsService.getAllProducerMetricsWithSum(ClientState.valueOf(state), timeSpan), securityContext)
                : Collections.emptyList();
    }

    private Collection<ProducerMetrics> authorizedProducers(Collection<ProducerMetrics> producers, SecurityContext securityContext) {
        // The describe check below is the predicate each topic of the producers' series is tested
        // with.
        return producerMetricsService.filterUnauthorisedTopics(producers, topic -> authorizeTopic(securityContext, topic));
    }

    private boolean authorizeTopic(SecurityContext securityContext, String topic) {
        return SecurityUtil.authorizeTopicDescribe(authorizer, securityContext, topic);
    }

    // the topics the user may describe, by name
    private Map<String, TopicInfo> authorizedTopicInfos(SecurityContext securityContext) {
        // The result is filtered again by the authorized names, so only those names can appear;
        // Collectors.toMap without a merge function throws IllegalStateException if a name
        // repeats.
        Set<String> authorized = topicManagementService.allAuthorizedTopicNames(securityContext, authorizer);
        return topicManagementService.topicInfos(authorized, false).stream()
                .filter(topicInfo -> authorized.contains(topicInfo.name()))
                .collect(Collectors.toMap(TopicInfo::name, Function.identity()));
    }

    // the topics the producers wrote to, by name
    private Map<String, TopicInfo> topicInfos(Collection<ProducerMetrics> producers) {
        Set<String> topics = new HashSet<>();
        producers.forEach(producer -> topics.addAll(producer.outMessagesCount().keySet()));
        // On a repeated name the first info is kept, unlike authorizedTopicInfos, which would
        // throw.
        return topicManagementService.topicInfos(topics, false).stream()
                .collect(Collectors.toMap(TopicInfo::name, Function.identity(), (first, second) -> first));
    }

    private static Map<String, TopicInfo> producedTopicInfos(ProducerMetrics producer, Map<String, TopicInfo> topicInfos) {
        // Copied first because retainAll on the key set removes entries from the backing map,
        // which every producer's call shares.
        Map<String, TopicInfo> produced = new HashMap<>(topicInfos);
        produced.keySet().retainAll(producer.outMessagesCount().keySet());
        return produced;
    }

    // per timestamp, the messages of all partitions, ascending
    private static List<TimestampedMetric> messagesProduced(ProducerMetrics producer) {
        // TreeMap keeps timestamps ascending; merge adds values of all topics and partitions at
        // the same timestamp. E.g. partition 0 {100=5, 200=7} and partition 1 {100=3} give [100=8,
        // 200=7].
        Map<Long, Long> sums = new TreeMap<>();
        producer.outMessagesCount().values().forEach(partitions -> partitions.values()
                .forEach(series -> series.forEach((timestamp, value) -> sums.merge(timestamp, value, Long::sum))));
        return sums.entrySet().stream().map(e -> new TimestampedMetric(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    private static Map<String, Map<Long, Long>> byTopic(Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> metrics) {
        Map<String, Map<Long, Long>> byTopic = new HashMap<>();
        metrics.forEach((descriptor, series) -> {
            String topic = descriptor.queryTags().get("topic");
            // Series whose descriptor has no topic tag are skipped; if two descriptors carry the
            // same topic, the later one replaces the earlier.
            if (topic != null) {
                // The series map itself is stored, not a copy.
                byTopic.put(topic, series);
            }
        });
        return byTopic;
    }
}

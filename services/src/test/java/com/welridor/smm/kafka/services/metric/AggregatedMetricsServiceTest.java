/*
 * Tests AggregatedMetricsService against mocked collaborators, checking topic, partition, broker
 * and producer aggregates. The shared fixture built in setup is one topic with one partition on
 * one broker, a spy over a real ProducerMetricsService, and producer message stubs for each
 * default time span. Tests that read topic totals first call setupMocks, which adds topic message
 * and byte stubs for every TimePeriod. The nested PermissionTestingData and LatestOutMessagesData
 * classes each build a separate AggregatedMetricsService from their own mocks, with fixed
 * per-partition sums and series at shared timestamps. Every asserted number is traced from these
 * stubs, so changing a stubbed value or its order changes the expected results.
 */
package com.welridor.smm.kafka.services.metric;

import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.common.errors.NotFoundException;
import com.welridor.smm.kafka.services.clients.ClientState;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.ProducerMetricsService;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.ResourceConfigsService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;
import com.welridor.smm.kafka.services.metric.cm.CMMetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.cm.CMMetricTimeSpanController;
import com.welridor.smm.kafka.services.metric.cm.CMMetricsFetcher;
import com.welridor.smm.kafka.services.metric.dtos.AggrProducerMetrics;
import com.welridor.smm.kafka.services.metric.dtos.AggrTopicMetrics;
import com.welridor.smm.kafka.services.metric.dtos.BrokerDetails;
import com.welridor.smm.kafka.services.metric.dtos.ProducedTopic;
import com.welridor.smm.kafka.services.metric.dtos.ProducerMessagesOut;
import com.welridor.smm.kafka.services.metric.dtos.TimestampedMetric;
import com.welridor.smm.kafka.services.security.AuthorizedGroupService;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;
import com.welridor.smm.kafka.services.security.SMMPrincipal;
import com.welridor.smm.kafka.services.security.auth.SMMSecurityContext;
import com.welridor.smm.kafka.services.security.impl.NoopAuthorizer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartitionInfo;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

/**
 * Most tests share the service and mocks built in setup; the producer aggregation tests instead
 * build a fresh service from one of the nested data classes, so stubs in setup do not reach them.
 */
public class AggregatedMetricsServiceTest {
    /**
     * The same id is used for the Node in setup and for the brokerDetails lookup in
     * testProducerMetrics, so the two must stay equal for the broker to be found.
     */
    private final Integer brokerId = -1;
    private final String producerClientId = "clientId-1";
    private final String partition = "0";
    private final String topicName = "testTopic";
    /**
     * Every metrics query the service makes goes through this mock, so any span or topic set that
     * is not stubbed gets Mockito's default, an empty map.
     */
    private final MetricsService metricsService = mock(MetricsService.class);
    private final CMMetricsFetcher cmMetricsFetcher = mock(CMMetricsFetcher.class);
    private final BrokerManagementService brokerManagementService = mock(BrokerManagementService.class);
    private final ResourceConfigsService resourceConfigsService = mock(ResourceConfigsService.class);
    private final TopicManagementService topicManagementService = mock(TopicManagementService.class);
    private final AuthorizedGroupService authorizedGroupService = mock(AuthorizedGroupService.class);
    private final KafkaMetricsConfig metricsConfig = mock(KafkaMetricsConfig.class);
    /**
     * The real instance that the spy below wraps; only the spy is handed to the service.
     */
    private ProducerMetricsService prodMetrServ;
    /**
     * The spy runs real ProducerMetricsService code except where setMetricsMock overrides
     * filterUnauthorisedTopics.
     */
    private ProducerMetricsService producerMetricsService;
    private final SMMAuthorizer noopAuthorizer = new NoopAuthorizer();
    /**
     * Builds the descriptors used as keys in the stubbed result maps, so keys match those the real
     * fetcher code would produce.
     */
    private final MetricDescriptorSupplier metricDescriptorSupplier = new CMMetricDescriptorSupplier("KAFKA");
    private AggregatedMetricsService aggregatedMetricsService;

    @Before
    public void setup() {
        // Port 9092 and host are only needed to build the Node; the id is what ties the topic's
        // partition to the broker.
        Node node = new Node(brokerId, "localhost", 9092);

        // 99999999 ms is roughly 27.8 hours, a far larger timeout than the timestamps stubbed
        // below are ever apart from the test's current time.
        when(metricsConfig.getInactiveProducerTimeoutMs()).thenReturn(99999999L);
        // On a mock this method would otherwise do nothing, so the real overview adjustment logic
        // runs while the rest of the fetcher stays stubbed.
        doCallRealMethod().when(cmMetricsFetcher).adjustTopicOverviewMetrics(any(), any(), any(), any());
        // A real controller is returned so time span handling inside the service uses actual logic
        // rather than a mock default of null.
        when(cmMetricsFetcher.getMetricTimeSpanController()).thenReturn(new CMMetricTimeSpanController());
        // Wires the partly real fetcher into the metrics service the aggregator reads from.
        when(metricsService.getMetricsFetcher()).thenReturn(cmMetricsFetcher);

        // One partition, number 0, whose leader, replica and in-sync lists all hold the single
        // broker node; getTopicMetrics_hasPartitionInfo depends on this being exactly one
        // partition.
        TopicDescription topicDescription = new TopicDescription(topicName, false, Collections.singletonList(
                new TopicPartitionInfo(0, node, Collections.singletonList(node), Collections.singletonList(node))));
        TopicInfo testTopicInfo = TopicInfo.from(topicDescription);

        // All topic listing calls return only testTopic, so every aggregate in the shared tests
        // has exactly one topic entry.
        when(topicManagementService.allTopicInfos()).thenReturn(Collections.singletonList(testTopicInfo));
        when(topicManagementService.allTopicNames()).thenReturn(Collections.singleton(topicName));
        when(topicManagementService.allAuthorizedTopicNames(any(), any())).thenReturn(Collections.singleton(topicName));
        // Stubbed only for testTopic via eq; any other name returns null unless a test stubs it,
        // as testIfTopicDoesNotExist does.
        when(topicManagementService.topicInfo(eq(topicName))).thenReturn(testTopicInfo);
        // The summary is computed by real code on the mock, so it is derived from whatever the
        // other stubs return.
        when(topicManagementService.getTopicSummary(any())).thenCallRealMethod();
        // Any broker id collection yields the single node, so broker lookups never come back
        // empty.
        when(brokerManagementService.brokers(anyCollection())).thenReturn(Collections.singleton(BrokerNode.from(node)));

        prodMetrServ = new ProducerMetricsService(metricsService, metricsConfig);
        producerMetricsService = spy(prodMetrServ);

        // The spy, not the real instance, is injected so the filter overrides in setMetricsMock
        // take effect inside the service.
        aggregatedMetricsService = new AggregatedMetricsService(
                metricsService,
                brokerManagementService,
                resourceConfigsService,
                topicManagementService,
                authorizedGroupService,
                producerMetricsService,
                noopAuthorizer
        );

        // These tags identify producer clientId-1 on partition 0 of testTopic, the producer the
        // test assertions filter on.
        Map<String, String> producerQueryTags = new HashMap<>();
        producerQueryTags.put("topic", topicName);
        producerQueryTags.put("clientId", producerClientId);
        producerQueryTags.put("partition", "0");
        MetricDescriptor prodInSumDesc = metricDescriptorSupplier.producerMessagesInSum(producerQueryTags);
        MetricDescriptor prodInCountDesc = metricDescriptorSupplier.producerMessagesInGauge(producerQueryTags);

        // The current time is used so the sum point falls inside every default span.
        long time = System.currentTimeMillis();
        long nextValue = 500L;
        // Each default span gets its own stub: the first span returns a sum of 500, the next 499
        // and so on, because nextValue is decremented after each put; testProducerMetrics walks
        // the same spans in the same order with expectedMessages starting at 500.
        for (TimeSpan defaultTimePeriodSpan : TimeSpan.getDefaultTimePeriodSpans()) {
            MetricTsToDataSortedMap<Long> prodInSumMetrics = new MetricTsToDataSortedMap<>();
            prodInSumMetrics.put(time, nextValue--);
            // eq matching means the service must query with a TimeSpan equal to this one,
            // otherwise it gets an empty map.
            when(metricsService.getProducerInMessagesSum(eq(defaultTimePeriodSpan), any(), any())).thenReturn(Collections.singletonMap(prodInSumDesc, prodInSumMetrics));

            // The gauge series contains a counter restart, so the service's handling of a dropping
            // counter is exercised for every span.
            MetricTsToDataSortedMap<Long> prodInCountMetrics = simulateCounterRestartMetrics(defaultTimePeriodSpan);
            when(metricsService.getProducerInMessagesGauge(eq(defaultTimePeriodSpan), any())).thenReturn(Collections.singletonMap(prodInCountDesc, prodInCountMetrics));
        }
    }

    @Test
    public void getTopicMetrics_hasPartitionInfo() {
        // All-zero values are enough here since only the count of partition entries is asserted,
        // not any metric value.
        MetricValues expectedMetricValues = new MetricValues(0L, 0L, 0L, 0L);

        setupMocks(expectedMetricValues);
        TimeSpan timeSpan = new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_DAYS);
        // A null security context is passed, so this path is expected to work without a principal.
        AggrTopicMetrics topicMetrics = aggregatedMetricsService.getTopicMetrics(topicName, "all", timeSpan, null);
        // One entry, because the topic in setup has exactly one partition.
        assertEquals(1L, topicMetrics.getPartitionMetrics().size());
    }

    @Test
    public void testOverviewTopicMetrics() {
        // setupMocks gives these exact values to the first TimePeriod constant and one less per
        // value to each later constant, so the equalities below hold only for the span whose stubs
        // carry these values.
        MetricValues expectedMetricValues = new MetricValues(200L, 300L, 400L, 500L);
        setupMocks(expectedMetricValues);

        TimeSpan timeSpan = new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_DAYS);
        // Builds the name-to-info map the overload below needs, from the same single topic stubbed
        // in setup.
        Map<String, TopicInfo> topicInfo = topicManagementService.allTopicInfos()
            .stream().collect(Collectors.toMap(TopicInfo::name, Function.identity()));
        // Empty lists and false are passed to this overload, and the result is expected to still
        // contain the one topic.
        Collection<AggrTopicMetrics> aggrTopicMetrics = aggregatedMetricsService.getAllTopicMetrics(timeSpan, Collections.emptyList(), Collections.emptyList(), false, topicInfo);
        assertEquals(1L, aggrTopicMetrics.size());

        AggrTopicMetrics aggrTopicMetric = aggrTopicMetrics.stream().findFirst().get();
        assertEquals(aggrTopicMetric.getMessagesIn(), expectedMetricValues.messagesInValue);
        assertEquals(aggrTopicMetric.getBytesIn(), expectedMetricValues.bytesInValue);
        assertEquals(aggrTopicMetric.getBytesOut(), expectedMetricValues.bytesOutValue);

    }

    /**
     * Loops over every TimePeriod and lowers each value by one per period; for input (200, 300,
     * 400, 500) the first period gets those values, the second 199, 299, 399, 499, and so on, so
     * each span's query returns distinguishable numbers.
     */
    private void setupMocks(MetricValues maxMetricValue) {
        long time = System.currentTimeMillis();
        MetricValues metricValues = maxMetricValue;

        for (TimeSpan.TimePeriod timePeriod : TimeSpan.TimePeriod.values()) {
            // Also re-registers the filterUnauthorisedTopics pass-through on every iteration,
            // which is harmless because it has the same answer each time.
            setMetricsMock(time, metricValues, timePeriod);
            metricValues = new MetricValues(metricValues.messagesInValue -1,
                metricValues.bytesInValue -1, metricValues.bytesOutValue - 1, metricValues.prodInSumValue - 1);
        }

    }

    @Test
    public void testProducerMetrics() {
        TimeSpan[] timeSpans = TimeSpan.getDefaultTimePeriodSpans();
        MetricValues expectedMetricValues = new MetricValues(200L, 300L, 400L, 500L);
        // An admin principal with scheme http and BASIC auth, passed to every call below that
        // takes a security context.
        SMMPrincipal principal = new SMMPrincipal("admin");
        SecurityContext securityContext = new SMMSecurityContext(principal, "http", "BASIC");

        // Topic metrics come from setupMocks, while the producer message values asserted below
        // come from the producer stubs built in setup.
        setupMocks(expectedMetricValues);
        // Matches the first sum value stubbed in setup; it is lowered by one per span in step with
        // nextValue there.
        long expectedMessages = 500L;

        for (TimeSpan timeSpan : timeSpans) {
            Map<String, TopicInfo> topicInfo = topicManagementService.allTopicInfos()
                .stream().collect(Collectors.toMap(TopicInfo::name, Function.identity()));
            // The producer's out count must appear in the all-topics view, the single-topic view
            // and the broker view, each checked for the same span.
            Collection<AggrTopicMetrics> getAllTopicMetricsResponse = aggregatedMetricsService.getAllTopicMetrics(timeSpan, "all", securityContext,
                topicInfo, true, false);
            // Finds clientId-1 among the producers listed for the topic and checks its count
            // equals the sum stubbed for this span.
            assertEquals(expectedMessages, getAllTopicMetricsResponse.iterator().next()
                .getProducerToMessages()
                .stream()
                .filter(producerMessagesOut -> producerMessagesOut.getProducerId().equals(producerClientId))
                .findFirst()
                .get()
                .getMessagesOut().longValue());

            // getTopicMetrics must report the same per-producer count as getAllTopicMetrics for
            // the same span.
            AggrTopicMetrics getTopicMetricsResponse = aggregatedMetricsService.getTopicMetrics(topicName, "all", timeSpan, securityContext);
            ProducerMessagesOut producerMessagesOut = getTopicMetricsResponse.getProducerToMessages()
                    .stream()
                    .filter(p -> p.getProducerId().equals(producerClientId))
                    .findFirst().get();
            assertEquals(expectedMessages, producerMessagesOut.getMessagesOut().longValue());

            // The broker view is expected to list the same producer, because the topic's partition
            // is led by broker -1.
            BrokerDetails brokerDetailsResponse = aggregatedMetricsService.brokerDetails(brokerId, timeSpan, true, securityContext);
            BrokerDetails.ProducerDetail producerDetail = brokerDetailsResponse.getProducerDetails().stream()
                .filter(entry -> entry.getClientId().equals(producerClientId))
                .findFirst()
                .get();
            // Post-decrement checks the current value first, then lowers it for the next span, so
            // span one expects 500, span two 499, mirroring nextValue-- in setup.
            assertEquals(expectedMessages--, producerDetail.getTotalMessagesProduced().longValue());
        }
    }

    @Test
    public void testIfTopicDoesNotExist() {
        SMMPrincipal principal = new SMMPrincipal("admin");
        SecurityContext securityContext = new SMMSecurityContext(principal, "http", "BASIC");
        // Overrides the null default for this name so the lookup fails with NotFoundException.
        when(topicManagementService.topicInfo("non-existing topic")).thenThrow(new NotFoundException("Topic not found: non-existing topic"));
        // The test requires getTopicMetrics to report the missing topic as a BadRequestException
        // rather than let NotFoundException through.
        assertThrows(BadRequestException.class, () ->
                aggregatedMetricsService.getTopicMetrics("non-existing topic", "all", new TimeSpan(TimeSpan.TimePeriod.LAST_SIX_HOURS), securityContext));
    }

    @Test
    public void getAllAggregatedMetrics_singleProducerTwoPartitions_messagesInShowsTheSumInAllPlaces() {
        // Uses its own service built from LatestOutMessagesData, not the shared fixture from
        // setup.
        LatestOutMessagesData mockData = new LatestOutMessagesData();
        AggregatedMetricsService aggregatedMetricsService = mockData.mockAggregatedMetricsService();
        SecurityContext unusedContext = mock(SecurityContext.class);
        // Only a principal is needed from the context; the name is not matched by any stub.
        when(unusedContext.getUserPrincipal()).thenReturn(new SMMPrincipal("unused"));
        // The span is not matched by the LatestOutMessagesData stubs, which accept any argument.
        TimeSpan unusedTimeSpan = new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_DAY);

        Collection<AggrProducerMetrics> aggrResponse = aggregatedMetricsService.getAllAggregatedProducerMetrics(ClientState.active, unusedTimeSpan, unusedContext);
        // One producer, because both partitions belong to the single producer prd.
        assertEquals(1, aggrResponse.size());

        Optional<AggrProducerMetrics> producerMetrics = aggrResponse.stream().findFirst();
        assertTrue(producerMetrics.isPresent());
        AggrProducerMetrics actualMetrics = aggrResponse.stream().findFirst().get();

        assertExpectedMessagesInProducerMetrics(actualMetrics);

        List<TimestampedMetric> expectedMessagesProduced = new ArrayList<>();
        // A single point at the latest timestamp with value 9, which equals both the 2 + 7 of the
        // two partition sums and the stubbed topic messages-in sum.
        expectedMessagesProduced.add(new TimestampedMetric(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 9L));
        Assert.assertEquals(expectedMessagesProduced, actualMetrics.getMessagesProduced());
    }

    @Test
    public void getAllAggregatedMetrics_singleProducerTwoTopics_topicWithoutPermissionNotShown() {
        // Builds a service whose authorizer allows tpc0 and denies tpc1 while the producer stubs
        // still report both.
        PermissionTestingData mockData = new PermissionTestingData();
        SecurityContext unusedContext = mock(SecurityContext.class);
        when(unusedContext.getUserPrincipal()).thenReturn(new SMMPrincipal("unused"));
        // Passing the readable name makes allAuthorizedTopicNames return only tpc0.
        AggregatedMetricsService aggregatedMetricsService = mockData.mockAggregatedMetricsService(mockData.readableTopicName);
        TimeSpan unusedTimeSpan = new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_DAY);

        Collection<AggrProducerMetrics> aggrResponse = aggregatedMetricsService.getAllAggregatedProducerMetrics(ClientState.active, unusedTimeSpan, unusedContext);
        // Collects the names of produced topics across all returned producers into one set, so a
        // leak of tpc1 anywhere shows up.
        Set<String> actualTopicsPresent = aggrResponse.stream().flatMap(aggrProducerMetrics -> aggrProducerMetrics.getProducedTopics().stream().map(ProducedTopic::getTopicName)).collect(Collectors.toSet());

        Set<String> expectedTopicsPresent = new HashSet<>();
        expectedTopicsPresent.add(mockData.readableTopicName);

        // Only tpc0 may appear; seeing tpc1 means restricted data reached the response.
        Assert.assertEquals(expectedTopicsPresent, actualTopicsPresent);
    }

    @Test
    public void getAggregatedMetrics_twoPartitions_messagesInShowsTheSumInAllPlaces() {
        LatestOutMessagesData mockData = new LatestOutMessagesData();
        String clientId = mockData.producerId;
        AggregatedMetricsService aggregatedMetricsService = mockData.mockAggregatedMetricsService();
        SecurityContext unusedContext = mock(SecurityContext.class);
        when(unusedContext.getUserPrincipal()).thenReturn(new SMMPrincipal("unused"));
        TimeSpan unusedTimeSpan = new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_DAY);

        // The single-producer path must report the same total of 9 as the all-producers path.
        AggrProducerMetrics aggrResponse = aggregatedMetricsService.getAggregatedProducerMetrics(clientId, unusedTimeSpan, unusedContext);
        assertExpectedMessagesInProducerMetrics(aggrResponse);
    }

    @Test
    public void getAggregatedMetrics_twoPartitions_outMessagesCountShouldMergeBothPartitions() {
        LatestOutMessagesData mockData = new LatestOutMessagesData();
        AggregatedMetricsService aggregatedMetricsService = mockData.mockAggregatedMetricsService();
        SecurityContext unusedContext = mock(SecurityContext.class);
        when(unusedContext.getUserPrincipal()).thenReturn(new SMMPrincipal("unused"));
        TimeSpan unusedTimeSpan = new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_DAY);

        // The series comes from getProducerMetrics, whose partition series are merged by
        // timestamp.
        AggrProducerMetrics aggrResponse = aggregatedMetricsService.getAggregatedProducerMetrics(mockData.producerId, unusedTimeSpan, unusedContext);
        List<TimestampedMetric> expectedMessagesProduced = new ArrayList<>();
        // Only partition 1 has a point at 1615981320000, so the merged value is its 1.
        expectedMessagesProduced.add(new TimestampedMetric(1615981320000L /* Wed, 17 Mar 2021 11:42:00 GMT */, 1L));
        // At 1615981420000 partition 0 has 2 and partition 1 has 3, merging to 5.
        expectedMessagesProduced.add(new TimestampedMetric(1615981420000L /* Wed, 17 Mar 2021 11:43:40 GMT */, 5L));
        // Only partition 0 has a point at 1615981610000, so the merged value is its 0.
        expectedMessagesProduced.add(new TimestampedMetric(1615981610000L /* Wed, 17 Mar 2021 11:46:50 GMT */, 0L));
        // At 1615981620000 partition 0 has 0 and partition 1 has 3, merging to 3; points are
        // expected in ascending timestamp order.
        expectedMessagesProduced.add(new TimestampedMetric(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 3L));
        Assert.assertEquals(expectedMessagesProduced, aggrResponse.getMessagesProduced());
    }

    /**
     * Compares two topic collections without regard to order: false if either is null or sizes
     * differ, otherwise true when params holds every element of otherParams; for example a
     * singleton tpc0 against a singleton tpc0 is true, while tpc0 and tpc1 against tpc0 alone
     * fails on size.
     */
    public static boolean equalsIgnoringOrder(java.util.Collection<String> params, java.util.Collection<String> otherParams) {
        return otherParams != null && params != null &&
                otherParams.size() == params.size() &&
                params.containsAll(otherParams);
    }

    private void assertExpectedMessagesInProducerMetrics(AggrProducerMetrics producerMetrics) {
        // 9 is partition 0's latest sum of 2 plus partition 1's latest sum of 7.
        Assert.assertEquals(9L, producerMetrics.getTotalMessagesProduced().longValue());
    }

    // Mocks the topic metrics returned for the given time period
    private void setMetricsMock(long time, MetricValues metricValues, TimeSpan.TimePeriod timePeriod) {
        // Topic-level descriptors are tagged with the topic only, matching the keys the service
        // reads for topic totals.
        MetricDescriptor msgInSumDesc = metricDescriptorSupplier.topicMessagesInSum(Collections.singletonMap("topic", topicName));
        MetricDescriptor bytesOutDesc = metricDescriptorSupplier.topicBytesOutSum(Collections.singletonMap("topic", topicName));
        MetricDescriptor bytesInDesc = metricDescriptorSupplier.topicBytesInSum(Collections.singletonMap("topic", topicName));
        // Partition descriptors carry partition 1 and get empty series below, so partition totals
        // contribute no points.
        Map<String, String> partitionTags = new HashMap<>();
        partitionTags.put("topic", topicName);
        partitionTags.put("partition", "1");
        MetricDescriptor partitionBytesOutDesc = metricDescriptorSupplier.topicPartitionBytesOutSum(partitionTags);
        MetricDescriptor partitionBytesInDesc = metricDescriptorSupplier.topicPartitionBytesInSum(partitionTags);

        // A fresh TimeSpan is built here, so the eq matchers below only hit when TimeSpan equality
        // treats spans of the same period as equal.
        TimeSpan timeSpan = new TimeSpan(timePeriod);

        // Each topic total has a single point at the given time carrying that period's value.
        MetricTsToDataSortedMap<Long> messagesInMetrics = new MetricTsToDataSortedMap<>();
        messagesInMetrics.put(time, metricValues.messagesInValue);
        when(metricsService.getTopicMessagesInSum(eq(timeSpan), any()))
            .thenReturn(Collections.singletonMap(msgInSumDesc, messagesInMetrics));
        MetricTsToDataSortedMap<Long> bytesOutMetrics = new MetricTsToDataSortedMap<>();
        bytesOutMetrics.put(time, metricValues.bytesOutValue);
        when(metricsService.getTopicBytesOutSum(eq(timeSpan), any()))
            .thenReturn(Collections.singletonMap(bytesOutDesc, bytesOutMetrics));
        MetricTsToDataSortedMap<Long> bytesInMetrics = new MetricTsToDataSortedMap<>();
        bytesInMetrics.put(time, metricValues.bytesInValue);
        when(metricsService.getTopicBytesInSum(eq(timeSpan), any()))
            .thenReturn(Collections.singletonMap(bytesInDesc, bytesInMetrics));
        // Empty series for both partition byte metrics, so a partition with no data is still
        // returned under its descriptor.
        when(metricsService.getTopicPartitionBytesOutSum(eq(timeSpan), any()))
            .thenReturn(Collections.singletonMap(partitionBytesOutDesc, new MetricTsToDataSortedMap<>()));
        when(metricsService.getTopicPartitionBytesInSum(eq(timeSpan), any()))
            .thenReturn(Collections.singletonMap(partitionBytesInDesc, new MetricTsToDataSortedMap<>()));

        // doAnswer is used on the spy because when(...) would call the real method while stubbing;
        // the answer returns the first argument, so every topic passes through unfiltered.
        doAnswer(invocationOnMock ->
            invocationOnMock.getArguments()[0]
        ).when(producerMetricsService).filterUnauthorisedTopics(anyCollection(), any());

        // Same pass-through for the ProducerMetrics overload, so no producer topic is dropped in
        // the shared tests.
        doAnswer(invocationOnMock ->
            invocationOnMock.getArguments()[0]
        ).when(producerMetricsService).filterUnauthorisedTopics(any(ProducerMetrics.class), any());
    }

    /**
     * Generates metrics for inPartitionMessages metric where the partition counter is reset
     * within the timeSpan.
     * Example return map for 10 minutes timeSpan:
     *  00:01 - 1
     *  00:02 - 2
     *  00:08 - 1
     *  00:09 - 2
     *
     * @param timeSpan span of time from which metrics time will be calculated
     * @return map of in partition messages count for timeSpan
     */
    private MetricTsToDataSortedMap<Long> simulateCounterRestartMetrics(TimeSpan timeSpan) {
        // The four points are placed one and two minutes inside each end of the span, so they stay
        // within the queried range.
        MetricTsToDataSortedMap<Long> prodInCountMetrics = new MetricTsToDataSortedMap<>();
        // One minute after the span start.
        Instant beginDate = Instant.ofEpochMilli(timeSpan.startTimeMs()).plus(1L, ChronoUnit.MINUTES);
        // One minute before the span end.
        Instant endDate = Instant.ofEpochMilli(timeSpan.endTimeMs()).minus(1L, ChronoUnit.MINUTES);

        // The value falls from 2 back to 1 between the second and third points, which is the
        // restart in the series.
        prodInCountMetrics.put(beginDate.toEpochMilli(), 1L);
        prodInCountMetrics.put(beginDate.plus(1L, ChronoUnit.MINUTES).toEpochMilli(), 2L);
        prodInCountMetrics.put(endDate.minus(1L, ChronoUnit.MINUTES).toEpochMilli(), 1L);
        prodInCountMetrics.put(endDate.toEpochMilli(), 2L);

        return prodInCountMetrics;
    }

    /**
     * This class mocks a scenario where there is a single producer publishing
     * to a readable topic-partition [tpc0-0] and to a restricted topic-partition [tpc1-0].
     *
     * The mocked authorizer denies access to the restricted topic, while the mocked
     * ProducerMetricsService still returns it, so the tests can verify that it is not
     * leaked in the response of the higher level API.
     */
    private static class PermissionTestingData {
        /**
         * Latest out-message sum for partition 0 of tpc0: 2 at 1615981620000.
         */
        private final Map<Long, Long> readablePartition0Sum = new HashMap<>();
        /**
         * Per-timestamp series for partition 0 of tpc0, returned by getProducerMetrics.
         */
        private final Map<Long, Long> readablePartitionSeries = new HashMap<>();
        /**
         * Latest out-message sum for partition 0 of tpc1: 7 at 1615981620000.
         */
        private final Map<Long, Long> restrictedPartition0Sum = new HashMap<>();
        /**
         * Per-timestamp series for partition 0 of tpc1, returned together with the readable
         * series.
         */
        private final Map<Long, Long> restrictedPartition0Series = new HashMap<>();

        final String readableTopicName;
        final String restrictedTopicName;
        final String producerId;

        public PermissionTestingData() {
            readablePartition0Sum.put(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 2L);

            readablePartitionSeries.put(1615981420000L /* Wed, 17 Mar 2021 11:43:40 GMT */, 2L);
            readablePartitionSeries.put(1615981610000L /* Wed, 17 Mar 2021 11:46:50 GMT */, 0L);
            readablePartitionSeries.put(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 0L);

            restrictedPartition0Sum.put(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 7L);

            restrictedPartition0Series.put(1615981320000L /* Wed, 17 Mar 2021 11:42:00 GMT */, 1L);
            restrictedPartition0Series.put(1615981610000L /* Wed, 17 Mar 2021 11:46:50 GMT */, 3L);
            restrictedPartition0Series.put(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 3L);

            readableTopicName = "tpc0";
            restrictedTopicName = "tpc1";
            producerId = "prd";
        }

        /**
         * Both topics are returned as two separate ProducerMetrics with the same id prd, so the
         * service must drop tpc1 on its own rather than rely on the producer service to.
         */
        ProducerMetricsService mockProducerMetricsService() {
            ProducerMetricsService producerMetricsService = mock(ProducerMetricsService.class);

            TopicPartition readableTP = new TopicPartition("tpc0", 0);
            Map<TopicPartition, Map<Long, Long>> readableOutMessagesCountAll = new HashMap<>();
            readableOutMessagesCountAll.put(readableTP, readablePartition0Sum);
            // Holds only the readable partition's sum.
            ProducerMetrics readableProducerMetricsAll = new ProducerMetrics("prd", readableOutMessagesCountAll);

            TopicPartition restrictedTP = new TopicPartition("tpc1", 0);
            Map<TopicPartition, Map<Long, Long>> restrictedOutMessagesCountAll = new HashMap<>();
            restrictedOutMessagesCountAll.put(restrictedTP, restrictedPartition0Sum);
            // Holds only the restricted partition's sum, under the same producer id.
            ProducerMetrics restrictedProducerMetricsAll = new ProducerMetrics("prd", restrictedOutMessagesCountAll);

            // params are always ignored so this will be returned whatever we invoke this function with
            when(producerMetricsService.getAllProducerMetricsWithSum(any(), any())).thenReturn(Arrays.asList(
                    readableProducerMetricsAll,
                    restrictedProducerMetricsAll
            ));
            // params are always ignored so this will be returned whatever we invoke this function with
            when(producerMetricsService.getProducerMetricsWithSum(any(), anyString(), any())).thenReturn(Arrays.asList(
                    readableProducerMetricsAll,
                    restrictedProducerMetricsAll
            ));

            // The single-producer series mixes both topics in one ProducerMetrics, so filtering
            // must also work inside one producer.
            Map<TopicPartition, Map<Long, Long>> allOutMessagesCountSingle = new HashMap<>();
            allOutMessagesCountSingle.put(readableTP, readablePartitionSeries);
            allOutMessagesCountSingle.put(restrictedTP, restrictedPartition0Series);
            ProducerMetrics producerMetricsSingle = new ProducerMetrics("prd", allOutMessagesCountSingle);
            when(producerMetricsService.getProducerMetrics(anyString(), any())).thenReturn(producerMetricsSingle);

            // Real filtering code runs for both overloads while every other method stays stubbed,
            // so the test exercises the actual topic filter.
            when(producerMetricsService.filterUnauthorisedTopics(anyCollection(), any())).thenCallRealMethod();
            when(producerMetricsService.filterUnauthorisedTopics(any(ProducerMetrics.class), any())).thenCallRealMethod();

            return producerMetricsService;
        }

        /**
         * Returns a sum of 2 only when queried for tpc0 alone and 7 only for tpc1 alone; any other
         * topic collection, such as both topics together, gets Mockito's empty map.
         */
        MetricsService mockMetricsService() {
            MetricsService metricsService = mock(MetricsService.class);
            // One descriptor with name unused and no tags serves as the key for both results.
            MetricName metricName = MetricName.newBuilder().name("unused").tags(new TreeSet<>()).build();
            MetricDescriptor metricsDescriptor = MetricDescriptor.newBuilder().build(metricName);

            // setup mock for readable topic only

            Collection<String> readableTopicNameSingleton = Collections.singleton(readableTopicName);
            // A single point, 2 at 1615981620000, matching the readable partition's sum.
            TreeMap<Long, Long> tmpMap =  new TreeMap<Long, Long>();
            tmpMap.put(1615981620000L, 2L);
            MetricTsToDataSortedMap<Long> mts = new MetricTsToDataSortedMap<>(tmpMap);
            Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> callResult = new HashMap<>();
            callResult.put(metricsDescriptor, mts);

            // argThat with equalsIgnoringOrder lets the stub match whatever collection type or
            // order the service passes.
            when(metricsService.getTopicMessagesInSum(
                    any(),
                    /* formal parameter name is topics but actual data may be in any order */
                    argThat(topics -> equalsIgnoringOrder(topics, readableTopicNameSingleton))
            )).thenReturn(callResult);

            // setup mock for restricted topic only

            Collection<String> restrictedTopicNameCollection = Collections.singleton(restrictedTopicName);
            // A single point, 7 at 1615981620000, matching the restricted partition's sum.
            TreeMap<Long, Long> tmpMap1 =  new TreeMap<Long, Long>();
            tmpMap1.put(1615981620000L, 7L);
            MetricTsToDataSortedMap<Long> mts1 = new MetricTsToDataSortedMap<>(tmpMap1);
            Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> callResult1 = new HashMap<>();
            callResult1.put(metricsDescriptor, mts1);

            when(metricsService.getTopicMessagesInSum(
                    any(),
                    /* formal parameter name is topics but actual data may be in any order */
                    argThat(topics -> equalsIgnoringOrder(topics, restrictedTopicNameCollection))
            )).thenReturn(callResult1);

            return metricsService;
        }

        BrokerManagementService mockBrokerManagementService() {
            // A bare mock; these tests do not depend on broker data.
            return mock(BrokerManagementService.class);
        }

        ResourceConfigsService mockResourceConfigsService() {
            return mock(ResourceConfigsService.class);
        }

        // topicName is the topic name which the mock supposed to be able to authorise access to
        TopicManagementService mockTopicManagementService(String topicName) {
            // allTopicNames reports both topics so the restricted one is visible as existing but
            // not authorized.
            Set<String> topics = new HashSet<>();
            topics.add(readableTopicName);
            topics.add(restrictedTopicName);

            // readable
            TopicPartitionInfo readableTP = new TopicPartitionInfo(0, null, Collections.emptyList(), Collections.emptyList());
            // Partition 0 with no leader and empty replica lists, enough for TopicInfo.from.
            TopicDescription readableTD = new TopicDescription(readableTopicName, false, Collections.singletonList(readableTP));
            TopicInfo readableTI = TopicInfo.from(readableTD);

            // restricted
            TopicPartitionInfo restrictedTP = new TopicPartitionInfo(0, null, Collections.emptyList(), Collections.emptyList());
            // Built the same way as the readable topic so only authorization separates them.
            TopicDescription restrictedTD = new TopicDescription(restrictedTopicName, false, Collections.singletonList(restrictedTP));
            TopicInfo restrictedTI = TopicInfo.from(restrictedTD);

            Map<String, TopicInfo> topicInfos = new HashMap<>();
            topicInfos.put(readableTopicName, readableTI);
            topicInfos.put(restrictedTopicName, restrictedTI);

            TopicManagementService topicManagementService = mock(TopicManagementService.class);
            when(topicManagementService.allTopicNames()).thenReturn(topics);
            // Only the topic passed in is reported as authorized.
            when(topicManagementService.allAuthorizedTopicNames(any(), any())).thenReturn(Collections.singleton(topicName));
            // Answers with the infos for requested names that are known and silently drops unknown
            // ones, returned as a set; asking for tpc0 and an unknown name yields just tpc0's
            // info.
            when(topicManagementService.topicInfos(anyCollection(), anyBoolean())).thenAnswer(arguments -> {
                Collection<String> topicNames = arguments.getArgument(0);
                return topicNames.stream().filter(topicInfos::containsKey).map(topicInfos::get).collect(Collectors.toSet());
            });
            return topicManagementService;
        }

        AuthorizedGroupService mockConsumerGroupManagementService() {
            AuthorizedGroupService consumerGroupManagementService = mock(AuthorizedGroupService.class);
            // No consumer groups, so only producer data shapes the result.
            when(consumerGroupManagementService.groupsWithDescribePermission(any(), any())).thenReturn(Collections.emptyList());
            return consumerGroupManagementService;
        }

        SMMAuthorizer mockAuthorizer() {
            SMMAuthorizer authorizer = mock(SMMAuthorizer.class);
            // Authorization is decided by resource name: tpc0 is allowed, tpc1 denied, and any
            // other name gets Mockito's default of false.
            when(authorizer.authorize(any(), any(), eq(readableTopicName), any())).thenReturn(true);
            when(authorizer.authorize(any(), any(), eq(restrictedTopicName), any())).thenReturn(false);
            return authorizer;
        }

        /**
         * Each call builds fresh mocks, so two services built from one data object share no stub
         * state.
         */
        AggregatedMetricsService mockAggregatedMetricsService(String topicName) {
            return new AggregatedMetricsService(
                    mockMetricsService(),
                    mockBrokerManagementService(),
                    mockResourceConfigsService(),
                    mockTopicManagementService(topicName),
                    mockConsumerGroupManagementService(),
                    mockProducerMetricsService(),
                    mockAuthorizer()
            );
        }
    }

    /**
     * This class mocks a scenario where there is a single producer publishing
     * to two mocked topic-partitions: [tpc-0] and [tpc-1]
     *
     * The latest sums are 2 for partition 0 and 7 for partition 1,
     * so the messages produced should sum to 9.
     */
    private static class LatestOutMessagesData {
        /**
         * Latest out-message sum for partition 0 of tpc: 2 at 1615981620000.
         */
        private final Map<Long, Long> partition0Sum = new HashMap<>();
        /**
         * Per-timestamp series for partition 0, merged with partition 1's series in the
         * outMessagesCountShouldMergeBothPartitions test.
         */
        private final Map<Long, Long> partition0Series = new HashMap<>();
        /**
         * Latest out-message sum for partition 1 of tpc: 7 at 1615981620000.
         */
        private final Map<Long, Long> partition1Sum = new HashMap<>();
        /**
         * Per-timestamp series for partition 1; it shares timestamps 1615981420000 and
         * 1615981620000 with partition 0.
         */
        private final Map<Long, Long> partition1Series = new HashMap<>();

        final String topicName;
        final String producerId;

        public LatestOutMessagesData() {
            partition0Sum.put(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 2L);
            partition0Series.put(1615981420000L /* Wed, 17 Mar 2021 11:43:40 GMT */, 2L);
            partition0Series.put(1615981610000L /* Wed, 17 Mar 2021 11:46:50 GMT */, 0L);
            partition0Series.put(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 0L);

            partition1Sum.put(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 7L);
            partition1Series.put(1615981320000L /* Wed, 17 Mar 2021 11:42:00 GMT */, 1L);
            partition1Series.put(1615981420000L /* Wed, 17 Mar 2021 11:43:40 GMT */, 3L);
            partition1Series.put(1615981620000L /* Wed, 17 Mar 2021 11:47:00 GMT */, 3L);

            topicName = "tpc";
            producerId = "prd";
        }

        /**
         * Unlike PermissionTestingData, one ProducerMetrics holds both partitions, so totals must
         * be summed across partitions of one producer.
         */
        ProducerMetricsService mockProducerMetricsService() {
            TopicPartition topicPartition0 = new TopicPartition(topicName, 0);
            TopicPartition topicPartition1 = new TopicPartition(topicName, 1);

            ProducerMetricsService producerMetricsService = mock(ProducerMetricsService.class);
            Map<TopicPartition, Map<Long, Long>> outMessagesCountAll = new HashMap<>();
            outMessagesCountAll.put(topicPartition0, partition0Sum);
            outMessagesCountAll.put(topicPartition1, partition1Sum);
            // Sums 2 and 7 under producer prd, giving the expected total of 9.
            ProducerMetrics producerMetricsAll = new ProducerMetrics("prd", outMessagesCountAll);
            // params are always ignored so this will be returned whatever we invoke this function with
            when(producerMetricsService.getAllProducerMetricsWithSum(any(), any())).thenReturn(Collections.singletonList(producerMetricsAll));
            // params are always ignored so this will be returned whatever we invoke this function with
            when(producerMetricsService.getProducerMetricsWithSum(any(), anyString(), any())).thenReturn(Collections.singletonList(producerMetricsAll));

            Map<TopicPartition, Map<Long, Long>> outMessagesCountSingle = new HashMap<>();
            outMessagesCountSingle.put(topicPartition0, partition0Series);
            outMessagesCountSingle.put(topicPartition1, partition1Series);
            // The series version used by getAggregatedProducerMetrics for messages produced over
            // time.
            ProducerMetrics producerMetricsSingle = new ProducerMetrics("prd", outMessagesCountSingle);
            when(producerMetricsService.getProducerMetrics(anyString(), any())).thenReturn(producerMetricsSingle);

            when(producerMetricsService.filterUnauthorisedTopics(anyCollection(), any())).thenCallRealMethod();
            when(producerMetricsService.filterUnauthorisedTopics(any(ProducerMetrics.class), any())).thenCallRealMethod();

            return producerMetricsService;
        }

        /**
         * Returns the same single point for any span and any topic collection, so the query
         * arguments never change this result.
         */
        MetricsService mockMetricsService() {
            MetricsService metricsService = mock(MetricsService.class);
            MetricName metricName = MetricName.newBuilder().name("unused").tags(new TreeSet<>()).build();
            // The descriptor carries the query tag topic=tpc so the result can be tied back to the
            // one topic.
            MetricDescriptor metricsDescriptor =
                    MetricDescriptor.newBuilder().withQueryTags(ImmutableMap.of("topic", topicName)).build(metricName);
            TreeMap<Long, Long> tmpMap =  new TreeMap<Long, Long>();
            // Value 9 at the shared latest timestamp, equal to the sum of the two partition sums.
            tmpMap.put(1615981620000L, 9L);
            MetricTsToDataSortedMap<Long> mts = new MetricTsToDataSortedMap<>(tmpMap);
            Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> callResult = new HashMap<>();
            callResult.put(metricsDescriptor, mts);
            when(metricsService.getTopicMessagesInSum(any(), anyCollection())).thenReturn(callResult);
            return metricsService;
        }

        BrokerManagementService mockBrokerManagementService() {
            return mock(BrokerManagementService.class);
        }

        ResourceConfigsService mockResourceConfigsService() {
            return mock(ResourceConfigsService.class);
        }

        /**
         * Topic tpc with partitions 0 and 1, both with no leader and empty replica lists.
         */
        TopicManagementService mockTopicManagementService() {
            Set<String> topics = new HashSet<>();
            topics.add(topicName);
            TopicPartitionInfo kafkaTPI0 = new TopicPartitionInfo(0, null, Collections.emptyList(), Collections.emptyList());
            TopicPartitionInfo kafkaTPI1 = new TopicPartitionInfo(1, null, Collections.emptyList(), Collections.emptyList());
            TopicDescription topicDescription = new TopicDescription(topicName, false, Arrays.asList(kafkaTPI0, kafkaTPI1));
            TopicInfo topicInfo = TopicInfo.from(topicDescription);
            TopicManagementService topicManagementService = mock(TopicManagementService.class);
            // The one topic is reported as both existing and authorized.
            when(topicManagementService.allAuthorizedTopicNames(any(), any())).thenReturn(topics);
            when(topicManagementService.allTopicNames()).thenReturn(topics);
            // Always returns the one topic's info regardless of which names or flag are passed.
            when(topicManagementService.topicInfos(anyCollection(), anyBoolean())).thenReturn(Collections.singletonList(topicInfo));
            return topicManagementService;
        }

        AuthorizedGroupService mockConsumerGroupManagementService() {
            AuthorizedGroupService consumerGroupManagementService = mock(AuthorizedGroupService.class);
            when(consumerGroupManagementService.groupsWithDescribePermission(any(), any())).thenReturn(Collections.emptyList());
            return consumerGroupManagementService;
        }

        SMMAuthorizer mockAuthorizer() {
            // A real NoopAuthorizer, so here no topic is filtered by an authorizer mock.
            return new NoopAuthorizer();
        }

        /**
         * Each call builds fresh mocks through the methods above.
         */
        AggregatedMetricsService mockAggregatedMetricsService() {
            return new AggregatedMetricsService(
                    mockMetricsService(),
                    mockBrokerManagementService(),
                    mockResourceConfigsService(),
                    mockTopicManagementService(),
                    mockConsumerGroupManagementService(),
                    mockProducerMetricsService(),
                    mockAuthorizer()
            );
        }
    }

    /**
     * Holds the four values setupMocks stubs per TimePeriod and lowers by one for each following
     * period.
     */
    private class MetricValues {
        private final Long messagesInValue;
        private final Long bytesInValue;
        private final Long bytesOutValue;
        private final Long prodInSumValue;

        public MetricValues(Long messagesInValue, Long bytesInValue, Long bytesOutValue, Long prodInSumValue) {
            this.messagesInValue = messagesInValue;
            this.bytesInValue = bytesInValue;
            this.bytesOutValue = bytesOutValue;
            this.prodInSumValue = prodInSumValue;
        }
    }
}

/*
 * Tests how AggregatedMetricsService builds consumer-group metrics from mocked collaborators: one
 * group with three partition assignments over two topics, plus two producers. setup stubs the
 * group, topic and producer services. Each test then calls either the single-group or the
 * all-groups entry point with a pair of flags. Most tests compare the result with an object built
 * by getAggrConsumerMetricsToMatchAgainst. The rest override one stub to cover a missing group, a
 * refused describe, and users allowed one topic or none, and check that the totals shrink to
 * match.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.welridor.smm.kafka.common.utils.HashMaps;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.ProducerMetricsService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.ResourceConfigsService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.metric.AggregatedMetricsService;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.security.AuthorizationException;
import com.welridor.smm.kafka.services.security.AuthorizedGroupService;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;
import com.welridor.smm.kafka.services.security.SMMPrincipal;
import com.welridor.smm.kafka.services.security.auth.SMMSecurityContext;
import com.welridor.smm.kafka.services.security.impl.NoopAuthorizer;

import io.dropwizard.util.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.SecurityContext;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.eq;

public class AggregatedGroupsTest {

  /**
   * Every collaborator except the authorizer is a Mockito mock, so each service call returns only
   * what setup or a test stubs, or Mockito's default answer.
   */
  private final MetricsService metricsService = Mockito.mock(MetricsService.class);
  private final TopicManagementService topicManagementService = Mockito.mock(TopicManagementService.class);
  /**
   * The authorizer is a real NoopAuthorizer instance rather than a mock, so no authorizer stubbing
   * is needed.
   */
  private final SMMAuthorizer noopAuthorizer = new NoopAuthorizer();
  private final ProducerMetricsService producerMetricsService = Mockito.mock(ProducerMetricsService.class);
  private final AuthorizedGroupService authorizedGroupService = Mockito.mock(AuthorizedGroupService.class);
  private final BrokerManagementService brokerManagementService = Mockito.mock(BrokerManagementService.class);
  private final ResourceConfigsService resourceConfigsService = Mockito.mock(ResourceConfigsService.class);

  /**
   * The service is built once per test instance from the fields above, so any stub added later on
   * those mocks is seen by it.
   */
  private final AggregatedMetricsService aggregatedMetricsService =
      new AggregatedMetricsService(
          metricsService,  brokerManagementService, resourceConfigsService,
          topicManagementService, authorizedGroupService, producerMetricsService, noopAuthorizer
      );
  private final SMMPrincipal principal = new SMMPrincipal("admin");
  /**
   * Passed unchanged to every service call below; the mocks match it with any(), so its contents
   * never affect a stub.
   */
  private final SecurityContext securityContext = new SMMSecurityContext(principal, "http", "BASIC");
  private static final String GROUP_ID = "group-1";
  private static final String TOPIC_1 = "topic-1";
  private static final String TOPIC_2 = "topic-2";
  private static final String PRODUCER_CLIENT_ID_1 = "producer-1";
  private static final String PRODUCER_CLIENT_ID_2 = "producer-2";

  /**
   * Assigned in setup; kept as fields although only the topicInfos stub reads them.
   */
  private TopicInfo topicInfo1;
  private TopicInfo topicInfo2;

  /**
   * Runs before each test and builds the default world: one ACTIVE group, two authorized topics,
   * three partitions and two producers.
   */
  @Before
  public void setup() {
    mockAuthorizedGroupService();
    // Both topics are authorized by default; the single-topic and no-topic tests replace this stub
    // before calling the service.
    Mockito.when(topicManagementService.allAuthorizedTopicNames(any(), any()))
        .thenReturn(Sets.of(TOPIC_1, TOPIC_2));
    final BrokerNode brokerNode1 = new BrokerNode(0, "host", 1, "rack");
    final BrokerNode brokerNode2 = new BrokerNode(1, "host", 1, "rack");
    final BrokerNode brokerNode3 = new BrokerNode(2, "host", 1, "rack");
    // Topic-1 gets partitions 0 and 1, topic-2 gets partition 0, the same partitions that
    // mockAuthorizedGroupService assigns to consumers.
    final TopicPartitionInfo topicPartitionInfo1 =
        new TopicPartitionInfo(0, brokerNode1,
            ImmutableList.of(brokerNode2), ImmutableList.of(brokerNode3));
    final TopicPartitionInfo topicPartitionInfo2 =
        new TopicPartitionInfo(1, brokerNode2,
            ImmutableList.of(brokerNode1), ImmutableList.of(brokerNode3));
    final TopicPartitionInfo topicPartitionInfo3 =
        new TopicPartitionInfo(0, brokerNode3,
            ImmutableList.of(brokerNode1), ImmutableList.of(brokerNode2));

    topicInfo1 = new TopicInfo(TOPIC_1, false,
        ImmutableList.of(topicPartitionInfo1, topicPartitionInfo2));
    topicInfo2 = new TopicInfo(TOPIC_2, false, ImmutableList.of(topicPartitionInfo3));
    // Only calls whose second argument is false are stubbed; a call with true falls back to
    // Mockito's default answer.
    Mockito.when(topicManagementService.topicInfos(anyCollection(), eq(false)))
        .thenReturn(Sets.of(topicInfo1, topicInfo2));

    final TopicPartition topicPartition1 = new TopicPartition(TOPIC_1, 0);
    final TopicPartition topicPartition2 = new TopicPartition(TOPIC_1, 1);
    final TopicPartition topicPartition3 = new TopicPartition(TOPIC_2, 0);
    // PRODUCER_CLIENT_ID_1 produces to 3 partitions
    final ProducerMetrics producerMetrics1 = new ProducerMetrics(PRODUCER_CLIENT_ID_1,
        HashMaps.create(
            topicPartition1, HashMaps.create(0L, 1L),
            topicPartition2, HashMaps.create(0L, 1L),
            topicPartition3, HashMaps.create(0L, 1L)
        )
    );
    // PRODUCER_CLIENT_ID_2 produces to 2 partitions
    final ProducerMetrics producerMetrics2 = new ProducerMetrics(PRODUCER_CLIENT_ID_2,
        HashMaps.create(
            topicPartition1, HashMaps.create(0L, 1L),
            topicPartition3, HashMaps.create(0L, 1L)
        )
    );
    // Every per-partition map holds the single value 1L, so summing per producer gives 3 for
    // producer-1 (three partitions) and 2 for producer-2 (two partitions), the messages-out values
    // the expected object uses.
    Mockito.when(producerMetricsService.getAllProducerMetricsWithSum(any(), any()))
        .thenReturn(Sets.of(producerMetrics1, producerMetrics2));
    // Returns both producers unchanged whatever topics are passed in, so restricting authorized
    // topics in later tests does not drop any producer.
    Mockito.when(producerMetricsService.filterUnauthorisedTopics(anyCollection(), any()))
        .thenReturn(Sets.of(producerMetrics1, producerMetrics2));
  }

  /**
   * Re-applies the default group and topic stubs that several tests override with null, an
   * exception, an empty set or a single topic.
   */
  @After
  public void reinitializeAuthorizedGroupService() {
    mockAuthorizedGroupService();
    Mockito.when(topicManagementService.allAuthorizedTopicNames(any(), any()))
        .thenReturn(Sets.of(TOPIC_1, TOPIC_2));
  }
  
  /**
   * The fourth and fifth call arguments are passed in the same order to the helper, whose
   * parameters name them producer metrics and partition assignments; the four single-group tests
   * cover all four combinations.
   */
  @Test
  public void testAggregatedGroupWithAssignmentsAndProducers() {
    final AggrConsumerMetrics aggrConsumerMetrics =
        aggregatedMetricsService.getAggregatedConsumerMetrics(GROUP_ID, "all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), true, true, securityContext);
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst = getAggrConsumerMetricsToMatchAgainst(true, true);

    // Compares the whole result through AggrConsumerMetrics equality, including group info,
    // consumed topics and the producer map.
    Assert.assertEquals(aggrConsumerMetricsToMatchAgainst, aggrConsumerMetrics);
  }

  @Test
  public void testAggregatedGroupWithoutAssignmentsAndProducers() {
    final AggrConsumerMetrics aggrConsumerMetrics =
        aggregatedMetricsService.getAggregatedConsumerMetrics(GROUP_ID, "all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), false, false, securityContext);
    // With both flags false the expected object still carries lag 3, committed offset 6 and both
    // consumed topics; only the assignment set and producer map are empty.
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst = getAggrConsumerMetricsToMatchAgainst(false, false);

    Assert.assertEquals(aggrConsumerMetricsToMatchAgainst, aggrConsumerMetrics);
  }

  @Test
  public void testAggregatedGroupWithoutAssignmentsWithProducers() {
    final AggrConsumerMetrics aggrConsumerMetrics =
        aggregatedMetricsService.getAggregatedConsumerMetrics(GROUP_ID, "all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), true, false, securityContext);
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst = getAggrConsumerMetricsToMatchAgainst(true, false);

    Assert.assertEquals(aggrConsumerMetricsToMatchAgainst, aggrConsumerMetrics);
  }

  @Test
  public void testAggregatedGroupWithAssignmentsWithoutProducers() {
    final AggrConsumerMetrics aggrConsumerMetrics =
        aggregatedMetricsService.getAggregatedConsumerMetrics(GROUP_ID, "all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), false, true, securityContext);
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst = getAggrConsumerMetricsToMatchAgainst(false, true);

    Assert.assertEquals(aggrConsumerMetricsToMatchAgainst, aggrConsumerMetrics);
  }

  /**
   * The all-groups tests mirror the single-group ones, through the collection-returning entry
   * point.
   */
  @Test
  public void testAggregatedGroupsWithoutAssignmentsAndProducers() {
    final Collection<AggrConsumerMetrics> aggrConsumerMetrics =
        aggregatedMetricsService.getAllAggregatedConsumerMetrics("all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), false, false, securityContext);
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst = getAggrConsumerMetricsToMatchAgainst(false, false);

    // groupsWithDescribePermission is stubbed to return exactly one group, so the first element is
    // that group's metrics; an empty result would make get() throw NoSuchElementException.
    Assert.assertEquals(aggrConsumerMetricsToMatchAgainst, aggrConsumerMetrics.stream().findFirst().get());
  }

  @Test
  public void testAggregatedGroupsWithAssignmentsAndProducers() {
    final Collection<AggrConsumerMetrics> aggrConsumerMetrics =
        aggregatedMetricsService.getAllAggregatedConsumerMetrics("all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), true, true, securityContext);
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst = getAggrConsumerMetricsToMatchAgainst(true, true);

    Assert.assertEquals(aggrConsumerMetricsToMatchAgainst, aggrConsumerMetrics.stream().findFirst().get());
  }

  @Test
  public void testAggregatedGroupsWithAssignmentsWithoutProducers() {
    final Collection<AggrConsumerMetrics> aggrConsumerMetrics =
        aggregatedMetricsService.getAllAggregatedConsumerMetrics("all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), false, true, securityContext);
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst = getAggrConsumerMetricsToMatchAgainst(false, true);

    Assert.assertEquals(aggrConsumerMetricsToMatchAgainst, aggrConsumerMetrics.stream().findFirst().get());
  }

  @Test
  public void testAggregatedGroupsWithoutAssignmentsWithProducers() {
    final Collection<AggrConsumerMetrics> aggrConsumerMetrics =
        aggregatedMetricsService.getAllAggregatedConsumerMetrics("all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), true, false, securityContext);
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst = getAggrConsumerMetricsToMatchAgainst(true, false);

    Assert.assertEquals(aggrConsumerMetricsToMatchAgainst, aggrConsumerMetrics.stream().findFirst().get());
  }

  @Test
  public void testGroupNotFound() {
    // A null group from the authorized lookup must surface as a JAX-RS NotFoundException.
    Mockito.when(authorizedGroupService.groupWithDescribePermission(
        any(), eq(GROUP_ID))).thenReturn(null);
    Assert.assertThrows(NotFoundException.class,
        () -> aggregatedMetricsService.getAggregatedConsumerMetrics(GROUP_ID, "all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), false, true,
            securityContext));
  }

  @Test
  public void testUserNotAuthorizedToDescribeGroupForSingleGroup() {
    // An AuthorizationException from the lookup is also expected to surface as NotFoundException
    // rather than propagating unchanged.
    Mockito.when(authorizedGroupService.groupWithDescribePermission(
        any(), eq(GROUP_ID))).thenThrow(new AuthorizationException("dummy"));
    Assert.assertThrows(NotFoundException.class,
        () -> aggregatedMetricsService.getAggregatedConsumerMetrics(GROUP_ID, "all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), false, true,
            securityContext));
  }

  @Test
  public void testUserNotAuthorizedToDescribeGroupForAllGroups() {
    // With no describable groups the all-groups call must return an empty set, not throw.
    Mockito.when(authorizedGroupService.groupsWithDescribePermission(any(), any())).thenReturn(Sets.of());
    Assert.assertEquals(Collections.emptySet(),
        aggregatedMetricsService.getAllAggregatedConsumerMetrics("all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), true, false, securityContext));
  }

  @Test
  public void testUserAuthorizedForASingleTopicButAuthorizedForGroupForAllGroups() {
    // Only topic-1 is authorized, which leaves two of the three assigned partitions visible.
    Mockito.when(topicManagementService.allAuthorizedTopicNames(any(), any()))
        .thenReturn(Sets.of(TOPIC_1));
    final Collection<AggrConsumerMetrics> aggrConsumerMetrics =
        aggregatedMetricsService.getAllAggregatedConsumerMetrics("all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), true, false, securityContext);
    for (final AggrConsumerMetrics aggrConsumerMetric : aggrConsumerMetrics) {
      Assert.assertEquals(1, aggrConsumerMetric.getConsumedTopics().size());
      Assert.assertEquals(TOPIC_1, aggrConsumerMetric.getConsumedTopics().iterator().next().getTopicName());
      // Each visible partition has lag 1 and committed offset 2, so two partitions give group lag
      // 2 and committed offset 4, against 3 and 6 when both topics are authorized.
      Assert.assertEquals(new Long(2), aggrConsumerMetric.getGroupLag());
      Assert.assertEquals(new Long(4), aggrConsumerMetric.getGroupCommittedOffset());
      for (final ConsumerPartitionAssignment consumerPartitionAssignment : aggrConsumerMetric.getGroupInfo().getConsumerPartitionAssignments())
        {
          Assert.assertEquals(TOPIC_1, consumerPartitionAssignment.getAssignmentInfo().getTopicName());
          // Each remaining assignment must belong to topic-1 and keep the per-partition lag 1 and
          // committed offset 2.
          Assert.assertEquals(new Long(1), consumerPartitionAssignment.getLag());
          Assert.assertEquals(new Long(2), consumerPartitionAssignment.getCommittedOffset());
      }
    }
  }

  @Test
  public void testUserAuthorizedForASingleTopicButAuthorizedForGroupSingleGroup() {
    Mockito.when(topicManagementService.allAuthorizedTopicNames(any(), any()))
        .thenReturn(Sets.of(TOPIC_1));
    final AggrConsumerMetrics aggrConsumerMetrics =
        aggregatedMetricsService.getAggregatedConsumerMetrics(GROUP_ID, "all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), true, true, securityContext);
    // Same restriction on the single-group path, with both flags true; the producer map is not
    // asserted here.
    Assert.assertEquals(1, aggrConsumerMetrics.getConsumedTopics().size());
    for (final ConsumedTopic consumedTopic : aggrConsumerMetrics.getConsumedTopics()) {
      Assert.assertEquals(TOPIC_1, consumedTopic.getTopicName());
      Assert.assertEquals(new Long(2), aggrConsumerMetrics.getGroupLag());
      Assert.assertEquals(new Long(4), aggrConsumerMetrics.getGroupCommittedOffset());
      for (final ConsumerPartitionAssignment consumerPartitionAssignment : aggrConsumerMetrics.getGroupInfo().getConsumerPartitionAssignments())
      {
        Assert.assertEquals(TOPIC_1, consumerPartitionAssignment.getAssignmentInfo().getTopicName());
        Assert.assertEquals(new Long(1), consumerPartitionAssignment.getLag());
        Assert.assertEquals(new Long(2), consumerPartitionAssignment.getCommittedOffset());
      }
    }
  }

  @Test
  public void testUserNotAuthorizedForTopicsButAuthorizedForGroupsAllGroups() {
    // No authorized topics: every group must come back with no consumed topics, no assignments and
    // zero totals.
    Mockito.when(topicManagementService.allAuthorizedTopicNames(any(), any()))
        .thenReturn(Sets.of());
    final Collection<AggrConsumerMetrics> aggrConsumerMetrics =
        aggregatedMetricsService.getAllAggregatedConsumerMetrics("all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), true, false, securityContext);
    for (final AggrConsumerMetrics aggrConsumerMetric : aggrConsumerMetrics) {
      Assert.assertEquals(0, aggrConsumerMetric.getConsumedTopics().size());
      Assert.assertEquals(0, aggrConsumerMetric.getGroupInfo().getConsumerPartitionAssignments().size());
      Assert.assertEquals(new Long(0), aggrConsumerMetric.getGroupLag());
      Assert.assertEquals(new Long(0), aggrConsumerMetric.getGroupCommittedOffset());
    }
  }

  /**
   * Requests assignments (fifth argument true), yet with no authorized topics the assignment set
   * must still be empty and both totals zero.
   */
  @Test
  public void testUserNotAuthorizedForTopicsButAuthorizedForGroupsSingleGroup() {
    Mockito.when(topicManagementService.allAuthorizedTopicNames(any(), any()))
        .thenReturn(Sets.of());
    final AggrConsumerMetrics aggrConsumerMetrics =
        aggregatedMetricsService.getAggregatedConsumerMetrics(GROUP_ID, "all",
            new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), false, true, securityContext);

    Assert.assertEquals(0, aggrConsumerMetrics.getGroupInfo().getConsumerPartitionAssignments().size());
    Assert.assertEquals(new Long(0), aggrConsumerMetrics.getGroupLag());
    Assert.assertEquals(new Long(0), aggrConsumerMetrics.getGroupCommittedOffset());
  }

  /**
   * Builds the expected result: flag one selects the producer map, flag two the three partition
   * assignments. Group info, consumed topics and the totals 3 and 6 do not depend on either flag.
   */
  @NotNull
  private AggrConsumerMetrics getAggrConsumerMetricsToMatchAgainst(boolean addProducerMetrics,
                                                                   boolean addPartitionAssignmentInfos) {
    // These consumer and client IDs match those in mockAuthorizedGroupService's
    // PartitionAssignments, so the expected assignments can equal the computed ones.
    final ConsumerInstanceInfo consumerInstanceInfo1 = new ConsumerInstanceInfo("consumerId1", "clientId1");
    final ConsumerInstanceInfo consumerInstanceInfo2 = new ConsumerInstanceInfo("consumerId2", "clientId2");
    final ConsumerInstanceInfo consumerInstanceInfo3 = new ConsumerInstanceInfo("consumerId3", "clientId3");
    // Stays an empty set when assignments are not requested, so GroupInfo equality then needs an
    // empty assignment collection.
    Set<ConsumerPartitionAssignment> consumerPartitionAssignments = new HashSet<>();
    if (addPartitionAssignmentInfos) {
      final AssignmentInfo assignmentInfo1 = new AssignmentInfo(TOPIC_1, 0, consumerInstanceInfo1, "host1", 0);
      final AssignmentInfo assignmentInfo2 = new AssignmentInfo(TOPIC_1, 1, consumerInstanceInfo2, "host2", 1);
      final AssignmentInfo assignmentInfo3 = new AssignmentInfo(TOPIC_2, 0, consumerInstanceInfo3, "host3", 2);
      // Per test assertions, getLag() is 1 and getCommittedOffset() is 2 for each assignment;
      // three of them give the group totals 3 and 6 below.
      final ConsumerPartitionAssignment consumerPartitionAssignment1 =
          new ConsumerPartitionAssignment(1L, 2L, 2L, 1L, assignmentInfo1);
      final ConsumerPartitionAssignment consumerPartitionAssignment2 =
          new ConsumerPartitionAssignment(1L, 2L, 2L, 1L, assignmentInfo2);
      final ConsumerPartitionAssignment consumerPartitionAssignment3 =
          new ConsumerPartitionAssignment(1L, 2L, 2L, 1L, assignmentInfo3);
      consumerPartitionAssignments = Sets.of(consumerPartitionAssignment1, consumerPartitionAssignment2,
          consumerPartitionAssignment3);
    }
    final GroupInfo groupInfo =
        new GroupInfo(GROUP_ID, "ACTIVE",true, consumerPartitionAssignments);
    // Values come from the producer stubs in setup: three partitions at 1 for producer-1, two for
    // producer-2.
    final Map<String, Long> producerClientIdToMessagesOut = addProducerMetrics ?
        ImmutableMap.of(PRODUCER_CLIENT_ID_1, 3L, PRODUCER_CLIENT_ID_2, 2L) :
        ImmutableMap.of();
    final Set<ConsumedTopic> consumedTopics = ImmutableSet.of(
        new ConsumedTopic(TOPIC_1, ImmutableSet.of(0, 1)),
        new ConsumedTopic(TOPIC_2, ImmutableSet.of(2))
    );
    // Group lag 3 is 3 partitions times lag 1, and committed offset 6 is 3 times 2.
    final AggrConsumerMetrics aggrConsumerMetricsToMatchAgainst =
        new AggrConsumerMetrics(3L, 6L, groupInfo, consumedTopics, producerClientIdToMessagesOut);
    return aggrConsumerMetricsToMatchAgainst;
  }

  private void mockAuthorizedGroupService() {
    // All three assignments share the same numeric values and differ only in consumer, client and
    // host, so each partition contributes equally to the totals.
    final PartitionAssignment partitionAssignment1 =
        new PartitionAssignment(1, 2,2, "consumerId1", "clientId1", "host1", 1);
    final PartitionAssignment partitionAssignment2 =
        new PartitionAssignment(1, 2,2, "consumerId2", "clientId2", "host2", 1);
    final PartitionAssignment partitionAssignment3 =
        new PartitionAssignment(1, 2,2, "consumerId3", "clientId3", "host3", 1);
    // Nested map, topic name to partition number to assignment: two partitions on topic-1 and one
    // on topic-2.
    final Map<String, Map<Integer, PartitionAssignment>> assignments = ImmutableMap.of(
        TOPIC_1, ImmutableMap.of(
            0, partitionAssignment1,
            1, partitionAssignment2
        ),
        TOPIC_2, ImmutableMap.of(0, partitionAssignment3)
    );
    final ConsumerGroupInfo consumerGroupInfo =
        new ConsumerGroupInfo(GROUP_ID, "ACTIVE", assignments, true);
    Mockito.when(authorizedGroupService.groupWithDescribePermission(
        any(), eq(GROUP_ID))).thenReturn(consumerGroupInfo);
    // Returns a one-element set for any arguments, which is why the all-groups tests can read just
    // the first result.
    Mockito.when(authorizedGroupService.groupsWithDescribePermission(any(), any())).thenReturn(Sets.of(consumerGroupInfo));
  }
}

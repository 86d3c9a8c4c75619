/*
 * Tests that LineageService filters or refuses lineage according to SMMAuthorizer answers. setUp
 * creates fresh mocks for every test, and it wraps the mocked consumer-group service and
 * authorizer in a real AuthorizedGroupService, so the authorizer stubs decide which groups pass
 * through. It also stubs producer metrics for three clients and the topics they write to. Each
 * test then stubs the consumer groups and the authorizer answers, and calls
 * getLineageForTopicPartition and sometimes getLineageForProducer with the same security context.
 */
package com.welridor.smm.kafka.services.lineage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.entities.LineageForTopic;
import com.welridor.smm.kafka.common.entities.ProducerLineage;
import com.welridor.smm.kafka.services.clients.ClientState;
import com.welridor.smm.kafka.services.clients.ConsumerGroupManagementService;
import com.welridor.smm.kafka.services.clients.ProducerMetricsService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.common.errors.InvalidKafkaMetricsApiResponse;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.security.AuthenticationContext;
import com.welridor.smm.kafka.services.security.AuthorizationException;
import com.welridor.smm.kafka.services.security.AuthorizedGroupService;
import com.welridor.smm.kafka.services.security.Permission;
import com.welridor.smm.kafka.services.security.ResourceType;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.SecurityContext;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

class LineageServiceAuthTest {
  /**
   * Rebuilt in setUp before each test, so stubs from one test never leak into another.
   */
  private LineageService lineageService;
  private AuthorizedGroupService authorizedGroupService;
  private ProducerLineageService producerLineageService;
  private ProducerMetricsService producerMetricsService;
  private TopicManagementService topicManagementService;
  private ConsumerGroupManagementService consumerGroupManagementService;
  private SecurityContext securityContext;
  private SMMAuthorizer authorizer;
  private Principal principal;
  private static final String TOPIC_NAME = "topic-1";
  private static final String GROUP_ID = "group-id";
  /**
   * Matches the "client-1" key of the producer-metrics stub, whose topics are topic-1 and topic-2.
   */
  private static final String CLIENT = "client-1";
  /**
   * Matches the partition key 1 in the assignment map of the authorized-group test.
   */
  private static final Integer PARTITION = 1;

  @BeforeEach
  void setUp() {
    producerLineageService = Mockito.mock(ProducerLineageService.class);
    producerMetricsService = Mockito.mock(ProducerMetricsService.class);
    topicManagementService = Mockito.mock(TopicManagementService.class);
    securityContext = Mockito.mock(SecurityContext.class);
    authorizer = Mockito.mock(SMMAuthorizer.class);
    consumerGroupManagementService = Mockito.mock(ConsumerGroupManagementService.class);
    principal = Mockito.mock(Principal.class);
    // A real instance rather than a mock, so group filtering actually calls the stubbed
    // authorizer.
    authorizedGroupService = new AuthorizedGroupService(consumerGroupManagementService, authorizer);

    // The same authorizer mock is passed here too, so one set of authorize stubs governs both
    // topic and group checks.
    lineageService = new LineageService(authorizedGroupService, producerLineageService,
              producerMetricsService, topicManagementService, authorizer);

    // The casts give the untyped any() matchers the parameter types; any client state and time
    // span returns the same metrics.
    Mockito.when(producerMetricsService
            .getAllProducerMetrics((ClientState) ArgumentMatchers.any(), (TimeSpan) ArgumentMatchers.any()))
            .thenReturn(LineageServiceTest.producerMetrics(ImmutableMap.of(
                    "client-1", ImmutableList.of("topic-1", "topic-2"),
                    "client-2", ImmutableList.of("topic-2"),
                    "client-3", ImmutableList.of("topic-1", "topic-3"))));

    // Every lineage call then sees the same non-null mocked principal.
    Mockito.when(securityContext.getUserPrincipal()).thenReturn(principal);
  }

  @Test
  void testUserIsNotAuthorizedForTopicDescribe() {
    // This group has only an id and a state, with no partition assignments.
    Mockito.when(consumerGroupManagementService.consumerGroups((ClientState) ArgumentMatchers.any()))
            .thenReturn(Collections.singleton(new ConsumerGroupInfo("group-id", "ACTIVE")));
    // With every authorize call answering false, the lookup must throw AuthorizationException
    // instead of returning a result.
    Mockito.when(authorizer.authorize((AuthenticationContext) ArgumentMatchers.any(), (ResourceType) ArgumentMatchers.any(),
            (String) ArgumentMatchers.any(), (Permission) ArgumentMatchers.any())).thenReturn(false);
    Assertions.assertThrows(AuthorizationException.class, () -> lineageService
            .getLineageForTopicPartition(TOPIC_NAME, PARTITION, securityContext));
  }

  @Test
  void testUserIsNotAuthorizedForGroupDescribe()
          throws InvalidKafkaMetricsApiResponse, InvalidConfigException {
    // The general true stub below must precede the GROUP-specific false stub, because Mockito
    // answers with the most recently added matching stub; reversed, the general stub would win and
    // GROUP checks would return true.
    Mockito.when(consumerGroupManagementService.consumerGroups((ClientState) ArgumentMatchers.any()))
            .thenReturn(Collections.singleton(new ConsumerGroupInfo("group-id", "ACTIVE")));

    // User is authorized for topic describe.
    Mockito.when(authorizer.authorize((AuthenticationContext) ArgumentMatchers.any(), (ResourceType) ArgumentMatchers.any(),
            (String) ArgumentMatchers.any(), (Permission) ArgumentMatchers.any())).thenReturn(true);
    // User is not authorized for group describe.
    Mockito.when(authorizer.authorize((AuthenticationContext) ArgumentMatchers.any(),
            ArgumentMatchers.<ResourceType>argThat(type -> type.equals(ResourceType.GROUP)),
            (String) ArgumentMatchers.any(), (Permission) ArgumentMatchers.any())).thenReturn(false);

    // If we call getLineageForProducer when the user is not authorized for group describe, then
    // we expect that there will be no groups associated with each topic in the lineage.
    ProducerLineage producerLineage =
            lineageService.getLineageForProducer(CLIENT,
                    new TimeSpan(TimeSpan.TimePeriod.LAST_SIX_HOURS), securityContext);
    // The topics come from CLIENT's metrics (topic-1, topic-2); if the list were empty, this loop
    // would assert nothing.
    for (LineageForTopic lineagesForTopic : producerLineage.getLineagesForTopics()) {
      Assertions.assertTrue(lineagesForTopic.getGroupIds().isEmpty());
    }

    // If we call getLineageForTopicPartitions when the user is not authorized for group describe,
    // we expect that there will be no consumer groups associated with the topic partition.
    Assertions.assertTrue(lineageService
            .getLineageForTopicPartition(TOPIC_NAME, PARTITION, securityContext)
            .getConsumerGroups().isEmpty());
  }

  @Test
  void testUserisAuthorizedForGroupDescribe()
          throws InvalidKafkaMetricsApiResponse, InvalidConfigException {

    // Keys are TOPIC_NAME and partition 1, so the group is assigned to exactly the partition the
    // test later queries.
    Map<Integer, PartitionAssignment> partitionToAssignmentMap = ImmutableMap.of(
            1, new PartitionAssignment(0L, 1L, 1L, "consumerId",
                    "clientId", "host", 1L));
    Map<String, Map<Integer, PartitionAssignment>> consumerGroupAssignmentMap =
            ImmutableMap.of(TOPIC_NAME, partitionToAssignmentMap);

    // Unlike the other tests, this group carries the assignment map, giving the topic-partition
    // lookup a group to report.
    Mockito.when(consumerGroupManagementService.consumerGroups((ClientState) ArgumentMatchers.any()))
            .thenReturn(Collections.singleton(new ConsumerGroupInfo(GROUP_ID, "ACTIVE",
                    consumerGroupAssignmentMap, true)));

    // User is authorized for topic and group describe.
    Mockito.when(authorizer.authorize((AuthenticationContext) ArgumentMatchers.any(), (ResourceType) ArgumentMatchers.any(),
            (String) ArgumentMatchers.any(), (Permission) ArgumentMatchers.any())).thenReturn(true);

    // If we call getLineageForProducer when the user is authorized for group describe, then
    // we expect that there will be groups associated with each topic in the lineage.
    ProducerLineage producerLineage =
            lineageService.getLineageForProducer(CLIENT,
                    new TimeSpan(TimeSpan.TimePeriod.LAST_SIX_HOURS), securityContext);
    // As in the denied case, an empty topic list would let this loop pass without checking
    // anything.
    for (LineageForTopic lineagesForTopic : producerLineage.getLineagesForTopics()) {
      Assertions.assertFalse(lineagesForTopic.getGroupIds().isEmpty());
    }

    // If we call getLineageForTopicPartitions when the user is authorized for group describe,
    // we expect that there will be consumer groups associated with the topic partition.
    Assertions.assertFalse(lineageService
              .getLineageForTopicPartition(TOPIC_NAME, PARTITION, securityContext)
              .getConsumerGroups().isEmpty());
  }
}

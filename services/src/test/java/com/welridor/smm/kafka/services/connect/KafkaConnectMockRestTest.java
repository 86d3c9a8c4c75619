/*
 * Runs the real KafkaConnectClient and KafkaConnectService against a MockServer instance that
 * stands in for the Kafka Connect REST API. The server starts once for the class and is reset
 * before each test, so expectations and recorded requests from one test cannot leak into the next.
 * Each test then builds a fresh config pointing at localhost and the server's port. The connector
 * test stubs the expanded connectors listing and the topics and tasks endpoints for three
 * connectors, then calls getConnectors. It verifies that each endpoint was hit exactly once.
 * Finally it compares the result, connector by connector, with an expected JSON resource.
 */
package com.welridor.smm.kafka.services.connect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.KafkaConnectConfig;
import com.welridor.smm.kafka.services.connect.core.Connector;
import com.welridor.smm.kafka.services.connect.core.Task;
import com.welridor.smm.kafka.services.connect.rest.TaskConfigResponse;
import com.welridor.smm.kafka.services.connect.rest.TaskIdDTO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockserver.model.HttpRequest;
import org.mockserver.verify.VerificationTimes;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class KafkaConnectMockRestTest {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  /**
   * Anonymous subclass keeps the generic List<Connector> type at runtime so Jackson can build
   * Connector elements.
   */
  private static final TypeReference<List<Connector>> CONNECTOR_LIST_TYPE_REF = new TypeReference<List<Connector>>() {};
  private static final String WORKING_CONNECTOR_NAME = "working_connector";
  private static final String BROKEN_CONNECTOR_NAME = "broken_connector";
  private static final String PARTIALLY_WORKING_CONNECTOR_NAME = "partially_working_connector";

  /**
   * Static so that one server and port serve every test; setupClass starts it before any test and
   * teardownClass closes it after all of them.
   */
  private static final KafkaConnectRestMock mockConnect = new KafkaConnectRestMock();

  @TempDir
  File tempSampleDir;

  private KafkaConnectService connectService;

  @BeforeAll
  static void setupClass() {
    mockConnect.start();
  }

  @AfterAll
  static void teardownClass() {
    mockConnect.close();
  }

  @BeforeEach
  void setup() {
    mockConnect.reset();
    KafkaConnectConfig config = new KafkaConnectConfig();
    config.setProtocol("http");
    config.setHost("localhost");
    config.setPort(mockConnect.getPort());
    // Points the sample plugin config path at the per-test temporary directory.
    config.setProperties(Collections.singletonMap("samplePluginConfigsPath", tempSampleDir.getAbsolutePath()));

    KafkaConnectClient client = new KafkaConnectClient(config);
    connectService = new KafkaConnectService(config, client);
  }

  @Test
  void getConnectorConfigsAndStatuses() {
    // The same matcher used to stub the listing is kept so the test can verify that exact request
    // later.
    HttpRequest connectorsRequest = KafkaConnectRestMock.connectorsRequestWithExpands();

    String connectorsContent = readResource("KafkaConnectIT/connectors_from_connect.json");
    mockConnect.setupConnectorsWithExpandResponse(connectorsContent);

    List<String> topicsOfWorking = ImmutableList.of(
      "topic_working_1",
      "topic_working_2",
      "topic_working_3"
    );
    mockConnect.setupTopicsResponse(WORKING_CONNECTOR_NAME, topicsOfWorking);
    List<TaskConfigResponse> tasksOfWorking = ImmutableList.of(
      new TaskConfigResponse(ImmutableMap.of("task.config", "0"), new TaskIdDTO(0, WORKING_CONNECTOR_NAME)),
      new TaskConfigResponse(ImmutableMap.of("task.config", "1"), new TaskIdDTO(1, WORKING_CONNECTOR_NAME))
    );
    mockConnect.setupTasksResponse(WORKING_CONNECTOR_NAME, tasksOfWorking);

    // The broken connector still gets empty topics and tasks stubs, and each of its endpoints is
    // verified below to be called once.
    List<String> topicsOfBroken = ImmutableList.of();
    mockConnect.setupTopicsResponse(BROKEN_CONNECTOR_NAME, topicsOfBroken);
    List<TaskConfigResponse> tasksOfBroken = ImmutableList.of();
    mockConnect.setupTasksResponse(BROKEN_CONNECTOR_NAME, tasksOfBroken);

    List<String> topicsOfPartiallyWorking = ImmutableList.of(
      "topic_partial_1",
      "topic_partial_3"
    );
    mockConnect.setupTopicsResponse(PARTIALLY_WORKING_CONNECTOR_NAME, topicsOfPartiallyWorking);
    List<TaskConfigResponse> tasksOfPartiallyWorking = ImmutableList.of(
      new TaskConfigResponse(ImmutableMap.of("task.config", "0"), new TaskIdDTO(0, PARTIALLY_WORKING_CONNECTOR_NAME)),
      new TaskConfigResponse(ImmutableMap.of("task.config", "1"), new TaskIdDTO(1, PARTIALLY_WORKING_CONNECTOR_NAME)),
      new TaskConfigResponse(ImmutableMap.of("task.config", "2"), new TaskIdDTO(2, PARTIALLY_WORKING_CONNECTOR_NAME))
    );
    mockConnect.setupTasksResponse(PARTIALLY_WORKING_CONNECTOR_NAME, tasksOfPartiallyWorking);

    String expectedResponse = readResource("KafkaConnectIT/connectors_expected.json");
    // Keyed by name so that the order of connectors in the JSON does not matter; toMap throws if
    // two expected connectors share a name.
    Map<String, Connector> expectedConnectors = deserialize(expectedResponse, CONNECTOR_LIST_TYPE_REF).stream()
      .collect(Collectors.toMap(Connector::getName, Function.identity()));

    // A null principal is passed, so the test runs without a doAs user.
    List<Connector> connectors = connectService.getConnectors(null);

    // verify requests have been made to get connector config and status
    mockConnect.getServer().verify(connectorsRequest, VerificationTimes.exactly(1));
    mockConnect.getServer().verify(KafkaConnectRestMock.connectorTopicsRequest(WORKING_CONNECTOR_NAME), VerificationTimes.exactly(1));
    mockConnect.getServer().verify(KafkaConnectRestMock.connectorTasksRequest(WORKING_CONNECTOR_NAME), VerificationTimes.exactly(1));
    mockConnect.getServer().verify(KafkaConnectRestMock.connectorTopicsRequest(BROKEN_CONNECTOR_NAME), VerificationTimes.exactly(1));
    mockConnect.getServer().verify(KafkaConnectRestMock.connectorTasksRequest(BROKEN_CONNECTOR_NAME), VerificationTimes.exactly(1));
    mockConnect.getServer().verify(KafkaConnectRestMock.connectorTopicsRequest(PARTIALLY_WORKING_CONNECTOR_NAME), VerificationTimes.exactly(1));
    mockConnect.getServer().verify(KafkaConnectRestMock.connectorTasksRequest(PARTIALLY_WORKING_CONNECTOR_NAME), VerificationTimes.exactly(1));

    Map<String, Connector> actualConnectors = connectors.stream()
      .collect(Collectors.toMap(Connector::getName, Function.identity()));

    // Comparing key sets first fails with a clear message when a connector is missing or extra,
    // before the per-connector checks.
    assertEquals(expectedConnectors.keySet(), actualConnectors.keySet());
    for (String name : expectedConnectors.keySet()) {
      Connector expectedConnector = expectedConnectors.get(name);
      Connector actualConnector = actualConnectors.get(name);
      assertConnectorEquals(expectedConnector, actualConnector);
    }

  }

  private static void assertConnectorEquals(Connector expectedConnector, Connector actualConnector) {
    // test Connector objects without tasks and topics
    assertEquals(removeTasksAndTopics(expectedConnector), removeTasksAndTopics(actualConnector));

    // test topics in Connector
    assertEquals(topicsToSortedList(expectedConnector), topicsToSortedList(actualConnector));

    // test tasks in Connector
    assertEquals(tasksToMap(expectedConnector), tasksToMap(actualConnector));
  }

  private static Map<Integer, Task> tasksToMap(Connector connector) {
    // Keyed by task id so task order is ignored; a duplicate id makes toMap throw
    // IllegalStateException.
    return connector.getTasks().stream().collect(Collectors.toMap(Task::getId, Function.identity()));
  }

  private static List<String> topicsToSortedList(Connector connector) {
    // Sorting makes the comparison ignore the order in which topics were returned.
    return connector.getTopics().getTopics().stream().sorted().collect(Collectors.toList());
  }

  private static Connector removeTasksAndTopics(Connector connector) {
    // Builds a Connector from the given one with tasks and topics set to null, for use in equals.
    return connector.toBuilder().tasks(null).topics(null).build();
  }

  private static <T> T deserialize(String data, TypeReference<T> type) {
    try {
      // Checked parse errors are rethrown unchecked, with the payload included for diagnosis.
      return OBJECT_MAPPER.readValue(data, type);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Failed to parse from payload: " + data, e);
    }
  }

  private static String readResource(String resourcePath) {
    try {
      // Resolved through the class loader, so the path is relative to the classpath root and has
      // no leading slash.
      return IOUtils.resourceToString(resourcePath, StandardCharsets.UTF_8, KafkaConnectMockRestTest.class.getClassLoader());
    } catch (IOException e) {
      throw new RuntimeException("Failed to load resource: " + resourcePath, e);
    }
  }
}

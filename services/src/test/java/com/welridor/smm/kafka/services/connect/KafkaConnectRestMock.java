/*
 * Wraps a MockServer ClientAndServer that imitates the Kafka Connect REST endpoints used by the
 * connector listing. Static request builders serve both for stubbing and for later verification,
 * so a test verifies the same path and query it stubbed. Responses are JSON written by a shared
 * ObjectMapper. start must run before any setup, reset, getServer, getPort or close call, because
 * the server field is null until then.
 */
package com.welridor.smm.kafka.services.connect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.services.connect.rest.ConnectorTopicsResponse;
import com.welridor.smm.kafka.services.connect.rest.TaskConfigResponse;

import java.util.List;

import org.mockserver.integration.ClientAndServer;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.model.MediaType;

public class KafkaConnectRestMock implements AutoCloseable {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final String CONNECT_REST_PATH_CONNECTORS = "/connectors";
  private static final String CONNECTOR_PATH_PARAM_NAME = "connector";
  private static final String CONNECTOR_PATH_PARAM = "{" + CONNECTOR_PATH_PARAM_NAME + "}";
  /**
   * Path template such as /connectors/{connector}/topics, where {connector} is matched as a path
   * parameter by the request builders.
   */
  private static final String CONNECT_REST_PATH_CONNECTOR_TOPICS = CONNECT_REST_PATH_CONNECTORS + "/" + CONNECTOR_PATH_PARAM + "/topics";
  private static final String CONNECT_REST_PATH_CONNECTOR_TASKS = CONNECT_REST_PATH_CONNECTORS + "/" + CONNECTOR_PATH_PARAM + "/tasks";

  private ClientAndServer mockWebServer;

  public static HttpRequest connectorsRequestWithExpands() {
    // Matches /connectors only when the expand parameter carries both status and info.
    return HttpRequest.request()
      .withPath(CONNECT_REST_PATH_CONNECTORS)
      .withQueryStringParameter("expand", "status", "info");
  }

  public static HttpRequest connectorTopicsRequest(String connector) {
    return HttpRequest.request()
      .withPath(CONNECT_REST_PATH_CONNECTOR_TOPICS)
      .withPathParameter(CONNECTOR_PATH_PARAM_NAME, connector);
  }

  public static HttpRequest connectorTasksRequest(String connector) {
    return HttpRequest.request()
      .withPath(CONNECT_REST_PATH_CONNECTOR_TASKS)
      .withPathParameter(CONNECTOR_PATH_PARAM_NAME, connector);
  }

  public static String serialize(Object payload) {
    try {
      return OBJECT_MAPPER.writeValueAsString(payload);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Failed to serialize payload: " + payload, e);
    }
  }

  public void setupConnectorsWithExpandResponse(String content) {
    this.mockWebServer
      .when(connectorsRequestWithExpands())
      .respond(HttpResponse.response(content).withContentType(MediaType.APPLICATION_JSON));
  }

  public void setupTasksResponse(String connector, List<TaskConfigResponse> tasks) {
    this.mockWebServer.when(connectorTasksRequest(connector))
      .respond(HttpResponse.response(serialize(tasks)).withContentType(MediaType.APPLICATION_JSON));
  }

  public void setupTopicsResponse(String connector, List<String> topics) {
    // The topics body is a one-entry map from the connector name to its topics response.
    this.mockWebServer.when(connectorTopicsRequest(connector))
      .respond(
        HttpResponse.response(serialize(ImmutableMap.of(connector, new ConnectorTopicsResponse(connector, topics)))).withContentType(MediaType.APPLICATION_JSON)
      );
  }

  public void start() {
    // No port is given, so the server picks a free one; getPort reports it.
    this.mockWebServer = ClientAndServer.startClientAndServer();
  }

  @Override
  public void close() {
    mockWebServer.close();
  }

  public void reset() {
    // Clears stubbed expectations and recorded requests, so earlier setups and verifications do
    // not carry over.
    this.mockWebServer.reset();
  }

  public ClientAndServer getServer() {
    return mockWebServer;
  }

  public int getPort() {
    return mockWebServer.getPort();
  }
}

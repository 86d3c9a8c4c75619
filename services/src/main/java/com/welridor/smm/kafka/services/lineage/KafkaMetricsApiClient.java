/*
 * Asks a partition leader broker, through a JAX-RS client, which client ids produced to a topic's
 * partitions. Each call builds the URL from the injected config's properties and the leader host.
 * It then reads the JSON body into a map from topic to partition to client-id list and hands that
 * map to TopicLineagesResponse.from. The one Client is created with the instance and released by
 * close.
 */
package com.welridor.smm.kafka.services.lineage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welridor.smm.kafka.common.config.KafkaMetricsApiClientConfig;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.common.errors.InvalidKafkaMetricsApiResponse;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Client of the brokers' Kafka Metrics API: the producers (client ids) that wrote to the partitions of a topic, as the
 * broker leading them saw it. {@code GET {protocol}://{leader host}:{port}{path}?topic={topic}} answers
 * {@code {"<topic>": {"<partition>": ["<clientId>", ...]}}}.
 */
@Singleton
public class KafkaMetricsApiClient implements AutoCloseable {
  private static final String DEFAULT_PATH = "/api/v1/lineage";
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final TypeReference<Map<String, Map<String, List<String>>>> RESPONSE_TYPE = new TypeReference<>() { };

  private final KafkaMetricsApiClientConfig config;
  private final Client client = ClientBuilder.newClient();

  @Inject
  public KafkaMetricsApiClient(@Nullable KafkaMetricsApiClientConfig config) {
    this.config = config;
  }

  public TopicLineagesResponse getLineageForTopic(String topicName, String partitionLeaderHost)
          throws InvalidConfigException, InvalidKafkaMetricsApiResponse {
    if (config == null || config.getProperties() == null || config.getProperties().get("port") == null) {
      throw new InvalidConfigException("The Kafka Metrics API is not configured: kafkaMetricsApiClientConfig needs its port");
    }
    Map<String, Object> properties = config.getProperties();
    String url = String.format("%s://%s:%s%s", properties.getOrDefault("protocol", "http"), partitionLeaderHost,
            properties.get("port"), properties.getOrDefault("path", DEFAULT_PATH));
    try (Response response = client.target(url).queryParam("topic", topicName).request(MediaType.APPLICATION_JSON).get()) {
      // The body is read before the status check so that a failure message can quote what the
      // broker answered.
      String body = response.readEntity(String.class);
      if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
        throw new InvalidKafkaMetricsApiResponse(String.format("%s answered %d: %s", url, response.getStatus(), body));
      }
      return TopicLineagesResponse.from(MAPPER.readValue(body, RESPONSE_TYPE));
    } catch (JsonProcessingException | NumberFormatException e) {
      throw new InvalidKafkaMetricsApiResponse(String.format("%s answered an unreadable lineage: %s", url, e.getMessage()));
    }
  }

  @Override
  public void close() {
    client.close();
  }
}

/*
 * Supplies Kafka Connect REST objects for tests by reading JSON fixture files from the test
 * classpath and binding them with one shared Dropwizard-configured Jackson mapper. Each getter
 * parses its file anew on every call, so callers get separate objects they may alter without
 * affecting other tests, and a malformed fixture surfaces as JsonProcessingException.
 */
package com.welridor.smm.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welridor.smm.kafka.services.connect.rest.ConfigInfos;
import com.welridor.smm.kafka.services.connect.rest.ConnectorConfigAndStatus;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPluginDTO;
import com.welridor.smm.kafka.services.connect.rest.TaskConfigResponse;

import io.dropwizard.jackson.Jackson;

import java.util.Map;

import static io.dropwizard.testing.FixtureHelpers.fixture;

public final class KafkaConnectStubData {
  /**
   * Built by Dropwizard's Jackson factory so fixtures bind with its registered modules; public so
   * tests can reuse it for their own parsing.
   */
  public static final ObjectMapper OBJECT_MAPPER = Jackson.newObjectMapper();

  /**
   * Private constructor because the class only holds static helpers.
   */
  private KafkaConnectStubData() {

  }

  public static ConnectorPluginDTO getNonExistentConnectorPlugin() throws JsonProcessingException {
    return OBJECT_MAPPER.readValue(fixture("sample/sampleConnectorPluginNonExistent.json"),
        ConnectorPluginDTO.class);
  }

  public static ConnectorPluginDTO getExistentConnectorPlugin() throws JsonProcessingException {
    return OBJECT_MAPPER.readValue(fixture("sample/sampleConnectorPluginExistent.json"),
        ConnectorPluginDTO.class);
  }
  public static ConnectorPluginDTO getExistentConnectorPluginWithoutSampleConfig() throws JsonProcessingException {
    return OBJECT_MAPPER.readValue(fixture("sample/sampleConnectorPluginExistentWithoutSampleConfig.json"),
        ConnectorPluginDTO.class);
  }

  /**
   * The anonymous TypeReference keeps the generic map value type at runtime, so values bind as
   * ConnectorConfigAndStatus instead of plain maps.
   */
  public static Map<String, ConnectorConfigAndStatus> getConnectors() throws JsonProcessingException {
    return OBJECT_MAPPER.readValue(fixture("sample/sampleConnectorsResponse.json"),
        new TypeReference<Map<String, ConnectorConfigAndStatus>>() {});
  }

  public static TaskConfigResponse getTaskConfig() throws JsonProcessingException {
    return OBJECT_MAPPER.readValue(fixture("sample/sampleTaskConfigResponse.json"),
        TaskConfigResponse.class);
  }

  public static ConfigInfos getValidateConfigSuccessResponse() throws JsonProcessingException {
    return OBJECT_MAPPER.readValue(fixture("sample/sampleValidateConfigSuccessResponse.json"),
            ConfigInfos.class);
  }
}

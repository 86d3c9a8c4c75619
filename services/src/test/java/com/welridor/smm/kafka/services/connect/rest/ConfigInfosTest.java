/*
 * Reads a fixture of a connector config-validation response with Dropwizard's Jackson mapper and
 * compares it to a ConfigInfos built with builders. Two entries carry one error message each, and
 * every other entry has an empty error list. The expected list joins three named entries with the
 * two property maps, so the error count and the size are checked first. Then hasItems requires
 * each expected entry to be present in any order, which is why the unordered maps are acceptable.
 */
package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.FixtureHelpers;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.config.ConfigDef;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ConfigInfosTest {
  /**
   * Dropwizard's preconfigured mapper, shared by all tests because it is only read from.
   */
  private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

  /**
   * Keys must be distinct, because Collectors.toMap throws IllegalStateException on a duplicate
   * key; the 17 entries here have no errors.
   */
  private static final Map<String, ConfigDef.Type> PROPERTIES_WITHOUT_ERROR_1 = Stream.of(
      keyAndType("key.converter", ConfigDef.Type.CLASS),
      keyAndType("value.converter", ConfigDef.Type.CLASS),
      keyAndType("header.converter", ConfigDef.Type.CLASS),
      keyAndType("transforms", ConfigDef.Type.LIST),
      keyAndType("config.action.reload", ConfigDef.Type.STRING),
      keyAndType("errors.retry.timeout", ConfigDef.Type.LONG),
      keyAndType("errors.retry.delay.max.ms", ConfigDef.Type.LONG),
      keyAndType("errors.tolerance", ConfigDef.Type.STRING),
      keyAndType("errors.log.enable", ConfigDef.Type.BOOLEAN),
      keyAndType("errors.log.include.messages", ConfigDef.Type.BOOLEAN),
      keyAndType("topics", ConfigDef.Type.LIST),
      keyAndType("topics.regex", ConfigDef.Type.STRING),
      keyAndType("errors.deadletterqueue.topic.name", ConfigDef.Type.STRING),
      keyAndType("errors.deadletterqueue.topic.replication.factor", ConfigDef.Type.SHORT),
      keyAndType("errors.deadletterqueue.context.headers.enable", ConfigDef.Type.BOOLEAN),
      keyAndType("output.writer", ConfigDef.Type.CLASS),
      keyAndType("output.json.schema.included", ConfigDef.Type.BOOLEAN)
  ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

  /**
   * The 8 entries that follow the second error entry in the expected list, all without errors.
   */
  private static final Map<String, ConfigDef.Type> PROPERTIES_WITHOUT_ERROR_2 = Stream.of(
      keyAndType("output.storage", ConfigDef.Type.CLASS),
      keyAndType("aws.access_key_id", ConfigDef.Type.STRING),
      keyAndType("aws.secret_access_key", ConfigDef.Type.STRING),
      keyAndType("aws.s3.service_endpoint", ConfigDef.Type.STRING),
      keyAndType("aws.s3.signing_region", ConfigDef.Type.STRING),
      keyAndType("aws.s3.bucket", ConfigDef.Type.STRING),
      keyAndType("aws.s3.upload_buffer_size", ConfigDef.Type.INT),
      keyAndType("aws.s3.client.factory", ConfigDef.Type.CLASS)
  ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

  @Test
  public void deserializesFromJSON() throws Exception {
    ConfigInfos actual = MAPPER
        .readValue(FixtureHelpers.fixture("sample/sampleValidateConfigSuccessResponse.json"), ConfigInfos.class);
    // The expected list has 2 + 1 + 17 + 1 + 8 = 29 entries, so the fixture must contain exactly
    // 29 configs.
    ConfigInfo maxTasksError = maxTasksError();
    ConfigInfo outputAvroPassthroughError = outputAvroPassthroughError();
    List<ConfigInfo> configInfoList = new ArrayList<>();
    configInfoList.add(noError("name", ConfigDef.Type.STRING));
    configInfoList.add(noError("connector.class", ConfigDef.Type.STRING));
    configInfoList.add(maxTasksError);
    // Map iteration order is not fixed, so these entries land in arbitrary order; the hasItems
    // check below does not depend on order.
    PROPERTIES_WITHOUT_ERROR_1
        .entrySet()
        .stream()
        .map(e -> noError(e.getKey(), e.getValue()))
        .forEach(configInfoList::add);

    configInfoList.add(outputAvroPassthroughError);
    PROPERTIES_WITHOUT_ERROR_2
        .entrySet()
        .stream()
        .map(e -> noError(e.getKey(), e.getValue()))
        .forEach(configInfoList::add);

    // errorCount is 2 because exactly two entries, tasks.max and output.avro.passthrough.enabled,
    // carry an error.
    ConfigInfos expected = ConfigInfos.builder()
        .errorCount(2L)
        .configs(configInfoList)
        .build();
    Assertions.assertEquals(expected.getErrorCount(), actual.getErrorCount());
    // The size check is needed alongside hasItems, because hasItems alone would still pass if the
    // fixture held extra configs.
    Assertions.assertEquals(expected.getConfigs().size(), actual.getConfigs().size());
    // Each match is decided by ConfigInfo equality, so every field the builders set must equal the
    // deserialized value.
    MatcherAssert.assertThat(actual.getConfigs(), CoreMatchers.hasItems(expected.getConfigs().toArray(new ConfigInfo[0])));
  }

  /**
   * A BOOLEAN key whose value carries a single validation message for the non-boolean input.
   */
  private ConfigInfo outputAvroPassthroughError() {
    String name = "output.avro.passthrough.enabled";
    return ConfigInfo.builder()
        .configValue(ConfigValueInfo.builder()
            .name(name)
            .errors(Collections.singletonList(
                "Invalid value badboolean for configuration output.avro.passthrough.enabled: Expected value to be either true or false"))
            .build())
        .configKey(ConfigKeyInfo.builder()
            .name(name)
            .type(ConfigDef.Type.BOOLEAN.name())
            .build())
        .build();
  }

  /**
   * An INT key whose value carries a single message saying the value is below the minimum of 1.
   */
  private ConfigInfo maxTasksError() {
    String name = "tasks.max";
    return ConfigInfo.builder()
        .configValue(ConfigValueInfo.builder()
            .name(name)
            .errors(Collections.singletonList("Invalid value -1 for configuration tasks.max: Value must be at least 1"))
            .build())
        .configKey(ConfigKeyInfo.builder()
            .name(name)
            .type(ConfigDef.Type.INT.name())
            .build())
        .build();
  }

  /**
   * Uses an empty error list rather than null, so equality holds against entries deserialized with
   * an empty errors array; the type is stored as the enum name, such as "LONG".
   */
  private ConfigInfo noError(String name, ConfigDef.Type type) {
    return ConfigInfo.builder()
        .configValue(ConfigValueInfo.builder()
            .name(name)
            .errors(Collections.emptyList())
            .build())
        .configKey(ConfigKeyInfo.builder()
            .name(name)
            .type(type.name())
            .build())
        .build();
  }

  /**
   * Wraps a key and type pair so Stream.of can feed the pairs into Collectors.toMap.
   */
  private static Map.Entry<String, ConfigDef.Type> keyAndType(String key, ConfigDef.Type type) {
    return new AbstractMap.SimpleEntry<>(key, type);
  }
}

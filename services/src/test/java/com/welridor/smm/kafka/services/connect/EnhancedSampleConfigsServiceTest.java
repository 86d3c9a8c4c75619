/*
 * Tests that EnhancedSampleConfigsService builds an enhanced sample from mocked sources: the
 * Connect service sample, the client validation result and, for NiFi plugins, the flow service's
 * parsed parameters. Each parameterized run gets fresh mocks from beforeEach, and one of two setup
 * methods stubs them and returns a TestDTO with the inputs and expected output. The test then
 * calls createEnhancedSample once and checks three things: the sample name, the set of sensitive
 * property names published under one config key, and the remaining config map.
 */
package com.welridor.smm.kafka.services.connect;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;

import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParameter;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParameterContext;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParsedConfigDef;
import com.welridor.smm.kafka.services.connect.dtos.SamplePluginConfig;
import com.welridor.smm.kafka.services.connect.rest.ConfigInfo;
import com.welridor.smm.kafka.services.connect.rest.ConfigInfos;
import com.welridor.smm.kafka.services.connect.rest.ConfigKeyInfo;
import com.welridor.smm.kafka.services.connect.rest.ConfigValueInfo;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import org.apache.kafka.common.config.ConfigDef;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mockito;

class EnhancedSampleConfigsServiceTest {

  /**
   * Config key whose value is a comma-separated list of sensitive property names; the test removes
   * it before comparing the rest of the config.
   */
  private static final String SENSITIVE_PROPERTIES_KEY = "secret.properties";
  private KafkaConnectService connectService;
  private KafkaConnectClient connectClient;
  private NifiFlowService flowService;
  private EnhancedSampleConfigsService enhanceService;

  @BeforeEach
  void beforeEach() {
    connectService = mock(KafkaConnectService.class);
    connectClient = mock(KafkaConnectClient.class);
    flowService = mock(NifiFlowService.class);
    enhanceService = new EnhancedSampleConfigsService(connectService, connectClient, flowService);
  }

  /**
   * Runs once with NiFi stubbing and once with plain connector stubbing, which both use the same
   * plugin class and template name.
   */
  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  public void testEnhanceConnectorPluginSampleConfig(boolean isNifiPlugin) {

    // given
    TestDTO testData = isNifiPlugin ? setupNifiPluginSample() : setupConnectorPluginSample();

    // when
    SamplePluginConfig enhancedConfig =
        enhanceService.createEnhancedSample(
            testData.pluginClass, testData.templateName, null, testData.originals, null);
    // then
    Assertions.assertEquals(testData.templateName, enhancedConfig.getName());
    // Splitting and collecting into a set makes the check ignore the order of names; a repeated
    // name collapses into one entry.
    Set<String> actualSensitiveProps =
        Arrays.stream(((String) enhancedConfig.getConfig().get(SENSITIVE_PROPERTIES_KEY)).split(","))
            .collect(Collectors.toSet());
    Assertions.assertEquals(testData.expectedSensitiveProperties, actualSensitiveProps);

    Map<String, Object> expectedConfig = testData.getExpectedConfig();
    // The expected maps never hold the sensitive-properties key, so it is removed from the
    // returned config before the map comparison.
    enhancedConfig.getConfig().remove(SENSITIVE_PROPERTIES_KEY);
    Assertions.assertEquals(expectedConfig, enhancedConfig.getConfig());
  }

  @Value
  @Builder
  private static class TestDTO {
    String pluginClass;
    String templateName;
    Map<String, Object> originals;
    Map<String, Object> expectedConfig;
    Set<String> expectedSensitiveProperties;
  }

  private static Map<String, Object> getBaseConfig() {
    Map<String, Object> baseConfig = new HashMap<>();
    baseConfig.put("fromBaseConfig1", "someVal1");
    baseConfig.put("fromBaseConfig2", "someVal1");
    return baseConfig;
  }

  /**
   * Produces names sensProp0 up to sensProp(num-1); for example, 3 gives sensProp0, sensProp1 and
   * sensProp2, and 0 gives an empty set.
   */
  private static Set<String> buildSensitiveProperties(int num) {
    Set<String> sensProps = new HashSet<>();
    for (int i = 0; i < num; i++) {
      sensProps.add("sensProp" + i);
    }
    return sensProps;
  }


  private TestDTO setupConnectorPluginSample() {
    // given
    final String pluginClass = "com.cloudera.SomeConnectorClass";
    final String templateName = "SomeConnectorClass";
    Set<String> sensitiveProperties = buildSensitiveProperties(3);
    Map.Entry<SamplePluginConfig, ConfigInfos> sampleConfigAndConfigDefInfos =
        getSampleConfigAndConfigDefInfos(templateName, sensitiveProperties);
    // The matcher ties the validation stub to this plugin class only, whatever the other two
    // arguments are.
    Mockito.when(
            connectClient.validateConnectorConfig(eq(pluginClass), any(), any()))
        .thenReturn(sampleConfigAndConfigDefInfos.getValue());
    Mockito.when(connectService.getSamplePluginConfig(eq(pluginClass), any()))
        .thenReturn(Optional.of(sampleConfigAndConfigDefInfos.getKey()));

    // Returning false marks this as a plain connector, so no flow-service stubbing is set up here.
    Mockito.when(flowService.isNiFiConnectorClass(eq(pluginClass))).thenReturn(false);

    // originals
    Map<String, Object> baseConfig = getBaseConfig();
    // Sensitive keys are passed in originals with empty values, so putIfAbsent below keeps those
    // empty strings rather than the sample's ".val" values.
    sensitiveProperties.forEach(p -> baseConfig.put(p, ""));

    Map<String, Object> enhancedConfig = new HashMap<>(baseConfig);
    // Models the expected merge: caller-supplied originals win, and the sample adds only missing
    // keys such as "topic".
    sampleConfigAndConfigDefInfos.getKey().getConfig().forEach(enhancedConfig::putIfAbsent);

    return TestDTO.builder()
        .pluginClass(pluginClass)
        .templateName(templateName)
        .originals(baseConfig)
        .expectedConfig(enhancedConfig)
        .expectedSensitiveProperties(sensitiveProperties)
        .build();
  }

  private TestDTO setupNifiPluginSample() {
    // given
    final String pluginClass = "com.cloudera.SomeConnectorClass";
    final String templateName = "SomeConnectorClass";
    // Five sensitive names are used here, against three in the connector case, so each branch
    // checks a different count.
    Set<String> sensitiveProperties = buildSensitiveProperties(5);
    Map.Entry<SamplePluginConfig, ConfigInfos> sampleConfigAndConfigDefInfos =
        getSampleConfigAndConfigDefInfos(templateName, sensitiveProperties);
    Mockito.when(connectClient.validateConnectorConfig(eq(pluginClass), any(), any()))
        .thenReturn(sampleConfigAndConfigDefInfos.getValue());
    Mockito.when(connectService.getSamplePluginConfig(eq(pluginClass), any()))
        .thenReturn(Optional.of(sampleConfigAndConfigDefInfos.getKey()));

    Mockito.when(flowService.isNiFiConnectorClass(eq(pluginClass))).thenReturn(true);

    // Parsed flow data with 21 parameter keys, 15 of them sensitive; see
    // setupSampleNifiPluginConfig.
    NifiFlowParsedConfigDef flowData = setupSampleNifiPluginConfig(sensitiveProperties);
    Mockito.when(
            flowService.getEnhancedSampleConfigs(
                eq(pluginClass), eq(templateName), any(), any()))
        .thenReturn(flowData);

    Map<String, Object> baseConfig = new HashMap<>(getBaseConfig());
    // Unlike the connector case, the originals already hold the sample's values, so the sensitive
    // keys keep their ".val" strings.
    sampleConfigAndConfigDefInfos.getKey().getConfig().forEach(baseConfig::putIfAbsent);

    Map<String, Object> enhancedConfig = new HashMap<>(baseConfig);
    // Flow keys are added only where absent; none clash with the sample keys because they all
    // carry the "parameter." prefix.
    flowData.getConfig().forEach(enhancedConfig::putIfAbsent);
    // The expected sensitive set is the 5 plugin names plus the 15 flow keys, 20 names in all.
    Set<String> allSensitiveProperties = new HashSet<>(sensitiveProperties);
    allSensitiveProperties.addAll(flowData.getSensitiveProperties());

    return TestDTO.builder()
        .pluginClass(pluginClass)
        .templateName(templateName)
        .originals(baseConfig)
        .expectedConfig(enhancedConfig)
        .expectedSensitiveProperties(allSensitiveProperties)
        .build();
  }

  /**
   * Returns a pair: the key is the sample config, and the value is the matching validation result
   * used to stub validateConnectorConfig.
   */
  private static Map.Entry<SamplePluginConfig, ConfigInfos> getSampleConfigAndConfigDefInfos(
      String templateName, Set<String> sensitiveProps) {
    // A LinkedHashMap keeps "topic" first and then the sensitive names in set order, and the
    // ConfigInfo list below follows the same order.
    LinkedHashMap<String, Object> sampleConfig = new LinkedHashMap<>();
    sampleConfig.put("topic", "someTopic");
    sensitiveProps.forEach(p -> sampleConfig.put(p, p + ".val"));

    // Each key gets one ConfigInfo typed PASSWORD if it is sensitive and STRING otherwise, with no
    // errors, which matches errorCount 0.
    List<ConfigInfo> configDefInfos =
        sampleConfig.entrySet().stream()
            .map(
                e ->
                    ConfigInfo.builder()
                        .configKey(
                            ConfigKeyInfo.builder()
                                .name(e.getKey())
                                .type(
                                    sensitiveProps.contains(e.getKey())
                                        ? ConfigDef.Type.PASSWORD.name()
                                        : ConfigDef.Type.STRING.name())
                                .build())
                        .configValue(
                            ConfigValueInfo.builder().name(e.getKey()).errors(Collections.emptyList()).build())
                        .build())
            .collect(Collectors.toList());
    return new AbstractMap.SimpleEntry<>(
        SamplePluginConfig.builder().name(templateName).config(sampleConfig).build(),
        ConfigInfos.builder().configs(configDefInfos).errorCount(0L).build());
  }

  /**
   * Builds five or more sensitive parameters plus two plain ones, shares that one parameter set
   * across three contexts, and flattens them into config keys.
   */
  private static NifiFlowParsedConfigDef setupSampleNifiPluginConfig(Set<String> sensitiveProps) {
    Map<String, String> sampleNifiPluginConfig = new HashMap<>();
    Set<String> sensitiveParams = new HashSet<>();

    Set<NifiFlowParameter> params = new HashSet<>();
    sensitiveProps.forEach(
        p ->
            params.add(
                NifiFlowParameter.builder().name(p).sensitive(true).value(p + ".val").build()));
    params.add(NifiFlowParameter.builder().name("nonSens1").sensitive(false).value("val1").build());
    params.add(NifiFlowParameter.builder().name("nonSens2").sensitive(false).value("val2").build());
    // Three contexts times 7 parameters (with five sensitive names) give 21 config entries, 15 of
    // them marked sensitive.
    for (int i = 0; i < 3; i++) {
      NifiFlowParameterContext paramCtx =
          NifiFlowParameterContext.builder().parameters(params).name("paramCtx" + i).build();
      params.forEach(
          p -> {
            String formattedParamKey = "parameter." + paramCtx.getName() + ":" + p.getName();
            sampleNifiPluginConfig.put(formattedParamKey, p.getValue());
            // Only parameters flagged sensitive go into the sensitive set; nonSens1 and nonSens2
            // add config entries only.
            if (p.isSensitive()) {
              sensitiveParams.add(formattedParamKey);
            }
          });
    }
    return NifiFlowParsedConfigDef.builder()
        .config(sampleNifiPluginConfig)
        .sensitiveProperties(sensitiveParams)
        .build();
  }
}

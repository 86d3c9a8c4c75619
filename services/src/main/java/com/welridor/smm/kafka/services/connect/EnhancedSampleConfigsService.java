/*
 * Builds a sample connector config by layering the caller's values over the plugin's sample and,
 * for NiFi connector classes, over the flow's sample. It then asks Kafka Connect to validate the
 * result to learn which keys hold passwords. Sensitive keys come from two places, the flow's own
 * list and every PASSWORD-typed key in the validation answer. They end up joined in one entry of
 * the returned config.
 */
package com.welridor.smm.kafka.services.connect;

import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParsedConfigDef;
import com.welridor.smm.kafka.services.connect.dtos.SamplePluginConfig;
import com.welridor.smm.kafka.services.connect.rest.ConfigInfo;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds a connector config sample from the given config, the plugin's sample config and, for the Stateless NiFi
 * connectors, the flow's parameters; lists the sensitive keys of the result in "secret.properties".
 */
@Singleton
public class EnhancedSampleConfigsService {

  static final String SENSITIVE_PROPERTIES_KEY = "secret.properties";
  private static final String PASSWORD_TYPE = "PASSWORD";

  private final KafkaConnectService connectService;
  private final KafkaConnectClient connectClient;
  private final NifiFlowService flowService;

  @Inject
  public EnhancedSampleConfigsService(KafkaConnectService connectService,
                                      KafkaConnectClient connectClient,
                                      NifiFlowService flowService) {
    this.connectService = connectService;
    this.connectClient = connectClient;
    this.flowService = flowService;
  }

  public SamplePluginConfig createEnhancedSample(String pluginClass,
                                                 String templateName,
                                                 @Nullable String version,
                                                 Map<String, Object> originals,
                                                 @Nullable Principal principal) {
    // Copies originals so the caller's map is not changed; with putIfAbsent below, caller values
    // always win over plugin and flow defaults.
    Map<String, Object> config = new HashMap<>(originals);
    connectService.getSamplePluginConfig(pluginClass, principal)
            .ifPresent(sample -> sample.getConfig().forEach(config::putIfAbsent));

    Set<String> sensitiveProperties = new HashSet<>();
    if (flowService.isNiFiConnectorClass(pluginClass)) {
      // The flow sees the caller's originals, not the merged map, and its values only fill keys
      // that are still absent.
      NifiFlowParsedConfigDef flowConfig = flowService.getEnhancedSampleConfigs(pluginClass, templateName, version, originals);
      flowConfig.getConfig().forEach(config::putIfAbsent);
      sensitiveProperties.addAll(flowConfig.getSensitiveProperties());
    }

    Map<String, String> configToValidate = ConnectorConfigTransformer.transformValuesToString(config);
    // Set only on the copy sent for validation, overwriting any connector.class there; the
    // returned config keeps whatever value it already had.
    configToValidate.put(NifiFlowService.CONNECTOR_CLASS, pluginClass);
    connectClient.validateConnectorConfig(pluginClass, configToValidate, principal).getConfigs().stream()
            .map(ConfigInfo::getConfigKey)
            .filter(key -> PASSWORD_TYPE.equals(key.getType()))
            .forEach(key -> sensitiveProperties.add(key.getName()));

    // Keys are joined with commas in no fixed order, for example a,b or b,a. With no sensitive
    // keys the value is an empty string, and any existing secret.properties entry is replaced.
    config.put(SENSITIVE_PROPERTIES_KEY, String.join(",", sensitiveProperties));
    return SamplePluginConfig.builder().name(templateName).config(config).build();
  }
}

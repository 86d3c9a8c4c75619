/*
 * Recognizes Kafka Connect configs for the stateless NiFi sink and source connectors by their
 * connector.class, then reshapes them for display and for submission. For display,
 * transformConfigToPresent parses a stored flow.snapshot string into a JSON object, or drops the
 * snapshot when the config names a predefined flow. For submission, computeNiFiConfig stringifies
 * the config and puts flow text back under flow.snapshot, looking predefined flows up by name and
 * version in the NifiFlowProvider. The sample-config methods merge connector defaults, flow
 * metadata configs and flow parameters, keyed as parameter.<context>:<name>. The class keeps no
 * state of its own, and the provider's flows are fetched again on each lookup.
 */
package com.welridor.smm.kafka.services.connect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welridor.smm.kafka.common.errors.NifiFlowConfigValidationException;
import com.welridor.smm.kafka.common.errors.NifiFlowNotFoundException;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlow;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowDefinition;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParameter;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParameterContext;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParsedConfigDef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class NifiFlowService {

    public static final String FLOW_SNAPSHOT_KEY = "flow.snapshot";
    public static final String META_SMM_PREDEFINED_FLOW_NAME = "meta.smm.predefined.flow.name";
    public static final String META_SMM_PREDEFINED_FLOW_VERSION = "meta.smm.predefined.flow.version";

    public static final String TOPICS_CONFIG = "topics";
    public static final String TOPICS_REGEX_CONFIG = "topics.regex";
    public static final String TOPICS_CONFIG_DEFAULT = "";

    public static final String TOPIC_NAME = "topics";
    public static final String TOPIC_NAME_ATTRIBUTE = "topic.name.attribute";
    public static final String TOPIC_NAME_DEFAULT = "";

    public static final String NIFI_SINK_CONNECTOR_SHORT_CLASS = "StatelessNiFiSinkConnector";
    public static final String NIFI_SOURCE_CONNECTOR_SHORT_CLASS = "StatelessNiFiSourceConnector";

    public static final String CONNECTOR_CLASS = "connector.class";
    public static final String OUTPUT_PORT = "output.port";
    public static final String INPUT_PORT = "input.port";

    /**
     * Type token used to turn a non-string snapshot into a HashMap before it is written back out
     * as JSON text.
     */
    static final TypeReference<HashMap<String, Object>> FLOW_SNAPSHOT_TYPE = new TypeReference<HashMap<String, Object>>() {};

    private static final String CONTEXT_NAME_DELIMITER = ":";

    private static final String NIFI_CONNECTOR_PACKAGE = "org.apache.nifi.kafka.connect";
    public static final String NIFI_SINK_CONNECTOR_CLASS =
            NIFI_CONNECTOR_PACKAGE + "." + NIFI_SINK_CONNECTOR_SHORT_CLASS;
    public static final String NIFI_SOURCE_CONNECTOR_CLASS =
            NIFI_CONNECTOR_PACKAGE + "." + NIFI_SOURCE_CONNECTOR_SHORT_CLASS;

    /**
     * Joined with the two delimiters in buildSingleConfigKey to form keys such as
     * parameter.db:password.
     */
    private static final String CONFIG_PARAM_PREFIX = "parameter";

    private static final String CONFIG_PARAM_DELIMITER = ".";

    /**
     * Source of every flow; sinkFlows, sourceFlows and name/version lookups each call allFlows
     * afresh, so they see whatever it returns at that moment.
     */
    private final NifiFlowProvider nifiFlowProvider;

    /**
     * Connector defaults that both sample methods merge in so that they win over flow and sample
     * values sharing a key.
     */
    private final NiFiConnectorDefaultConfig nifiConnectorDefaultConfig;

    private final ObjectMapper mapper;

    @Inject
    public NifiFlowService(NifiFlowProvider nifiFlowProvider,
                           NiFiConnectorDefaultConfig nifiConnectorDefaultConfig,
                           ObjectMapper mapper) {
        this.nifiFlowProvider = nifiFlowProvider;
        this.nifiConnectorDefaultConfig = nifiConnectorDefaultConfig;
        this.mapper = mapper;
    }

    public boolean isNiFiConnectorConfiguration(Map<String, Object> config) {
        // A missing connector.class becomes the text "null", which matches neither class, so the
        // check returns false instead of throwing.
        String connectorClass = String.valueOf(config.get(CONNECTOR_CLASS));
        return isNiFiConnectorClass(connectorClass);
    }

    public boolean isNiFiConnectorClass(String connectorClass) {
        return NIFI_SINK_CONNECTOR_CLASS.equals(connectorClass)
                || NIFI_SOURCE_CONNECTOR_CLASS.equals(connectorClass);
    }

    public boolean isPredefinedNifiFlowConfiguration(Map<String, Object> config) {
        // Only the name key is required here; the version key is read later but not checked.
        return isNiFiConnectorConfiguration(config)
                && config.containsKey(META_SMM_PREDEFINED_FLOW_NAME);
    }

    public Map<String, Object> transformConfigToPresent(Map<String, Object> config) {
        // Non-NiFi configs come back as the very same map instance, unchanged.
        if (!isNiFiConnectorConfiguration(config)) {
            return config;
        } else if (isPredefinedNifiFlowConfiguration(config)) {
            return transformPredefinedNiFiConfig(config);
        } else {
            return transformNonPredefinedNiFiConfigIfNecessary(config);
        }
    }

    // The flow.snapshot value is stored as a JSON string; here it is parsed into a JSON object.
    // Best effort: if parsing fails, the original config is returned as it is.
    private Map<String, Object> transformNonPredefinedNiFiConfigIfNecessary(Map<String, Object> config) {
        String flow = (String) config.get(FLOW_SNAPSHOT_KEY);
        if (flow == null) {
            return config;
        } else {
            final Object flowJSON;
            try {
                // Reading into Object keeps whatever JSON shape the text has, e.g. the text
                // {"a":1} becomes a map holding a=1.
                flowJSON = mapper.readValue(flow, Object.class);
            } catch (JsonProcessingException e) {
                // Flow is not in correct json format. Best effort, skip...
                return config;
            }
            // Works on a copy so the caller's map keeps its string form.
            Map<String, Object> transformedConfig = new HashMap<>(config);
            transformedConfig.put(FLOW_SNAPSHOT_KEY, flowJSON);
            return transformedConfig;
        }
    }

    // predefined config doesn't store actual flow, we just refer to a Nifi Flow managed via
    // this instance with extra properties so we can forget the payload and instead return name
    // and version.
    private Map<String, Object> transformPredefinedNiFiConfig(Map<String, Object> config) {
        // Copy keeps the caller's map intact; the name and version keys remain and still identify
        // the flow.
        Map<String, Object> transformedConfig = new HashMap<>(config);
        transformedConfig.remove(FLOW_SNAPSHOT_KEY);
        return transformedConfig;
    }

    public Set<NifiFlow> sinkFlows() {
        // SINK_AND_SOURCE flows show up in both sinkFlows and sourceFlows.
        return nifiFlowProvider.allFlows().stream()
                .filter(flow -> flow.getMeta().getType() == NifiFlowType.SINK
                        || flow.getMeta().getType() == NifiFlowType.SINK_AND_SOURCE)
                .collect(Collectors.toSet());
    }

    public Set<NifiFlow> sourceFlows() {
        return nifiFlowProvider.allFlows().stream()
                .filter(flow -> flow.getMeta().getType() == NifiFlowType.SOURCE
                        || flow.getMeta().getType() == NifiFlowType.SINK_AND_SOURCE)
                .collect(Collectors.toSet());
    }

    public Optional<NifiFlow> findFlowByNameAndVersion(String name, String version) {
        // If several flows share a name and version, findAny may return any one of them.
        return nifiFlowProvider.allFlows().stream()
                .filter(t -> t.getMeta().getName().equals(name))
                .filter(t -> t.getMeta().getVersion().equals(version))
                .findAny();
    }

    public Map<String, String> computeNiFiConfig(Map<String, Object> config){
        // Every config that is not predefined, including one whose connector.class is not a NiFi
        // class, takes the non-predefined path and must then carry flow.snapshot.
        if(config == null || config.isEmpty()){
            throw new NifiFlowConfigValidationException("The provided config is empty");
        }
        else if (isPredefinedNifiFlowConfiguration(config)) {
            return computePredefinedNiFiFlowConfig(config);
        } else {
            return computeNonPredefinedNiFiFlowConfig(config);
        }
    }

    private NifiFlowParsedConfigDef buildFlowSnapshotParameterConfigs(Map<String, Object> config) {
        // A string snapshot is unparsed JSON text and yields no parameters, as does a missing key;
        // only an object-shaped snapshot is converted and scanned.
        if (!config.containsKey(FLOW_SNAPSHOT_KEY) || config.get(FLOW_SNAPSHOT_KEY) instanceof String) {
            return NifiFlowParsedConfigDef.empty();
        }
        NifiFlowDefinition parsedFlow = convertFlowSnapshot(config);
        Map<String, String> parsedConfig = buildParsedFlowParameterConfigs(parsedFlow);
        // Sensitive keys use the same key format as parsedConfig, so they name entries in that
        // map.
        Set<String> sensitiveProperties = getParsedSensitiveParameters(parsedFlow).keySet();
        return NifiFlowParsedConfigDef.builder()
                .config(parsedConfig)
                .sensitiveProperties(sensitiveProperties)
                .build();
    }

    private Map<String, String> buildParsedFlowParameterConfigs(NifiFlowDefinition parsedFlow) {
        if (parsedFlow == null || parsedFlow.getParameterContexts() == null) {
            return new HashMap<>();
        }

        // Flattens all contexts into one map; Collectors.toMap throws IllegalStateException if two
        // contexts yield the same key, i.e. share both context name and parameter name.
        return parsedFlow.getParameterContexts().values().stream()
                .map(this::parseParameterContext)
                .map(Map::entrySet)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public NifiFlowDefinition convertFlowSnapshot(Map<String, Object> config) {
        try {
            // A snapshot that Jackson cannot map onto NifiFlowDefinition raises
            // IllegalArgumentException, rethrown as a validation error; a missing snapshot fails
            // earlier in getFlowSnapshotAsObject.
            return mapper.convertValue(getFlowSnapshotAsObject(config), NifiFlowDefinition.class);
        } catch (IllegalArgumentException e) {
            throw new NifiFlowConfigValidationException(
                    String.format("The provided %s is not a valid NiFi flow definition.", FLOW_SNAPSHOT_KEY)
            );
        }
    }

    private Map<String, String> computePredefinedNiFiFlowConfig(Map<String, Object> config) {
        // The name is present because the caller checked it; the version key is expected to be
        // present as well.
        String name = config.get(META_SMM_PREDEFINED_FLOW_NAME).toString();
        String version = config.get(META_SMM_PREDEFINED_FLOW_VERSION).toString();
        // Lookup runs before validation, so an unknown name/version throws
        // NifiFlowNotFoundException even if the config would also fail validation.
        NifiFlow nifiFlow = findFlowByNameAndVersion(name, version)
                .orElseThrow(() -> new NifiFlowNotFoundException(name, version));
        validateConfiguration(config, nifiFlow);
        Map<String, String> expandedConfig = ConnectorConfigTransformer.transformValuesToString(config);

        // Safe to set unconditionally: validateConfiguration has already rejected configs that
        // carried a snapshot.
        expandedConfig.put(FLOW_SNAPSHOT_KEY, nifiFlow.getRawFlow());
        return expandedConfig;
    }

    private Map<String, String> computeNonPredefinedNiFiFlowConfig(Map<String, Object> config){
        Map<String, String> computedConfig = ConnectorConfigTransformer.transformValuesToString(config);
        String flowSnapshot = getFlowSnapshotAsString(config);
        // Overwrites whatever form the string conversion gave flow.snapshot, so the result holds
        // the JSON text built below or the original string.
        computedConfig.put(FLOW_SNAPSHOT_KEY, flowSnapshot);
        return computedConfig;
    }

    private String getFlowSnapshotAsString(Map<String, Object> config){
        final Object flowSnapshot = getFlowSnapshotAsObject(config);
        // A string snapshot is passed through as is, without checking that it parses as JSON.
        if (flowSnapshot instanceof String){
            return (String) flowSnapshot;
        } else {
            final Map<String, Object> flowAsMap;
            try {
                // Converting to a map first means only object-shaped values get through; something
                // like a JSON array cannot map into a HashMap and ends in the validation error
                // below.
                flowAsMap = mapper.convertValue(flowSnapshot, FLOW_SNAPSHOT_TYPE);
                return mapper.writeValueAsString(flowAsMap);
            } catch (JsonProcessingException | IllegalArgumentException e) {
                throw new NifiFlowConfigValidationException(
                        String.format("The provided %s is not a valid JSON object.", FLOW_SNAPSHOT_KEY)
                );
            }
        }
    }

    private Object getFlowSnapshotAsObject(Map<String, Object> config) {
        Object flowSnapshot = config.get(FLOW_SNAPSHOT_KEY);
        // A key present with a null value is treated the same as an absent key.
        if (flowSnapshot == null) {
            throw new NifiFlowConfigValidationException(String.format("The %s is missing from a NiFi connector configuration", FLOW_SNAPSHOT_KEY));
        }
        return flowSnapshot;
    }

    public Map<String, Object> getSampleConfigs(String connectorClass, String flowName, String version) {
        if (!isNiFiConnectorClass(connectorClass)) {
            // Non-NiFi classes get an empty immutable map, not an error.
            return Collections.emptyMap();
        }
        Map<String, Object> config = new HashMap<>();
        // Null or one of the connector short class names means no predefined flow; any other name
        // must exist with the given version, or NifiFlowNotFoundException is thrown.
        if (isPredefinedFlowName(flowName)) {
            Map<String, String> flowSampleConfigs = getSamplePredefinedNifiFlowConfig(connectorClass, flowName, version).getConfig();
            config.putAll(flowSampleConfigs);
        } else {
            config.putAll(buildSampleNifiConnectorConfig(connectorClass));
        }

        // Applied last, so defaults overwrite flow or sample values with the same key.
        config.putAll(nifiConnectorDefaultConfig.getConfig());
        return config;
    }

    public NifiFlowParsedConfigDef getEnhancedSampleConfigs(String connectorClass,
                                                            String flowName,
                                                            String version,
                                                            Map<String, Object> originals) {
        if (!isNiFiConnectorClass(connectorClass)) {
            // Unlike getSampleConfigs, a non-NiFi class yields null here.
            return null;
        }

        // Starts from the defaults and fills in with putIfAbsent, so defaults win on shared keys,
        // as in getSampleConfigs.
        final Map<String, Object> baseSampleConfig = new HashMap<>(nifiConnectorDefaultConfig.getConfig());
        final NifiFlowParsedConfigDef parsedConfig;
        if (isPredefinedFlowName(flowName)) {
            parsedConfig = getSamplePredefinedNifiFlowConfig(connectorClass, flowName, version);
        } else {
            // For a custom flow the parameters come from the snapshot inside originals, which must
            // be non-null since containsKey is called on it.
            parsedConfig = buildFlowSnapshotParameterConfigs(originals);
            // Generic connector entries go in before parsed parameters, so they win if a key
            // collides.
            buildSampleNifiConnectorConfig(connectorClass).forEach(baseSampleConfig::putIfAbsent);
        }
        parsedConfig.getConfig().forEach(baseSampleConfig::putIfAbsent);

        // Keeps the sensitive property set from parsedConfig and swaps in the merged, stringified
        // map as its config.
        return parsedConfig.toBuilder().config(ConnectorConfigTransformer.transformValuesToString(baseSampleConfig)).build();
    }

    private Map<String, Object> buildSampleNifiConnectorConfig(String connectorClass) {
        Map<String, Object> conf = new HashMap<>();
        // Placeholders for the user to fill: an empty snapshot object, empty topics and an empty
        // port name.
        conf.put(FLOW_SNAPSHOT_KEY, Collections.emptyMap());
        conf.put(CONNECTOR_CLASS, connectorClass);
        conf.put(TOPICS_CONFIG, TOPICS_CONFIG_DEFAULT);
        conf.put(getPortType(connectorClass), "");
        return conf;
    }

    private String getPortType(String connectorClass) {
        // Any class other than the source class, unknown ones included, maps to input.port.
        return NIFI_SOURCE_CONNECTOR_CLASS.equals(connectorClass) ? OUTPUT_PORT : INPUT_PORT;
    }

    private NifiFlowParsedConfigDef getSamplePredefinedNifiFlowConfig(String connectorClass, String flowName, String version) {
        NifiFlow nifiFlow = getNifiFlow(flowName, version);
        final Map<String, String> config;
        // Both callers check isNiFiConnectorClass first, so connectorClass is non-null and the
        // default branch is not reached through them.
        switch (connectorClass) {
            case NIFI_SOURCE_CONNECTOR_CLASS:
                config = getSamplePredefinedConfigForSpecificConfig(nifiFlow, nifiFlow.getMeta().getSourceConfigs(), connectorClass);
                // A source flow may set its topic via topics or topic.name.attribute; e.g.
                // sourceConfigs holding only topic.name.attribute get no topics entry added.
                if (!config.containsKey(TOPICS_CONFIG) && !config.containsKey(TOPIC_NAME_ATTRIBUTE)) {
                    config.put(TOPICS_CONFIG, TOPICS_CONFIG_DEFAULT);
                }
                break;
            case NIFI_SINK_CONNECTOR_CLASS:
                config = getSamplePredefinedConfigForSpecificConfig(nifiFlow, nifiFlow.getMeta().getSinkConfigs(), connectorClass);
                // Sink flows may choose topics via topics or topics.regex; the empty default is
                // added only when both are absent.
                if (!config.containsKey(TOPICS_CONFIG) && !config.containsKey(TOPICS_REGEX_CONFIG)) {
                    config.put(TOPICS_CONFIG, TOPICS_CONFIG_DEFAULT);
                }
                break;
            default:
                throw new IllegalArgumentException(String.format("Nifi Connector with name %s was not found.", connectorClass));
        }
        // Sensitive keys come from the parsed flow stored with the predefined definition.
        Set<String> sensitiveProperties = getParsedSensitiveParameters(nifiFlow.getParsedFlow()).keySet();
        return NifiFlowParsedConfigDef.builder().config(config).sensitiveProperties(sensitiveProperties).build();
    }

    private boolean isPredefinedFlowName(String flowName) {
        // For example, passing StatelessNiFiSinkConnector as the flow name selects the generic
        // sample path.
        return Objects.nonNull(flowName)
                && !flowName.equals(NIFI_SINK_CONNECTOR_SHORT_CLASS)
                && !flowName.equals(NIFI_SOURCE_CONNECTOR_SHORT_CLASS);
    }

    private NifiFlow getNifiFlow(String flowName, String version) {
        return findFlowByNameAndVersion(flowName, version)
                .orElseThrow(() -> new NifiFlowNotFoundException(flowName, version));
    }

    private void validateConfiguration(Map<String, Object> config, NifiFlow flow) {
        // When reached from computeNiFiConfig the config is non-null and holds a NiFi
        // connector.class; the else branch enforces that for any other input.
        if (config != null && config.containsKey(CONNECTOR_CLASS)) {
            String connectorClass = config.get(CONNECTOR_CLASS).toString();
            // Predefined configs must not carry flow.snapshot, since the stored flow text is put
            // in after validation.
            if(config.containsKey(FLOW_SNAPSHOT_KEY)) {
                throw new NifiFlowConfigValidationException(
                        String.format(
                                "The %s field should not be present in the configs for predefined flows.",
                                FLOW_SNAPSHOT_KEY
                        )
                );
            }
            switch (connectorClass) {
                case NIFI_SINK_CONNECTOR_CLASS:
                    // A sink connector accepts SINK and SINK_AND_SOURCE flows; only SOURCE is
                    // rejected.
                    if (flow.getMeta().getType() == NifiFlowType.SOURCE) {
                        throw new NifiFlowConfigValidationException(String.format(
                                "%s is a source flow, but the connector %s found in configs is a sink connector",
                                flow.getMeta().getName(),
                                connectorClass));
                    }
                    break;
                case NIFI_SOURCE_CONNECTOR_CLASS:
                    // A source connector accepts SOURCE and SINK_AND_SOURCE flows; only SINK is
                    // rejected.
                    if (flow.getMeta().getType() == NifiFlowType.SINK) {
                        throw new NifiFlowConfigValidationException(String.format(
                                "%s is a sink flow, but the connector %s found in configs is a source connector",
                                flow.getMeta().getName(),
                                connectorClass));
                    }
                    break;
                // Not reached from computePredefinedNiFiFlowConfig, whose config already matched
                // one of the two classes.
                default:
                    throw new NifiFlowConfigValidationException(
                            String.format(
                                    "The provided connector class %s is not a recognized Nifi connector",
                                    connectorClass
                            )
                    );
            }
        } else {
            throw new NifiFlowConfigValidationException(
                    String.format(
                            "The %s field must be present in configs",
                            CONNECTOR_CLASS
                    )
            );
        }
    }

    private Map<String, String> getSamplePredefinedConfigForSpecificConfig(NifiFlow nifiFlow,
                                                                    Map<String, String> specificConfig,
                                                                    String connectorClass) {
        // First create a config containing parameters, as they can be injected into config
        Map<String, String> defaultConfigs = buildParsedFlowParameterConfigs(nifiFlow.getParsedFlow());
        // Precedence from low to high: flow parameter values, the flow's common configs, then the
        // connector-specific configs.
        Map<String, String> conf = buildConfig(specificConfig, nifiFlow.getMeta().getCommonConfigs(), defaultConfigs);
        // Set after the merge so name, version and connector.class override any same-named flow
        // config entries.
        conf.put(META_SMM_PREDEFINED_FLOW_NAME, nifiFlow.getMeta().getName());
        conf.put(META_SMM_PREDEFINED_FLOW_VERSION, nifiFlow.getMeta().getVersion());
        conf.put(CONNECTOR_CLASS, connectorClass);
        return conf;
    }

    private Map<String, Object> getParsedSensitiveParameters(NifiFlowDefinition nifiFlow) {
        if (nifiFlow == null || nifiFlow.getParameterContexts() == null) {
            return Collections.emptyMap();
        }

        return nifiFlow.getParameterContexts().values().stream()
                .filter(Objects::nonNull)
                .map(paramCtx -> NifiFlowParameterContext.builder()
                        .name(paramCtx.getName())
                        .parameters(paramCtx.getParameters().stream()
                                .filter(NifiFlowParameter::isSensitive)
                                .collect(Collectors.toSet()))
                        .build())
                .map(this::parseParameterContext)
                .flatMap(parsedCtx -> parsedCtx.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }


    public Map<String, String> parseParameterContext(NifiFlowParameterContext actualContext) {
        // A null context or a null parameter list yields an empty mutable map.
        if (actualContext == null) {
            return new HashMap<>();
        }
        if (actualContext.getParameters() == null) {
            return new HashMap<>();
        }

        return actualContext.getParameters().stream()
                .collect(Collectors.toMap(config -> buildSingleConfigKey(actualContext.getName(), config.getName()), (config) -> Objects.toString(config.getValue(), "")));
    }

    private String buildSingleConfigKey(String contextName, String configName) {
        return CONFIG_PARAM_PREFIX + CONFIG_PARAM_DELIMITER + contextName + CONTEXT_NAME_DELIMITER
                + configName;
    }

    private Map<String, String> buildConfig(Map<String, String> specificConfigs, Map<String, String> commonConfigs, Map<String, String> defaultConfigs) {
        // Copies the defaults so the caller's map is untouched; later putAll calls override, e.g.
        // default parameter.db:host=a and common parameter.db:host=b leave b.
        HashMap<String, String> conf = new HashMap<>(defaultConfigs);
        if (commonConfigs != null) {
            conf.putAll(commonConfigs);
        }
        if (specificConfigs != null) {
            conf.putAll(specificConfigs);
        }
        return conf;
    }
}

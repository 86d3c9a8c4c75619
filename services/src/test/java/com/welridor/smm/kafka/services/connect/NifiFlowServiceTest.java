/*
 * Tests for NifiFlowService, which lists the NiFi flow templates from a NifiFlowProvider, builds
 * sample connector configs, finds flows by name and version, checks and completes user connector
 * configs, and turns stored configs back into the form shown to users. Every test reads flows
 * through a Mockito mock of the provider whose allFlows() is stubbed per test, so results depend
 * only on the sets built here. The flows are assembled from NifiFlowMeta and NifiFlowDefinition
 * builders, and most config tests run through getSampleConfigs, computeNiFiConfig or
 * transformConfigToPresent. The expected maps spell out which keys the service adds, keeps or
 * drops for each case.
 */
package com.welridor.smm.kafka.services.connect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.scala.DefaultScalaModule;
import com.welridor.smm.kafka.common.errors.NifiFlowConfigValidationException;
import com.welridor.smm.kafka.common.errors.NifiFlowNotFoundException;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlow;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowDefinition;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowMeta;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParameter;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowParameterContext;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.util.Maps;
import io.dropwizard.util.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.NullAndEmptySource;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Named.named;
import static org.junit.jupiter.params.provider.Arguments.arguments;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class NifiFlowServiceTest {

    public static final String TEST_VERSION = "version";
    private static final String SINK_TEMPLATE_NAME = "testSinkTemplateName";
    private static final String OTHER_SINK_TEMPLATE_NAME = "otherTestSinkTemplateName";
    private static final String SOURCE_TEMPLATE_NAME = "testSourceTemplateName";
    /**
     * Used only to convert the flow.snapshot value of a sample config into
     * NifiFlowService.FLOW_SNAPSHOT_TYPE so the tests can check that it is an empty map.
     */
    static final ObjectMapper MAPPER;
    /**
     * The three shared flows are built once in the static block. They all use version "v1" and
     * differ only by name and type, so the listing and lookup tests can tell them apart by name or
     * type alone.
     */
    static NifiFlow sinkFlow;
    static NifiFlow sourceFlow;
    static NifiFlow bothFlow;

    /**
     * The mock and the service are rebuilt before each test. An unstubbed Mockito mock returns an
     * empty set from allFlows(), so any test that skips stubbing sees no flows.
     */
    NifiFlowProvider flowProvider;
    NifiFlowService nifiFlowService;

    static {
        MAPPER = Jackson.newObjectMapper();
        // Registers the Jackson Scala module on the shared mapper before any test uses it.
        MAPPER.registerModule(new DefaultScalaModule());
        // The three null meta arguments and the two null flow arguments leave configs and flow
        // contents unset. Only the name, version and type matter to the tests that use these
        // flows.
        sinkFlow = new NifiFlow(new NifiFlowMeta("sinkFlow", "v1", null, NifiFlowType.SINK, null, null, null), null, null);
        sourceFlow = new NifiFlow(new NifiFlowMeta("sourceFlow", "v1", null, NifiFlowType.SOURCE, null, null, null), null, null);
        bothFlow = new NifiFlow(new NifiFlowMeta("bothFlow", "v1", null, NifiFlowType.SINK_AND_SOURCE, null, null, null), null, null);
    }

    @BeforeEach
    void setUp() {
        flowProvider = mock(NifiFlowProvider.class);
        // Uses an empty NiFiConnectorDefaultConfig, so no default values from the config file
        // reach the sample configs. getSampleConfig builds its own service when it needs such
        // defaults.
        nifiFlowService = new NifiFlowService(flowProvider, new NiFiConnectorDefaultConfig(Collections.emptyMap()), Jackson.newObjectMapper());
    }

    /**
     * Each row holds the full provider set, then the expected sink set, then the expected source
     * set. A SINK_AND_SOURCE flow must appear in both results. In the last row, {sinkFlow,
     * sourceFlow, bothFlow} splits into sinks {sinkFlow, bothFlow} and sources {sourceFlow,
     * bothFlow}. The empty row checks that no flows give empty results, not null.
     */
    private static Stream<Arguments> provideNifiFlowCases() {
        return Stream.of(
                arguments(
                        Sets.of(),
                        Sets.<NifiFlow>of(),
                        Sets.<NifiFlow>of()
                ),
                arguments(
                        Sets.of(sinkFlow),
                        Sets.of(sinkFlow),
                        Sets.<NifiFlow>of()
                ),
                arguments(
                        Sets.of(sourceFlow),
                        Sets.<NifiFlow>of(),
                        Sets.of(sourceFlow)
                ),
                arguments(
                        Sets.of(bothFlow),
                        Sets.of(bothFlow),
                        Sets.of(bothFlow)
                ),
                arguments(
                        Sets.of(sinkFlow, sourceFlow, bothFlow),
                        Sets.of(sinkFlow, bothFlow),
                        Sets.of(sourceFlow, bothFlow)
                ));
    }

    /**
     * Shares its rows with sourceTemplates and ignores the source column. The result must equal
     * the expected set exactly, not just contain it.
     */
    @ParameterizedTest
    @MethodSource("provideNifiFlowCases")
    void sinkTemplates(Set<NifiFlow> allFlows,
                       Set<NifiFlow> sinkFlows,
                       Set<NifiFlow> sourceFlows) {
        when(flowProvider.allFlows()).thenReturn(allFlows);
        MatcherAssert.assertThat(nifiFlowService.sinkFlows(), is(sinkFlows));
    }

    /**
     * Mirror of sinkTemplates that checks only the source column.
     */
    @ParameterizedTest
    @MethodSource("provideNifiFlowCases")
    void sourceTemplates(Set<NifiFlow> allFlows,
                         Set<NifiFlow> sinkFlows,
                         Set<NifiFlow> sourceFlows) {
        when(flowProvider.allFlows()).thenReturn(allFlows);
        MatcherAssert.assertThat(nifiFlowService.sourceFlows(), is(sourceFlows));
    }


    /**
     * Each row says which config layers carry a value for one key: the connector default config
     * passed to the service, the flow's sink config, its common config, and a parameter default
     * from the flow definition. It also gives the value the sample config must hold. The rows set
     * the order the test expects: the connector default config beats everything, the sink config
     * beats the common config, and the common config beats the definition default.
     */
    private static Stream<Arguments> getSampleConfigCases() {
        return Stream.of(
                arguments(
                        /*isNiFiDefaultConfigPresent=*/false,
                        /*isSinkConfigPresent=*/false,
                        /*isCommonConfigPresent=*/true,
                        /*isDefaultConfigPresent=*/false,
                        /*expectedValue=*/"setInCommonConfig",
                        /*test title=*/"Common Config should be present if nothing overrides it."
                ),
                arguments(
                        /*isNiFiDefaultConfigPresent=*/false,
                        /*isSinkConfigPresent=*/false,
                        /*isCommonConfigPresent=*/true,
                        /*isDefaultConfigPresent=*/true,
                        /*expectedValue=*/"setInCommonConfig",
                        /*test title=*/"Common Config should override Default Config."
                ),
                arguments(
                        /*isNiFiDefaultConfigPresent=*/false,
                        /*isSinkConfigPresent=*/true,
                        /*isCommonConfigPresent=*/true,
                        /*isDefaultConfigPresent=*/false,
                        /*expectedValue=*/"setInSinkConfig",
                        /*test title=*/"Specific Config should override Common Config"
                ),
                arguments(
                        /*isNiFiDefaultConfigPresent=*/true,
                        /*isSinkConfigPresent=*/true,
                        /*isCommonConfigPresent=*/true,
                        /*isDefaultConfigPresent=*/true,
                        /*expectedValue=*/"setInNiFiDefaultConfig",
                        /*test title=*/"Default config from config file should override all other"
                )
        );
    }

    /**
     * The connector default config goes into the NifiFlowService constructor, so this test builds
     * its own service from the stubbed provider instead of using the one from setUp.
     */
    @ParameterizedTest(name = "[{index}] {4}")
    @MethodSource("getSampleConfigCases")
    void getSampleConfig(boolean isNiFiDefaultConfigPresent,
                         boolean isSinkConfigPresent,
                         boolean isCommonConfigPresent,
                         boolean isDefaultConfigPresent,
                         String expectedValue,
                         String testTitle) {
        // Every row switches on at least the common config, so the key always gets some value from
        // the flow meta before the other layers are applied.
        NifiFlow stubFlow = buildParameterizedStubNifiFlow(isSinkConfigPresent, isCommonConfigPresent, isDefaultConfigPresent);
        when(flowProvider.allFlows()).thenReturn(Sets.of(stubFlow));
        // The default-config key is written out in full, the same as in the meta configs, so that
        // it targets the same sample-config key.
        Map<String, String> niFiDefaultConfig = isNiFiDefaultConfigPresent ?
                Collections.singletonMap("parameter.testParameterName.default.config.key", "setInNiFiDefaultConfig")
                : Collections.emptyMap();
        NifiFlowService nifiFlowService = new NifiFlowService(flowProvider, new NiFiConnectorDefaultConfig(niFiDefaultConfig), Jackson.newObjectMapper());
        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector", SINK_TEMPLATE_NAME, TEST_VERSION);
        // Beyond the chosen value, a predefined flow's sample config must name the flow and
        // version it came from and echo the connector class it was asked for.
        MatcherAssert.assertThat(conn, hasEntry("parameter.testParameterName.default.config.key", expectedValue));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.name", SINK_TEMPLATE_NAME));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.version", TEST_VERSION));
        MatcherAssert.assertThat(conn, hasEntry("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector"));
    }

    /**
     * The flow name matches no provider flow, and the mock returns no flows anyway. The test
     * expects a generic non-predefined sample, not a not-found error. The port key follows the
     * connector class: the source row still passes the sink-like name but must get output.port.
     * containsInAnyOrder pins the exact key set, so a non-predefined sample carries no meta.smm
     * keys.
     */
    @ParameterizedTest
    @CsvSource({
            "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector,input.port",
            "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector,output.port"
    })
    public void getSampleConfig_nonPredefinedFlow_sampleConfigKeysAppended(String connectorClass,
                                                                           String expectedPortKey) {
        Map<String, Object> sampleConfigs = nifiFlowService.getSampleConfigs(
                connectorClass,
                "StatelessNiFiSinkConnector",
                "version");
        MatcherAssert.assertThat(
                sampleConfigs.keySet(),
                containsInAnyOrder(expectedPortKey, "connector.class", "flow.snapshot", "topics")
        );
    }

    @Test
    public void getSampleSourceConfigNotPredefined() {
        // The non-predefined source sample has empty strings for the user to fill in for the
        // output port and topics.
        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector", "StatelessNiFiSourceConnector", "version");
        MatcherAssert.assertThat(conn, hasEntry("output.port", ""));
        MatcherAssert.assertThat(conn, hasEntry("topics", ""));
        MatcherAssert.assertThat(conn, hasEntry("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector"));

        MatcherAssert.assertThat(conn, Matchers.hasKey("flow.snapshot"));
        Object flow = conn.get("flow.snapshot");
        // The snapshot placeholder must convert, through the shared mapper, to an empty map of the
        // service's snapshot type rather than a string or null.
        MatcherAssert.assertThat(MAPPER.convertValue(flow, NifiFlowService.FLOW_SNAPSHOT_TYPE), Matchers.anEmptyMap());
    }

    @Test
    public void getSampleSinkConfigNotPredefined() {
        // The sink counterpart of the source test above, with input.port in place of output.port.
        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector", "StatelessNiFiSinkConnector", "version");
        MatcherAssert.assertThat(conn, hasEntry("input.port", ""));
        MatcherAssert.assertThat(conn, hasEntry("topics", ""));
        MatcherAssert.assertThat(conn, hasEntry("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector"));

        MatcherAssert.assertThat(conn, Matchers.hasKey("flow.snapshot"));
        Object flow = conn.get("flow.snapshot");
        MatcherAssert.assertThat(MAPPER.convertValue(flow, NifiFlowService.FLOW_SNAPSHOT_TYPE), Matchers.anEmptyMap());
    }

    /**
     * No stubbing here, so the provider has no flows, and the name "noNifiFlow" is not a
     * non-predefined connector name. The lookup must fail with NifiFlowNotFoundException rather
     * than return a sample.
     */
    @Test
    public void getSampleConfigNoFlow() {
        Assertions.assertThrows(NifiFlowNotFoundException.class, () -> {
            nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector", "noNifiFlow", "version");
        });
    }

    @Test
    public void getSampleConfig_whenSinkFlowWithNoConfig_defaultConfigsReturned() {
        NifiFlow sinkFlowWithNoConfiguration = buildSinkFlowWithNoConfiguration();
        when(flowProvider.allFlows()).thenReturn(Sets.of(sinkFlowWithNoConfiguration));

        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector", SINK_TEMPLATE_NAME, TEST_VERSION);
        Map<String, Object> expectedConfig = Maps.of(
                "meta.smm.predefined.flow.name", "testSinkTemplateName",
                "meta.smm.predefined.flow.version", "version",
                "connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector",
                "topics", ""
        );
        MatcherAssert.assertThat(conn, Matchers.is(expectedConfig));
    }

    @Test
    public void getSampleConfig_whenSourceFlowAndTopicNameAttributeDefined_TopicNameNotAdded() {
        String topicNameAttribute = "topicNameAttribute";
        NifiFlowMeta meta = NifiFlowMeta.builder()
                .name(SOURCE_TEMPLATE_NAME)
                .type(NifiFlowType.SOURCE)
                .version(TEST_VERSION)
                .commonConfigs(Collections.singletonMap("topic.name.attribute", topicNameAttribute))
                .build();
        NifiFlow nifiFlow = NifiFlow.builder().meta(meta).build();
        when(flowProvider.allFlows()).thenReturn(Sets.of(nifiFlow));

        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector", SOURCE_TEMPLATE_NAME, TEST_VERSION);
        MatcherAssert.assertThat(conn, Matchers.not(Matchers.hasKey("topics")));
        MatcherAssert.assertThat(conn, hasEntry("topic.name.attribute", topicNameAttribute));
    }

    @Test
    public void getSampleConfig_whenSinkFlowAndTopicRegexDefined_TopicsNotAdded() {
        String topicRegexConfig = "topic.*";
        NifiFlowMeta meta = NifiFlowMeta.builder()
                .name(SINK_TEMPLATE_NAME)
                .type(NifiFlowType.SINK)
                .version(TEST_VERSION)
                .commonConfigs(Collections.singletonMap("topics.regex", topicRegexConfig))
                .build();
        NifiFlow nifiFlow = NifiFlow.builder().meta(meta).build();
        when(flowProvider.allFlows()).thenReturn(Sets.of(nifiFlow));

        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector", SINK_TEMPLATE_NAME, TEST_VERSION);
        MatcherAssert.assertThat(conn, Matchers.not(Matchers.hasKey("topics")));
        MatcherAssert.assertThat(conn, hasEntry("topics.regex", topicRegexConfig));
    }

    @Test
    public void getSampleConfigTwoContextsHaveSameConfig() {
        NifiFlow stubFlow = buildSinkFlowWithTwoMatchingDefaultConfig();
        when(flowProvider.allFlows()).thenReturn(Sets.of(stubFlow));
        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector", SINK_TEMPLATE_NAME, TEST_VERSION);
        MatcherAssert.assertThat(conn, hasEntry("parameter.testParameterName:default.config.key", "setInDefinitionConfig"));
        MatcherAssert.assertThat(conn, hasEntry("parameter.otherTestParameterName:default.config.key", "setInDefinitionConfig"));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.name", SINK_TEMPLATE_NAME));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.version", TEST_VERSION));
        MatcherAssert.assertThat(conn, hasEntry("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector"));
    }

    @Test
    public void getSampleConfigSourceFlowWithSourceConfigOverridesCommonConfig() {
        NifiFlow sourceFlowWithSourceAndCommonConfig = buildSourceFlowWithSourceAndCommonConfig();
        when(flowProvider.allFlows()).thenReturn(Sets.of(sourceFlowWithSourceAndCommonConfig));
        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector", SOURCE_TEMPLATE_NAME, TEST_VERSION);
        MatcherAssert.assertThat(conn, hasEntry("config.value", "setInSourceConfig"));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.name", SOURCE_TEMPLATE_NAME));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.version", TEST_VERSION));
        MatcherAssert.assertThat(conn, hasEntry("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector"));
    }

    @Test
    public void getSampleConfigProperSpecificConfigIsChosenForSinkFlowAndPrefixNotAdded() {
        NifiFlow sinkFlowWithSinkAndSourceConfig = buildSinkFlowWithSinkAndSourceConfig();
        when(flowProvider.allFlows()).thenReturn(Sets.of(sinkFlowWithSinkAndSourceConfig));
        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector", SINK_TEMPLATE_NAME, TEST_VERSION);
        Assertions.assertFalse(conn.containsKey("someSourceConfig"));
        MatcherAssert.assertThat(conn, hasEntry("someSinkConfig", "someSinkValue"));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.name", SINK_TEMPLATE_NAME));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.version", TEST_VERSION));
        MatcherAssert.assertThat(conn, hasEntry("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector"));
    }

    @Test
    public void getSampleConfigProperSpecificConfigIsChosenForSourceFlowAndPrefixNotAdded() {
        NifiFlow sourceFlowWithSinkAndSourceConfig = buildSourceFlowWithSinkAndSourceConfig();
        when(flowProvider.allFlows()).thenReturn(Sets.of(sourceFlowWithSinkAndSourceConfig));
        Map<String, Object> conn = nifiFlowService.getSampleConfigs("org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector", SOURCE_TEMPLATE_NAME, TEST_VERSION);
        Assertions.assertFalse(conn.containsKey("someSinkConfig"));
        MatcherAssert.assertThat(conn, hasEntry("someSourceConfig", "someSourceValue"));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.name", SOURCE_TEMPLATE_NAME));
        MatcherAssert.assertThat(conn, hasEntry("meta.smm.predefined.flow.version", TEST_VERSION));
        MatcherAssert.assertThat(conn, hasEntry("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector"));
        MatcherAssert.assertThat(conn, hasEntry("topics", ""));
    }

    /**
     * The single parameter context is mapped to null, so the definition has a context entry but no
     * parameters to turn into sample keys.
     */
    private NifiFlow buildSinkFlowWithNoConfiguration() {
        return NifiFlow.builder()
                .meta(NifiFlowMeta.builder()
                        .name(SINK_TEMPLATE_NAME)
                        .type(NifiFlowType.SINK)
                        .version(TEST_VERSION)
                        .build())
                .parsedFlow(NifiFlowDefinition.builder()
                        .parameterContexts(Collections.singletonMap(SINK_TEMPLATE_NAME, null))
                        .build())
                .build();
    }

    /**
     * Both maps use the same key, config.value, so the test can see which layer wins.
     */
    private NifiFlow buildSourceFlowWithSourceAndCommonConfig() {
        return NifiFlow.builder()
                .meta(NifiFlowMeta.builder()
                        .name(SOURCE_TEMPLATE_NAME)
                        .type(NifiFlowType.SOURCE)
                        .version(TEST_VERSION)
                        .commonConfigs(Collections.singletonMap("config.value", "setInCommonConfig"))
                        .sourceConfigs(Collections.singletonMap("config.value", "setInSourceConfig"))
                        .build())
                .parsedFlow(NifiFlowDefinition.builder()
                        .parameterContexts(Collections.singletonMap(SOURCE_TEMPLATE_NAME, null))
                        .build())
                .build();
    }

    /**
     * Both type-specific maps are filled in on a SINK flow, so the test can check that only the
     * map matching the flow type is used.
     */
    private NifiFlow buildSinkFlowWithSinkAndSourceConfig() {
        return NifiFlow.builder()
                .meta(NifiFlowMeta.builder()
                        .name(SINK_TEMPLATE_NAME)
                        .type(NifiFlowType.SINK)
                        .version(TEST_VERSION)
                        .sinkConfigs(Collections.singletonMap("someSinkConfig", "someSinkValue"))
                        .sourceConfigs(Collections.singletonMap("someSourceConfig", "someSourceValue"))
                        .build())
                .parsedFlow(NifiFlowDefinition.builder()
                        .parameterContexts(Collections.singletonMap(SINK_TEMPLATE_NAME, null))
                        .build())
                .build();
    }

    /**
     * The same pair of maps as the sink builder, here on a SOURCE flow.
     */
    private NifiFlow buildSourceFlowWithSinkAndSourceConfig() {
        return NifiFlow.builder()
                .meta(NifiFlowMeta.builder()
                        .name(SOURCE_TEMPLATE_NAME)
                        .type(NifiFlowType.SOURCE)
                        .version(TEST_VERSION)
                        .sinkConfigs(Collections.singletonMap("someSinkConfig", "someSinkValue"))
                        .sourceConfigs(Collections.singletonMap("someSourceConfig", "someSourceValue"))
                        .build())
                .parsedFlow(NifiFlowDefinition.builder()
                        .parameterContexts(Collections.singletonMap(SOURCE_TEMPLATE_NAME, null))
                        .build())
                .build();
    }

    /**
     * Combines the switchable meta layers and the switchable definition layer used by
     * getSampleConfig.
     */
    private NifiFlow buildParameterizedStubNifiFlow(boolean isSinkConfigPresent, boolean isCommonConfigPresent, boolean isDefaultConfigPresent) {
        return NifiFlow.builder()
                .meta(buildNifiFlowMeta(isSinkConfigPresent, isCommonConfigPresent))
                .parsedFlow(buildNifiFlowDefinition(isDefaultConfigPresent))
                .build();
    }

    /**
     * Both meta layers are switched off, so every value in the resulting sample can only come from
     * the two parameter contexts.
     */
    private NifiFlow buildSinkFlowWithTwoMatchingDefaultConfig() {
        return NifiFlow.builder()
                .meta(buildNifiFlowMeta(false, false))
                .parsedFlow(buildNifiFlowDefinitionWithTwoParametersAndSameConfig())
                .build();
    }

    /**
     * When isDefaultConfigPresent is false, the one context entry is null rather than missing,
     * which is the same shape as buildSinkFlowWithNoConfiguration.
     */
    private NifiFlowDefinition buildNifiFlowDefinition(boolean isDefaultConfigPresent) {
        return NifiFlowDefinition.builder()
                .parameterContexts(Collections.singletonMap(SINK_TEMPLATE_NAME, isDefaultConfigPresent ? buildNifiFlowParameter() : null))
                .build();
    }

    /**
     * A HashMap is used because this definition needs two entries, which a singletonMap cannot
     * hold.
     */
    private NifiFlowDefinition buildNifiFlowDefinitionWithTwoParametersAndSameConfig() {
        Map<String, NifiFlowParameterContext> ctx = new HashMap<>();
        ctx.put(SINK_TEMPLATE_NAME, buildNifiFlowParameter());
        ctx.put(OTHER_SINK_TEMPLATE_NAME, buildOtherNifiFlowParameter());
        return NifiFlowDefinition.builder()
                .parameterContexts(ctx)
                .build();
    }

    /**
     * The common and sink maps share one key and differ only in value. A layer that is switched
     * off is passed as null, not as an empty map, so the service has to accept null meta configs.
     */
    private NifiFlowMeta buildNifiFlowMeta(boolean isSinkConfigPresent, boolean isCommonConfigPresent) {
        return NifiFlowMeta.builder()
                .name(SINK_TEMPLATE_NAME)
                .type(NifiFlowType.SINK)
                .version(TEST_VERSION)
                .commonConfigs(isCommonConfigPresent ?
                        Collections.singletonMap("parameter.testParameterName.default.config.key", "setInCommonConfig")
                        : null)
                .sinkConfigs(isSinkConfigPresent ?
                        Collections.singletonMap("parameter.testParameterName.default.config.key", "setInSinkConfig")
                        : null)
                .build();
    }

    /**
     * This context and the one built by buildOtherNifiFlowParameter differ only in name. They hold
     * the same parameter, so the two sample entries can differ only through the context name.
     */
    private NifiFlowParameterContext buildNifiFlowParameter() {
        return NifiFlowParameterContext.builder()
                .name("testParameterName")
                .parameters(Sets.of(buildDefaultConfigKeyNifiFlowParameter()))
                .build();
    }

    /**
     * Gives the second context of buildNifiFlowDefinitionWithTwoParametersAndSameConfig its own
     * name, "otherTestParameterName".
     */
    private NifiFlowParameterContext buildOtherNifiFlowParameter() {
        return NifiFlowParameterContext.builder()
                .name("otherTestParameterName")
                .parameters(Sets.of(buildDefaultConfigKeyNifiFlowParameter()))
                .build();
    }

    /**
     * Its value, "setInDefinitionConfig", is what the sample config must hold when no meta layer
     * sets the key.
     */
    private NifiFlowParameter buildDefaultConfigKeyNifiFlowParameter() {
        return NifiFlowParameter.builder().name("default.config.key").value("setInDefinitionConfig").build();
    }

    /**
     * With nullValues = "null", the literal null becomes a Java null, and '' becomes an empty
     * string. Each row pairs a name and a version that must not both match the one stored flow,
     * and each must give an empty Optional rather than an exception, including the null and empty
     * inputs.
     */
    @ParameterizedTest
    @CsvSource(
            value = {
                    "non-existing,existing-version",
                    "'',existing-version",
                    "null,existing-version",
                    "existing,nonexisting-version",
                    "existing,''",
                    "existing,null"
            }, nullValues = "null"
    )
    void findFlowByNameAndVersion_whenNonExistentTemplateNameAndVersion_returnEmpty(String name, String version) {
        NifiFlow flow = NifiFlow.builder().meta(NifiFlowMeta.builder().name("exisiting-name").version("existing-version").build()).build();
        when(flowProvider.allFlows()).thenReturn(Sets.of(flow));
        Optional<NifiFlow> actualFlow = nifiFlowService.findFlowByNameAndVersion(name, version);
        Assertions.assertFalse(actualFlow.isPresent());
    }

    /**
     * Each row gives a name, a version and the flow instance expected back. All three shared flows
     * use version "v1", so the name alone decides which one matches.
     */
    private static Stream<Arguments> provideTemplateNamesForTemplateByName() {
        return Stream.of(
                arguments("sinkFlow", "v1", sinkFlow),
                arguments("sourceFlow", "v1", sourceFlow),
                arguments("bothFlow", "v1", bothFlow)
        );
    }

    /**
     * The provider holds all three flows, so the lookup has to pick the one flow that matches, and
     * is() checks it against the expected flow.
     */
    @ParameterizedTest
    @MethodSource("provideTemplateNamesForTemplateByName")
    void findFlowByNameAndVersion_whenExisting_thenReturnIt(String templateName, String version, NifiFlow nifiFlow) {
        when(flowProvider.allFlows()).thenReturn(Sets.of(sinkFlow, sourceFlow, bothFlow));
        Optional<NifiFlow> actualFlow = nifiFlowService.findFlowByNameAndVersion(templateName, version);
        Assertions.assertTrue(actualFlow.isPresent());
        MatcherAssert.assertThat(actualFlow.get(), is(nifiFlow));
    }

    /**
     * Each row describes a config that computeNiFiConfig must reject for a predefined flow of the
     * given type. The rows cover: no connector.class at all; a flow.snapshot supplied together
     * with a predefined flow; a connector class that is not a NiFi connector; and a connector
     * class whose direction does not match the flow type, in both directions.
     */
    private static Stream<Arguments> provideNifiFlowConfigValidationArguments() {
        return Stream.of(
                arguments(
                        /*config=*/Collections.singletonMap("unusedKey", "unusedValue"),
                        /*type=*/NifiFlowType.SINK,
                        /*description=*/"Config without connector class key"
                ),
                arguments(
                        /*config=*/Maps.of(
                                "connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector",
                                "flow.snapshot", "{unused}"
                        ),
                        /*type=*/NifiFlowType.SINK,
                        /*description=*/String.format("%s present", "flow.snapshot")
                ),
                arguments(
                        /*config=*/Collections.singletonMap("connector.class", "non-nifi connector"),
                        /*type=*/NifiFlowType.SINK,
                        /*description=*/"Non nifi connector"
                ),
                arguments(
                        /*config=*/Collections.singletonMap("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector"),
                        /*type=*/NifiFlowType.SOURCE,
                        /*description=*/"Sink connector and source flow"
                ),
                arguments(
                        /*config=*/Collections.singletonMap("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector"),
                        /*type=*/NifiFlowType.SINK,
                        /*description=*/"Source connector and sink flow"
                )
        );
    }

    /**
     * The stored flow always has a matching name and version, so each rejection comes from the
     * config contents, not from a failed lookup.
     */
    @ParameterizedTest(name = "{2}")
    @MethodSource("provideNifiFlowConfigValidationArguments")
    void computeNiFiConfig_IllegalArgumentException(Map<String, String> config, NifiFlowType type, String description) {
        String flowName = "flowName";
        String flowVersion = "flowVersion";
        NifiFlow nifiFlow = NifiFlow.builder()
                .meta(NifiFlowMeta.builder()
                        .name(flowName)
                        .version(flowVersion)
                        .type(type)
                        .build()
                ).build();
        when(flowProvider.allFlows()).thenReturn(Collections.singleton(nifiFlow));

        // Copied into a HashMap because some row configs are singletonMaps, which cannot take the
        // two meta keys added next.
        Map<String, Object> configsWithFlowMeta = new HashMap<>(config);
        configsWithFlowMeta.put("meta.smm.predefined.flow.name", flowName);
        configsWithFlowMeta.put("meta.smm.predefined.flow.version", flowVersion);
        Assertions.assertThrows(NifiFlowConfigValidationException.class, () ->
                nifiFlowService.computeNiFiConfig(configsWithFlowMeta)
        );
    }

    @ParameterizedTest
    @NullAndEmptySource
    void computeNiFiConfig_whenEmptyConfig_IllegalArgumentException(Map<String, Object> config) {
        Assertions.assertThrows(NifiFlowConfigValidationException.class, () ->
                nifiFlowService.computeNiFiConfig(config)
        );
    }

    @Test
    void computeNiFiConfig_predefinedFlow_rawFlowAppended() {
        String userKey = "userKey";
        String userValue = "userValue";
        String rawFlow = "{rawFlow}";
        String flowName = "flowName";
        String flowVersion = "flowVersion";
        NifiFlow simpleFlowWithConfigs = new NifiFlow(
                NifiFlowMeta.builder()
                        .name(flowName)
                        .version(flowVersion)
                        .type(NifiFlowType.SINK).build(),
                rawFlow,
                null
        );
        when(flowProvider.allFlows()).thenReturn(Collections.singleton(simpleFlowWithConfigs));

        Map<String, Object> userConfig = Maps.of(
                userKey, userValue,
                "meta.smm.predefined.flow.name", flowName,
                "meta.smm.predefined.flow.version", flowVersion,
                "connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector"
        );
        Map<String, String> actualConfig = nifiFlowService.computeNiFiConfig(userConfig);
        Map<String, String> expectedConfig = Maps.of(
                userKey, userValue,
                "meta.smm.predefined.flow.name", flowName,
                "meta.smm.predefined.flow.version", flowVersion,
                "connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector",
                "flow.snapshot", rawFlow
        );
        MatcherAssert.assertThat(actualConfig, is(expectedConfig));
    }

    @Test
    void computeNiFiConfig_nonPredefinedFlow_flowSnapshotValueIsEncodedToString() {
        Map<String, Object> flow = Collections.singletonMap("flow", Maps.of("name", "nestedFlow", "double", 2.2));
        String encodedFlow = "{\"flow\":{\"double\":2.2,\"name\":\"nestedFlow\"}}";
        Map<String, Object> config = new HashMap<>();
        config.put("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector");
        config.put("flow.snapshot", flow);

        String actualEncodedFlow = nifiFlowService.computeNiFiConfig(config).get("flow.snapshot");
        MatcherAssert.assertThat(actualEncodedFlow, is(encodedFlow));
    }

    @Test
    void computeNiFiConfig_nonPredefinedFlow_flowSnapshotValueIsKeptWhenString() {
        String flow = "/tmp/some/path/to/flow.json";
        Map<String, Object> config = new HashMap<>();
        config.put("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector");
        config.put("flow.snapshot", flow);

        String actualEncodedFlow = nifiFlowService.computeNiFiConfig(config).get("flow.snapshot");
        MatcherAssert.assertThat(actualEncodedFlow, is(flow));
    }

    /**
     * named() gives each case a readable display name. The cases are null and three JSON scalars,
     * and none of them is a map or a string.
     */
    private static Stream<Arguments> provideBadFlowSnapshots() {
        return Stream.of(
                arguments(named("null", null)),
                arguments(named("double", 2.2)),
                arguments(named("boolean", false)),
                arguments(named("int", 1))
        );
    }

    /**
     * A HashMap is used because it accepts the null snapshot value that one of the cases puts in.
     */
    @ParameterizedTest
    @MethodSource("provideBadFlowSnapshots")
    void computeNiFiConfig_whenFlowSnapshotNonJSONNorString_throwException(Object flowSnapshot) {
        Map<String, Object> config = new HashMap<>();
        config.put("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector");
        config.put("flow.snapshot", flowSnapshot);
        Assertions.assertThrows(NifiFlowConfigValidationException.class, () -> {
            nifiFlowService.computeNiFiConfig(config);
        });
    }

    /**
     * Only the two fully qualified NiFi connector class names count. The simple class name, an
     * empty string and null (from nullValues) must all give false.
     */
    @ParameterizedTest
    @CsvSource(
            value = {
                    "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector,true",
                    "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector,true",
                    "StatelessNiFiSinkConnector,false",
                    "'',false",
                    "null,false"
            }, nullValues = "null")
    void isNifiConnectorConfig(String connectorClass, boolean result) {
        // Collections.singletonMap accepts a null value, so the null row reaches the service as a
        // present key holding null rather than as a missing key.
        Map<String, Object> config = Collections.singletonMap("connector.class", connectorClass);
        MatcherAssert.assertThat(nifiFlowService.isNiFiConnectorConfiguration(config), is(result));
    }

    /**
     * Each row gives a stored connector config, the form expected back for display, and a case
     * name. A non-NiFi config is returned unchanged. A non-predefined NiFi config gets its
     * flow.snapshot JSON string decoded into a map, which reverses the encoding done by
     * computeNiFiConfig. A predefined NiFi config loses flow.snapshot while its other keys,
     * including the meta keys, are kept.
     */
    private static Stream<Arguments> providePresentConnectorCases() {
        return Stream.of(
                arguments(
                        Maps.of("connector.class", "com.nonNiFi.Connector", "flow.snapshot", "{\"name\":\"encodedJSON\"}"),
                        Maps.of("connector.class", "com.nonNiFi.Connector", "flow.snapshot", "{\"name\":\"encodedJSON\"}"),
                        "Non NiFi connector -> config returned as is"
                ),
                arguments(
                        Maps.of("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector",
                                "flow.snapshot", "{\"name\":\"encodedJSON\"}"),
                        Maps.of("connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector",
                                "flow.snapshot", Collections.singletonMap("name", "encodedJSON")),
                        "Non predefined NiFi connector -> flow.snapshot is decoded"
                ),
                arguments(
                        Maps.of("unusedKey", "unusedValue",
                                "connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector",
                                "flow.snapshot", "flow",
                                "meta.smm.predefined.flow.name", "flow name",
                                "meta.smm.predefined.flow.version", "flow version"
                        ),
                        Maps.of("unusedKey", "unusedValue",
                                "connector.class", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector",
                                "meta.smm.predefined.flow.name", "flow name",
                                "meta.smm.predefined.flow.version", "flow version"
                        ),
                        "Predefined NiFi connector -> flow.snapshot is removed"
                )
        );
    }

    /**
     * The expected map must match exactly, so any key added or left over by the transformation
     * fails the case.
     */
    @ParameterizedTest(name = "[{index}] {2}")
    @MethodSource("providePresentConnectorCases")
    public void transformConfigToPresent(Map<String, Object> connectorConfig, Map<String, Object> transformedConfig, String testCase){
        MatcherAssert.assertThat(nifiFlowService.transformConfigToPresent(connectorConfig), is(transformedConfig));
    }

}

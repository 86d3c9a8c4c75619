/*
 * Unit tests for the Kafka Connect service, run against a Mockito mock of the client. Each test
 * stubs what the client returns, calls one service method, and then checks either the result or
 * which client call was made with which principal. setup runs before every test and builds a fresh
 * mock and service, so stubs and call counts never carry over from one test to the next. The
 * config passed in points its samplePluginConfigsPath setting at a test resources directory. The
 * computeConfig and validateConnectorConfig tests check that values are turned into strings and
 * that nested or null values are rejected.
 */
package com.welridor.smm.kafka.services.connect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.KafkaConnectConfig;
import com.welridor.smm.kafka.common.errors.KafkaConnectConfigValidationException;
import com.welridor.smm.kafka.services.connect.core.Connector;
import com.welridor.smm.kafka.services.connect.core.ConnectorOperation;
import com.welridor.smm.kafka.services.connect.core.TaskOperation;
import com.welridor.smm.kafka.services.connect.dtos.SamplePluginConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.welridor.smm.kafka.KafkaConnectStubData.getExistentConnectorPlugin;
import static com.welridor.smm.kafka.KafkaConnectStubData.getExistentConnectorPluginWithoutSampleConfig;
import static com.welridor.smm.kafka.KafkaConnectStubData.getNonExistentConnectorPlugin;
import static com.welridor.smm.kafka.KafkaConnectStubData.getValidateConfigSuccessResponse;
import static com.welridor.smm.kafka.services.connect.KafkaConnectClientTest.testPrincipal;
import static io.dropwizard.util.Maps.of;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static joptsimple.internal.Strings.join;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class KafkaConnectServiceTest {

    private static final String TEST_CONNECTOR_NAME = "testConnectorName";
    private static final String TEST_CONNECTOR_NAME_WITHOUT_SAMPLE_CONFIG = "testConnectorNameWithoutSampleConfig";
    private KafkaConnectClient client;
    private KafkaConnectService service;

    @BeforeEach
    public void setup() {
        // The path is joined with File.separator so it works on any OS; it is relative, so it
        // resolves against the working directory the tests run in.
        String testConnectorConfigPath =
                join(Arrays.asList("src", "test", "resources", "KafkaConnectServiceTest"), File.separator);
        KafkaConnectConfig conf = new KafkaConnectConfig("http", "localhost", 1234, "",
                singletonMap("samplePluginConfigsPath", testConnectorConfigPath));
        // A new mock for each test keeps verify(times(1)) counting only the calls made by the
        // current test.
        client = mock(KafkaConnectClient.class);
        service = new KafkaConnectService(conf, client);
    }

    @Test
    public void getConnectors_noConnector() {
        // An empty map from the client must give an empty list, not null or an error.
        when(client.getConnectorConfigsAndStatuses(any())).thenReturn(emptyMap());
        List<Connector> actual = service.getConnectors(testPrincipal());
        assertThat(actual, is(empty()));
    }

    @Test
    public void connectorOperation_pause() {
        // Void methods on a mock already do nothing; this stub only states that explicitly, and
        // any() accepts whatever principal the service passes.
        doNothing().when(client).pauseConnector(eq(TEST_CONNECTOR_NAME), any());
        service.connectorOperation(TEST_CONNECTOR_NAME, ConnectorOperation.PAUSE, testPrincipal());
        // Exactly one call is expected; eq(testPrincipal()) matches by equals, so testPrincipal()
        // must return equal values on each call.
        verify(client, times(1)).pauseConnector(eq(TEST_CONNECTOR_NAME), eq(testPrincipal()));
    }

    @Test
    public void connectorOperation_restart() {
        doNothing().when(client).restartConnector(eq(TEST_CONNECTOR_NAME), any());
        service.connectorOperation(TEST_CONNECTOR_NAME, ConnectorOperation.RESTART, testPrincipal());
        verify(client, times(1)).restartConnector(eq(TEST_CONNECTOR_NAME), eq(testPrincipal()));
    }

    @Test
    public void connectorOperation_resume() {
        doNothing().when(client).resumeConnector(eq(TEST_CONNECTOR_NAME), any());
        service.connectorOperation(TEST_CONNECTOR_NAME, ConnectorOperation.RESUME, testPrincipal());
        verify(client, times(1)).resumeConnector(eq(TEST_CONNECTOR_NAME), eq(testPrincipal()));
    }

    @Test
    public void taskOperation_restart() {
        // Task id 1 must reach the client unchanged, together with the same connector name and
        // principal.
        doNothing().when(client).restartTask(eq(TEST_CONNECTOR_NAME), eq(1), any());
        service.taskOperation(TEST_CONNECTOR_NAME, 1, TaskOperation.RESTART, testPrincipal());
        verify(client, times(1)).restartTask(eq(TEST_CONNECTOR_NAME), eq(1), eq(testPrincipal()));
    }

    @Test
    public void getSamplePluginConfig_noPlugin_shouldNotBePresent() throws JsonProcessingException {
        // The plugin list holds only the non-existent plugin, so the lookup for
        // TEST_CONNECTOR_NAME must give an empty Optional rather than throw.
        when(client.getConnectorPlugins(eq(testPrincipal())))
                .thenReturn(singletonList(getNonExistentConnectorPlugin()));

        Optional<SamplePluginConfig> actual = service.getSamplePluginConfig(TEST_CONNECTOR_NAME, testPrincipal());
        Assertions.assertFalse(actual.isPresent());
    }

    @Test
    public void getSamplePluginConfig_exactPlugin() throws IOException {
        when(client.getConnectorPlugins(eq(testPrincipal())))
                .thenReturn(singletonList(getExistentConnectorPlugin()));
        // get() throws NoSuchElementException if the Optional is empty, so an absent result also
        // fails this test.
        SamplePluginConfig actual = service.getSamplePluginConfig(TEST_CONNECTOR_NAME, testPrincipal()).get();
        Assertions.assertEquals(TEST_CONNECTOR_NAME, actual.getName());
    }

    @Test
    public void getSamplePluginConfig_exactPlugin_noSample() throws IOException {
        when(client.getConnectorPlugins(eq(testPrincipal())))
                .thenReturn(singletonList(getExistentConnectorPluginWithoutSampleConfig()));
        // The plugin exists but has no sample, so the result must still be present, carry the
        // plugin's name and hold an empty config.
        SamplePluginConfig actual = service.getSamplePluginConfig(TEST_CONNECTOR_NAME_WITHOUT_SAMPLE_CONFIG, testPrincipal()).get();
        Assertions.assertEquals(TEST_CONNECTOR_NAME_WITHOUT_SAMPLE_CONFIG, actual.getName());
        Assertions.assertTrue(actual.getConfig().isEmpty());
    }

    @Test
    public void validateTemplateConfig_extractsErrorMessages() throws JsonProcessingException {
        // The contents of this map do not affect the stubbed reply, because the stub below matches
        // any string and any map.
        Map<String, String> unusedMap = singletonMap("connector.class", "com.cloudera.dim.kafka.connect.s3.S3SinkConnector");

        when(client.validateConnectorConfig(anyString(), anyMap(), eq(testPrincipal())))
                .thenReturn(getValidateConfigSuccessResponse());

        Map<String, List<String>> validationErrors = service.validateConnectorConfig(unusedMap, testPrincipal());

        // The expected value is exactly these two keys, each with one message, so whatever the
        // service extracts from the stub response must contain nothing else.
        Map<String, List<String>> expectedErrors = ImmutableMap.of(
                "tasks.max", singletonList("Invalid value -1 for configuration tasks.max: Value must be at least 1"),
                "output.avro.passthrough.enabled", singletonList("Invalid value badboolean for configuration output.avro.passthrough.enabled: Expected value to be either true or false")
        );
        assertThat(validationErrors, Matchers.is(expectedErrors));
    }

    @Test
    public void computeConfig_whenNonAcceptableFormat_throwException() {
        // A value that is itself a map is not accepted and must end in
        // KafkaConnectConfigValidationException.
        Map<String, Object> config = of(
                "connector.class", "com.not.niFi.Connector",
                "unusedkey", singletonMap("key", "value")
                );
        Assertions.assertThrows(KafkaConnectConfigValidationException.class, () -> service.computeConfig(config));
    }

    @Test
    public void computeConfig_valuesTransformedToString() {
        // Scalar values are converted to their string forms: Integer 1 becomes "1", Double 2.2
        // becomes "2.2" and Boolean false becomes "false", as the expected map shows.
        Map<String, Object> config = of(
                "connector.class", "com.not.niFi.Connector",
                "int value", 1,
                "double value", 2.2,
                "boolean value", false
        );
        Map<String, String> expectedConfig = of(
                "connector.class", "com.not.niFi.Connector",
                "int value", "1",
                "double value", "2.2",
                "boolean value", "false"
        );
        assertThat(service.computeConfig(config), is(expectedConfig));
    }

    @Test
    public void computeConfig_whenValueIsNull_throwValidationException() {
        Map<String, String> config = of(
                "connector.class", "com.not.niFi.Connector",
                "null value", null
        );
        // The client's validateConnectorConfig is not stubbed in this test, so the exception must
        // come from the service's own check of the null value.
        KafkaConnectConfigValidationException exception = Assertions.assertThrows(
                KafkaConnectConfigValidationException.class,
                () -> service.validateConnectorConfig(config, KafkaConnectClientTest.testPrincipal())
        );
        // The message must name the offending key exactly as it appears in the map.
        Assertions.assertEquals(
                "Please use non null value for key: null value",
                exception.getMessage()
        );
    }
}

/*
 * Wraps a Kafka Connect client to list connectors with their tasks and topics, to pause, resume or
 * restart connectors and restart tasks, to validate and convert connector configs, and to build
 * sample plugin configs. The optional principal on each public call is passed on to the client
 * unchanged. The client and config are set only when a config is injected; otherwise both stay
 * null and isConfigured returns false. Callers should check isConfigured first, because the other
 * methods use the client without a null check.
 */
package com.welridor.smm.kafka.services.connect;

import com.welridor.smm.kafka.common.config.KafkaConnectConfig;
import com.welridor.smm.kafka.common.errors.KafkaConnectConfigValidationException;
import com.welridor.smm.kafka.services.connect.core.Connector;
import com.welridor.smm.kafka.services.connect.core.ConnectorOperation;
import com.welridor.smm.kafka.services.connect.core.ConnectorTopics;
import com.welridor.smm.kafka.services.connect.core.Task;
import com.welridor.smm.kafka.services.connect.core.TaskOperation;
import com.welridor.smm.kafka.services.connect.dtos.SamplePluginConfig;
import com.welridor.smm.kafka.services.connect.plugins.SamplePluginConfigGenerator;
import com.welridor.smm.kafka.services.connect.rest.ConfigInfo;
import com.welridor.smm.kafka.services.connect.rest.ConfigValueInfo;
import com.welridor.smm.kafka.services.connect.rest.ConnectorConfigAndStatus;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPermissions;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPluginDTO;
import com.welridor.smm.kafka.services.connect.rest.ConnectorTopicsResponse;
import com.welridor.smm.kafka.services.connect.rest.TaskConfigResponse;
import com.welridor.smm.kafka.services.connect.rest.TaskStatusResponse;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class KafkaConnectService {
  private static final Logger log = LoggerFactory.getLogger(KafkaConnectService.class);

  /**
   * Both fields are assigned together in the constructor, or both are left null when no config is
   * injected.
   */
  private KafkaConnectConfig kafkaConnectConfig;
  private KafkaConnectClient client;

  @Inject
  public KafkaConnectService(final @Nullable KafkaConnectConfig kafkaConnectConfig, final KafkaConnectClient client) {
    // With no config, the injected client is dropped as well, so isConfigured stays false even if
    // a client was supplied.
    if (kafkaConnectConfig != null) {
      this.kafkaConnectConfig = kafkaConnectConfig;
      this.client = client;
    } else {
      log.info("Kafka Connect service is not configured");
    }
  }

  public List<Connector> getConnectors(@Nullable final Principal doAsPrincipal) {
    // Fetches configs and statuses for all connectors in one call, keyed by connector name.
    Map<String, ConnectorConfigAndStatus> connectors = client.getConnectorConfigsAndStatuses(doAsPrincipal);

    // Each connector is expanded on a parallel stream, and each expansion makes its own topics and
    // task-config requests to the client, so one listing costs one call plus two per connector.
    return connectors.entrySet()
            .parallelStream()
            .map(connector -> gatherConnector(connector.getKey(), connector.getValue(), doAsPrincipal))
            .collect(Collectors.toList());
  }

  private Connector gatherConnector(final String connector,
                                   final ConnectorConfigAndStatus infoAndStatus,
                                   @Nullable final Principal doAsPrincipal) {
    // The topics response is a map keyed by connector name; if it has no entry for this connector,
    // the built Connector gets null topics.
    final ConnectorTopicsResponse topicsDTO = client.getConnectorTopics(connector, doAsPrincipal).get(connector);

    // The config goes into a new HashMap, so the Connector does not hold the response's own map.
    final Map<String, Object> convertedConfig = new HashMap<>(infoAndStatus.getInfo().getConfig());
    final List<Task> tasks = buildAllTasks(connector, infoAndStatus, doAsPrincipal);

    return Connector.builder()
            .name(connector)
            .workerId(infoAndStatus.getStatus().getConnector().getWorkerId())
            .type(infoAndStatus.getInfo().getType())
            .state(infoAndStatus.getStatus().getConnector().getState())
            .trace(infoAndStatus.getStatus().getConnector().getTrace())
            .config(convertedConfig)
            .tasks(tasks)
            .topics(topicsDTO == null ? null : new ConnectorTopics(topicsDTO.getConnector(), topicsDTO.getTopics()))
            .build();
  }

  private List<Task> buildAllTasks(final String connector, final ConnectorConfigAndStatus infoAndStatus, @Nullable final Principal doAsPrincipal) {
    final List<TaskConfigResponse> taskConfigs = client.getTaskConfigs(connector, doAsPrincipal);
    // Indexes statuses by task id; Collectors.toMap throws IllegalStateException if two statuses
    // share an id.
    final Map<Integer, TaskStatusResponse> taskStatuses = infoAndStatus.getStatus().getTasks().stream()
            .collect(Collectors.toMap(t -> t.getId(), Function.identity()));


    // Keeps only tasks that have both a config and a status. For example, configs for tasks 0, 1
    // and 2 with statuses for 0 and 2 yield two tasks.
    return taskConfigs.stream()
            .filter(taskConfig -> taskStatuses.containsKey(taskConfig.getId().getTask()))
            .map(taskConfig -> buildSingleTask(taskConfig, taskStatuses.get(taskConfig.getId().getTask())))
            .collect(Collectors.toList());
  }

  public void connectorOperation(final String connectorName, final ConnectorOperation operation, @Nullable final Principal doAsPrincipal) {
    // Each supported operation maps to exactly one client call; any other value throws
    // UnsupportedOperationException.
    switch (operation) {
      case PAUSE:
        client.pauseConnector(connectorName, doAsPrincipal);
        break;

      case RESTART:
        client.restartConnector(connectorName, doAsPrincipal);
        break;

      case RESUME:
        client.resumeConnector(connectorName, doAsPrincipal);
        break;

      default:
        throw new UnsupportedOperationException(String.format("No support for ConnectorOperation %s", operation));
    }
  }

  public void taskOperation(final String connectorName, final int taskId, final TaskOperation operation, @Nullable final Principal doAsPrincipal) {
    // Restart is the only task operation handled; any other value falls through to the exception
    // below.
    if (operation == TaskOperation.RESTART) {
      client.restartTask(connectorName, taskId, doAsPrincipal);
      return;
    }

    throw new UnsupportedOperationException(String.format("No support for TaskOperation %s", operation));
  }

  public boolean isConfigured() {
    // Returns false whenever no config was injected, because the client field is then null.
    return client != null && client.isConfigured();
  }

  public Collection<ConnectorPluginDTO> getConnectorPlugins(@Nullable final Principal doAsPrincipal) {
    return client.getConnectorPlugins(doAsPrincipal);
  }

  /**
   * Returns the client's Response as it is, with no mapping into service types.
   */
  @Deprecated
  public Response proxyValidateConnectorConfig(final String connectorName,
                                               final Map<String, ?> connectorConfig,
                                               @Nullable final Principal doAsPrincipal) {
    return client.proxyValidateConnectorConfig(connectorName, connectorConfig, doAsPrincipal);
  }

  public Map<String, List<String>> validateConnectorConfig(final Map<String, String> config,
                                                           final Principal userPrincipal) {
    // connector.class is required because its value is the plugin class the client validates
    // against.
    if (config == null || !config.containsKey("connector.class")) {
      throw new KafkaConnectConfigValidationException(String.format("The %s field must be present in configs", "connector.class"));
    }

    // Objects::nonNull only drops null entries, not null values, so the next filter finds any key
    // whose value is null and fails on it.
    config.entrySet().stream()
            .filter(Objects::nonNull)
            .filter(entry -> entry.getValue() == null)
            .findAny()
            .ifPresent(entry -> {
              throw new KafkaConnectConfigValidationException(String.format("Please use non null value for key: %s", entry.getKey()));
            });

    String connectorClass = config.get("connector.class");
    // Keeps only config values that have errors and groups their error lists by name, merging
    // lists that share a name. For example, two entries named tasks.max with errors [a] and [b]
    // give tasks.max -> [a, b]. A config with no errors yields an empty map.
    return client.validateConnectorConfig(connectorClass, config, userPrincipal)
            .getConfigs()
            .stream()
            .map(ConfigInfo::getConfigValue)
            .filter(value -> !value.getErrors().isEmpty())
            .collect(Collectors.groupingBy(ConfigValueInfo::getName,
                                           Collectors.mapping(ConfigValueInfo::getErrors,
                                                              Collector.of(ArrayList::new,
                                                                           List::addAll,
                                                                           (x, y) -> {
                                                                             // Combiner for partial results: appends the second
                                                                             // list into the first and returns the first.
                                                                             x.addAll(y);
                                                                             return x;
                                                                           }))));
  }

  public void deleteConnector(final String connectorName, @Nullable final Principal doAsPrincipal) {
    client.deleteConnector(connectorName, doAsPrincipal);
  }

  public void configureConnector(final String connectorName,
                                 final Map<String, ?> connectorConfig,
                                 final @Nullable Principal doAsPrincipal) {
    client.configureConnector(connectorName, connectorConfig, doAsPrincipal);
  }

  public Optional<SamplePluginConfig> getSamplePluginConfig(final String connectorClassName, @Nullable final Principal doAsPrincipal) {
    // The plugin lookup compares only the short name, so org.a.FooSink and org.b.FooSink are
    // treated as the same plugin.
    final String shortClassName = computeShortClassName(connectorClassName);

    // An unknown plugin yields an empty Optional rather than an exception.
    if (!isExistingPlugin(shortClassName, doAsPrincipal)) {
      return Optional.empty();
    }

    try {
      // Any failure from the generator is rethrown as IllegalStateException, keeping the original
      // cause.
      return Optional.of(SamplePluginConfigGenerator.generate(kafkaConnectConfig.getSamplePluginConfigsPath(), shortClassName));
    } catch (Exception e) {
      throw new IllegalStateException("Failed to generate sample plugin configuration", e);
    }
  }

  private String computeShortClassName(final String className) {
    // With no dot, lastIndexOf returns -1 and the whole name is returned; org.x.FooSink gives
    // FooSink.
    final int lastDotIndex = className.lastIndexOf(".");
    return className.substring(lastDotIndex + 1);
  }

  public ConnectorPermissions getConnectorPermissions(@Nullable final Principal doAsPrincipal) {
    return client.getConnectorPermissions(doAsPrincipal);
  }

  /**
   * Validation runs first, so every value that reaches the transformer is a String, Number or
   * Boolean.
   */
  public Map<String, String> computeConfig(Map<String, Object> config) {
    validateConfig(config);
    return ConnectorConfigTransformer.transformValuesToString(config);
  }

  private void validateConfig(final Map<String, Object> config) {
    // A null value also fails here, since null is an instance of none of the three types, and the
    // message then prints null.
    config.entrySet().stream()
            .filter(Objects::nonNull)
            .filter(entry -> !(entry.getValue() instanceof String))
            .filter(entry -> !(entry.getValue() instanceof Number))
            .filter(entry -> !(entry.getValue() instanceof Boolean))
            .findAny()
            .ifPresent(entry -> {
              String errMsg = String.format("PUT document value for %s must be a String, Number or Boolean. Found %s.",
                                            entry.getKey(),
                                            entry.getValue());
              throw new KafkaConnectConfigValidationException(errMsg);
            });
  }

  private boolean isExistingPlugin(final String shortClassName, @Nullable final Principal doAsPrincipal) {
    // A match needs a dot right before the short name, so Sink does not match FileStreamSink but
    // does match org.x.Sink, and a plugin class with no package never matches.
    return client.getConnectorPlugins(doAsPrincipal).stream()
            .map(ConnectorPluginDTO::getConnectorPluginClass)
            .anyMatch(plugin -> plugin.endsWith("." + shortClassName));
  }

  /**
   * Id and config come from the task config; worker id, state and trace come from the status.
   */
  private Task buildSingleTask(final TaskConfigResponse config, final TaskStatusResponse status) {
    return Task.builder()
            .id(config.getId().getTask())
            .workerId(status.getWorkerId())
            .state(status.getState())
            .config(config.getConfig())
            .trace(status.getTrace())
            .build();
  }
}

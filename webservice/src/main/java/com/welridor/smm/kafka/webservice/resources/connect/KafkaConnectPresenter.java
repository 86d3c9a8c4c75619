/*
 * Turns Kafka Connect service objects into response DTOs, holding no state between calls.
 * Connectors are mapped one at a time with an already transformed config, then collected into a
 * response keyed by connector name. Templates are built from the installed plugins plus NiFi sink
 * and source flows. The flows of each kind are offered only when the matching stateless NiFi
 * connector plugin is among those plugins.
 */
package com.welridor.smm.kafka.webservice.resources.connect;

import com.welridor.smm.kafka.services.connect.core.Connector;
import com.welridor.smm.kafka.services.connect.core.Task;
import com.welridor.smm.kafka.services.connect.dtos.ConnectorResponse;
import com.welridor.smm.kafka.services.connect.dtos.ConnectorTemplate;
import com.welridor.smm.kafka.services.connect.dtos.ConnectorsResponse;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlow;
import com.welridor.smm.kafka.services.connect.dtos.TaskResponse;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPluginDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class KafkaConnectPresenter {

  public KafkaConnectPresenter() {
  }

  public ConnectorsResponse presentConnectorResponses(List<ConnectorResponse> connectors) {
    // Collectors.toMap throws IllegalStateException if two responses share a name, and
    // NullPointerException on a null name used as a key.
    Map<String, ConnectorResponse> nameToConnector = connectors.stream().collect(Collectors.toMap(ConnectorResponse::getName, t -> t));
    return new ConnectorsResponse(nameToConnector);
  }

  public ConnectorResponse presentConnector(Connector connector,
                                             Map<String, Object> transformedConfig) {
    // Wrapping the config in a TreeMap sorts its keys, so responses list properties in a stable
    // order.
    return new ConnectorResponse(
        connector.getName(),
        connector.getWorkerId(),
        connector.getType(),
        connector.getState(),
        connector.getTrace(),
        new TreeMap<>(transformedConfig),
        presentTasks(connector.getTasks()),
        connector.getTopics() == null ? Collections.emptyList() : new ArrayList<>(connector.getTopics().getTopics())

    );
  }

  /**
   * Keys the tasks by id. A repeated id makes toMap throw IllegalStateException. A null task list
   * throws NullPointerException.
   */
  private Map<Integer, TaskResponse> presentTasks(List<Task> tasks) {
    return tasks.stream().collect(Collectors.toMap(Task::getId,
                                                   task -> new TaskResponse(task.getWorkerId(),
                                                                            task.getState(),
                                                                            task.getTrace())
    ));
  }

  /**
   * Merges the three template sets into one set. Templates that are equal by ConnectorTemplate's
   * equals appear once.
   */
  public Set<ConnectorTemplate> present(Collection<ConnectorPluginDTO> kafkaConnectPlugins,
                                        Set<NifiFlow> nifiSinkFlows,
                                        Set<NifiFlow> nifiSourceFlows) {
    Set<ConnectorTemplate> connectorTemplates = presentConnectorPlugins(kafkaConnectPlugins);
    Set<ConnectorTemplate> sinkTemplates = presentSinkFlows(kafkaConnectPlugins, nifiSinkFlows);
    Set<ConnectorTemplate> sourceTemplates = presentSourceFlows(kafkaConnectPlugins, nifiSourceFlows);

    return Stream.of(connectorTemplates, sinkTemplates, sourceTemplates)
                 .flatMap(Collection::stream)
                 .collect(Collectors.toSet());
  }

  private Set<ConnectorTemplate> presentConnectorPlugins(Collection<ConnectorPluginDTO> connectorPlugins) {
    return connectorPlugins.stream()
                           .map(ConnectorTemplate::from)
                           .collect(Collectors.toCollection(HashSet::new));
  }

  private Set<ConnectorTemplate> presentSinkFlows(Collection<ConnectorPluginDTO> connectors,
                                                  Set<NifiFlow> nifiSinkFlows) {
    // Matches the plugin class name exactly; a subclass or a differently named sink plugin does
    // not enable the sink flows.
    boolean isNifiSinkConnectorPresent = connectors.stream()
                                                   .map(ConnectorPluginDTO::getConnectorPluginClass)
                                                   .anyMatch(connectorClass -> "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector"
                                                                                                               .equals(connectorClass));

    if (isNifiSinkConnectorPresent) {
      return nifiSinkFlows.stream()
                          .map(ConnectorTemplate::fromSinkFlow)
                          .collect(Collectors.toSet());
    }
    // Without the sink plugin, the given sink flows are ignored entirely.
    return Collections.emptySet();
  }

  private Set<ConnectorTemplate> presentSourceFlows(Collection<ConnectorPluginDTO> connectors,
                                                    Set<NifiFlow> nifiSourceFlows) {
    // Despite the variable name, this looks for the stateless NiFi source connector class.
    boolean isNifiSinkConnectorPresent = connectors.stream()
                                                   .map(ConnectorPluginDTO::getConnectorPluginClass)
                                                   .anyMatch(connectorClass -> "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector"
                                                                                                                 .equals(connectorClass));

    if (isNifiSinkConnectorPresent) {
      return nifiSourceFlows.stream()
                            .map(ConnectorTemplate::fromSourceFlow)
                            .collect(Collectors.toSet());
    }
    // Without the source plugin, the given source flows are ignored.
    return Collections.emptySet();
  }

}

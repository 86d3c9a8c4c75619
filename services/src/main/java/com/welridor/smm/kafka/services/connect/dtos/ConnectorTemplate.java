/*
 * Describes a source a connector can be created from, built either from a Connect plugin or from a
 * NiFi flow's meta data.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import com.welridor.smm.kafka.services.connect.NifiFlowService;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPluginDTO;
import lombok.Value;

/**
 * A template a connector can be created from: a connector plugin, or a NiFi flow for the Stateless NiFi connectors.
 */
@Value
public class ConnectorTemplate {
  String name;
  String connectorPluginClass;
  String type;
  String version;

  public static ConnectorTemplate from(ConnectorPluginDTO plugin) {
    String pluginClass = plugin.getConnectorPluginClass();
    // The name is the class's simple name: org.example.FileSinkConnector gives FileSinkConnector,
    // and a class with no dots is used whole because lastIndexOf returns -1.
    return new ConnectorTemplate(pluginClass.substring(pluginClass.lastIndexOf('.') + 1), pluginClass,
                                 plugin.getType(), plugin.getVersion());
  }

  public static ConnectorTemplate fromSinkFlow(NifiFlow flow) {
    // Flow templates share the fixed NiFi sink or source connector class and a fixed type; only
    // the name and version come from the flow.
    return new ConnectorTemplate(flow.getMeta().getName(), NifiFlowService.NIFI_SINK_CONNECTOR_CLASS, "sink",
                                 flow.getMeta().getVersion());
  }

  public static ConnectorTemplate fromSourceFlow(NifiFlow flow) {
    return new ConnectorTemplate(flow.getMeta().getName(), NifiFlowService.NIFI_SOURCE_CONNECTOR_CLASS, "source",
                                 flow.getMeta().getVersion());
  }
}

/*
 * Checks that the ConnectorTemplate factory methods build the expected template from a plugin DTO
 * or from a NiFi flow, with results compared by equality. Each case builds its input, builds the
 * expected template with the four-argument constructor, and asserts that the two are equal.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import com.welridor.smm.kafka.services.connect.NifiFlowType;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPluginDTO;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConnectorTemplateTest {
  @ParameterizedTest
  @CsvSource({"plugin.class.name,name", "weirdClass,weirdClass"})
  void from(String fullClassName, String simpleClassName) {
    // The CSV rows expect the simple name to be the text after the last dot ("plugin.class.name"
    // gives "name"), and a class name with no dot to be used unchanged.
    ConnectorPluginDTO examplePlugin = new ConnectorPluginDTO(fullClassName, "sink", "2");
    ConnectorTemplate expected = new ConnectorTemplate(simpleClassName, fullClassName, "sink", "2");
    MatcherAssert.assertThat(ConnectorTemplate.from(examplePlugin), CoreMatchers.is(expected));
  }

  @Test
  void fromSinkFlow() {
    // Only the name, type and version of the flow should reach the template; a SINK flow is
    // expected to use the stateless NiFi sink connector class and the type "sink".
    NifiFlow sinkFlow = flowFrom("sink-name", NifiFlowType.SINK, "version");
    ConnectorTemplate expected = new ConnectorTemplate("sink-name", "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector", "sink", "version");
    MatcherAssert.assertThat(ConnectorTemplate.fromSinkFlow(sinkFlow), CoreMatchers.is(expected));
  }

  @Test
  void fromSourceFlow() {
    NifiFlow sourceFlow = flowFrom("source-name", NifiFlowType.SOURCE, "v2");
    ConnectorTemplate expected = new ConnectorTemplate("source-name", "org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector", "source", "v2");
    MatcherAssert.assertThat(ConnectorTemplate.fromSourceFlow(sourceFlow), CoreMatchers.is(expected));
  }

  /**
   * Leaves every other metadata field, the second flow argument and the definition content null,
   * so the factories must not need them.
   */
  private static NifiFlow flowFrom(String name, NifiFlowType type, String version) {
    return new NifiFlow(new NifiFlowMeta(name, version, null, type, null, null, null), null, new NifiFlowDefinition(null));
  }
}

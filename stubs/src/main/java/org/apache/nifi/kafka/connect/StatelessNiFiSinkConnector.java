/*
 * Stand-in for the Stateless NiFi sink connector of Apache NiFi's Kafka Connect connectors, which embeds the NiFi
 * engine and cannot be had here. Under its real name the worker of ConnectWorkerLauncher lists it as a plugin, so the
 * program offers its NiFi sink flows as templates and creates connectors from them. Its ConfigDef holds the keys the
 * program sets (NifiFlowService): flow.snapshot and input.port; topics and topics.regex are the worker's own keys of
 * every sink. The flow's parameters (parameter.<context>:<name>) and the program's meta.smm.* keys pass as they come.
 * It runs no flow: its task takes the records and drops them.
 */
package org.apache.nifi.kafka.connect;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;

public class StatelessNiFiSinkConnector extends SinkConnector {

    static final String FLOW_SNAPSHOT = "flow.snapshot";
    static final String PARAMETER_PREFIX = "parameter.";
    static final ConfigDef CONFIG_DEF = new ConfigDef()
            .define(FLOW_SNAPSHOT, Type.STRING, Importance.HIGH, "The NiFi flow to run: a flow snapshot, as JSON")
            .define("input.port", Type.STRING, "", Importance.HIGH, "The input port of the flow that takes the records");

    private Map<String, String> props;

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }

    @Override
    public void start(Map<String, String> props) {
        new AbstractConfig(CONFIG_DEF, props);
        this.props = props;
    }

    @Override
    public Class<? extends Task> taskClass() {
        return StatelessNiFiSinkTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        return Collections.nCopies(maxTasks, props);
    }

    @Override
    public void stop() {
    }

    @Override
    public ConfigDef config() {
        return CONFIG_DEF;
    }
}

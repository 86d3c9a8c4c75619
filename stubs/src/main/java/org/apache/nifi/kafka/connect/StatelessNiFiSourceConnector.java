/*
 * Stand-in for the Stateless NiFi source connector of Apache NiFi's Kafka Connect connectors, which embeds the NiFi
 * engine and cannot be had here. Under its real name the worker of ConnectWorkerLauncher lists it as a plugin, so the
 * program offers its NiFi source flows as templates and creates connectors from them. Its ConfigDef holds the keys the
 * program sets (NifiFlowService): flow.snapshot, output.port, topics and topic.name.attribute. The flow's parameters
 * (parameter.<context>:<name>) and the program's meta.smm.* keys pass as they come.
 * It runs no flow: its task produces no records.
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
import org.apache.kafka.connect.source.SourceConnector;

public class StatelessNiFiSourceConnector extends SourceConnector {

    static final ConfigDef CONFIG_DEF = new ConfigDef()
            .define(StatelessNiFiSinkConnector.FLOW_SNAPSHOT, Type.STRING, Importance.HIGH, "The NiFi flow to run: a flow snapshot, as JSON")
            .define("output.port", Type.STRING, "", Importance.HIGH, "The output port of the flow whose flow files become records")
            .define("topics", Type.STRING, "", Importance.HIGH, "The topic the records are written to")
            .define("topic.name.attribute", Type.STRING, "", Importance.MEDIUM,
                    "The flow file attribute that names the topic of each record, instead of topics");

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
        return StatelessNiFiSourceTask.class;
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

/*
 * Stand-in for the task of Apache NiFi's Stateless NiFi sink connector (see StatelessNiFiSinkConnector): it runs no
 * flow; it takes the records of its topics and drops them.
 */
package org.apache.nifi.kafka.connect;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatelessNiFiSinkTask extends SinkTask {

    private static final Logger LOG = LoggerFactory.getLogger(StatelessNiFiSinkTask.class);

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }

    @Override
    public void start(Map<String, String> props) {
        AbstractConfig config = new AbstractConfig(StatelessNiFiSinkConnector.CONFIG_DEF, props);
        LOG.info("Stateless NiFi sink stand-in: runs no flow (input port '{}', parameters {}), drops the records",
                config.getString("input.port"), config.originalsWithPrefix(StatelessNiFiSinkConnector.PARAMETER_PREFIX).keySet());
    }

    @Override
    public void put(Collection<SinkRecord> records) {
    }

    @Override
    public void stop() {
    }
}

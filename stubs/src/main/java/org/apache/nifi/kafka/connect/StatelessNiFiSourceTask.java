/*
 * Stand-in for the task of Apache NiFi's Stateless NiFi source connector (see StatelessNiFiSourceConnector): it runs no
 * flow and produces no records; each poll waits a second and returns none.
 */
package org.apache.nifi.kafka.connect;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatelessNiFiSourceTask extends SourceTask {

    private static final Logger LOG = LoggerFactory.getLogger(StatelessNiFiSourceTask.class);

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }

    @Override
    public void start(Map<String, String> props) {
        AbstractConfig config = new AbstractConfig(StatelessNiFiSourceConnector.CONFIG_DEF, props);
        LOG.info("Stateless NiFi source stand-in: runs no flow (output port '{}', parameters {}), produces no records",
                config.getString("output.port"), config.originalsWithPrefix(StatelessNiFiSinkConnector.PARAMETER_PREFIX).keySet());
    }

    @Override
    public List<SourceRecord> poll() throws InterruptedException {
        Thread.sleep(1000);
        return null;
    }

    @Override
    public void stop() {
    }
}

/*
 * Builds the configuration for the internal metrics producer. It copies the client's own
 * configuration and overrides the settings that would conflict with a small metrics producer that
 * does not retry.
 */
package com.welridor.smm.kafka.monitoring.interceptors;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Serdes;

final class InterceptorProducerConfigurationHelper {

    public static final String INTERCEPTOR_PRODUCER_CLIENT_ID_CONFIG = "smm.monitoring.interceptor.producer.client.id";
    public static final String DEFAULT_INTERCEPTOR_PRODUCER_CLIENT_ID = "smm-monitoring-interceptor";

    private InterceptorProducerConfigurationHelper() { }

    public static Map<String, Object> getInterceptorProducerConfig(Map<String, ?> configs) {
        Map<String, Object> newConfigs = new HashMap<>(configs);
        // Dropping the interceptor list keeps the metrics producer from loading the monitoring
        // interceptors again, since each of them would build yet another metrics producer.
        newConfigs.remove(ProducerConfig.INTERCEPTOR_CLASSES_CONFIG);
        newConfigs.remove(ProducerConfig.RETRIES_CONFIG);
        newConfigs.remove(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION);
        newConfigs.remove(ProducerConfig.PARTITIONER_CLASS_CONFIG);
        newConfigs.remove(ProducerConfig.TRANSACTIONAL_ID_CONFIG);
        newConfigs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, Serdes.String().serializer().getClass().getName());
        newConfigs.put(ProducerConfig.ACKS_CONFIG, "1");
        newConfigs.put(ProducerConfig.LINGER_MS_CONFIG, 0);
        // Idempotence is switched off because Kafka requires acks=all for it, which would clash
        // with the acks=1 set above.
        newConfigs.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, false);
        // Uses the dedicated interceptor client id property if the client set one, else the
        // default id.
        newConfigs.put(ProducerConfig.CLIENT_ID_CONFIG, newConfigs.getOrDefault(INTERCEPTOR_PRODUCER_CLIENT_ID_CONFIG, DEFAULT_INTERCEPTOR_PRODUCER_CLIENT_ID));

        return newConfigs;
    }
}

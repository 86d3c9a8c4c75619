package com.welridor.smm.kafka.services.metric;

import java.util.Map;

/**
 * Writes metrics computed by the service (consumer group lag and committed offsets) into the metrics store.
 */
public interface MetricsEmitter {

    /**
     * Each descriptor maps to the one value written for it; MetricsService sends lag and committed
     * offsets per group.
     */
    boolean emitMetrics(Map<MetricDescriptor, Long> metrics) throws Exception;
}

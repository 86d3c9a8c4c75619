/*
 * A no-op metrics service that hands out a dummy descriptor supplier, reports every emit as
 * successful and does nothing on close.
 */
package com.welridor.smm.kafka.services.metric;

import java.util.Map;

public class MockMetricsService extends MetricsService {

    public MetricDescriptorSupplier getSupplier() {
        return new DummyMetricDescriptorSupplier();
    }

    public boolean emitMetrics(Map<MetricDescriptor, Long> metrics) {
        return true;
    }

    public void close() {

    }
}

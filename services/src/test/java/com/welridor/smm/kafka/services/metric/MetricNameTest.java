/*
 * Checks that MetricName.from returns the very same instance when called twice with equal name,
 * tag set, value type and flag, so equal metric names are shared rather than built as separate
 * equal objects.
 */
package com.welridor.smm.kafka.services.metric;

import org.junit.Test;
import org.junit.jupiter.api.Assertions;

public class MetricNameTest {

    private static final String MESSAGES_IN_PER_SEC = "MessagesInPerSec";

    @Test
    public void testSameNameReference() {
        MetricName name1 = MetricName.from(MESSAGES_IN_PER_SEC, AbstractMetricDescriptorSupplier.TOPIC_TAG, MetricValueType.LONG, false);
        MetricName name2 = MetricName.from(MESSAGES_IN_PER_SEC, AbstractMetricDescriptorSupplier.TOPIC_TAG, MetricValueType.LONG, false);

        // Not just equals but same reference
        Assertions.assertSame(name1, name2);
    }

}

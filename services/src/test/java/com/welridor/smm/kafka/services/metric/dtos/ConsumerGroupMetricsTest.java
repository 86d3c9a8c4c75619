/*
 * Tests that ConsumerGroupMetrics.from builds one consumer group's lag and committed-offset series
 * from a mocked MetricsService. mockGroupLevelMethods stubs both cumulative queries so each
 * returns 100 generated points. The factory is then invoked, and verifyMock checks that exactly
 * those two queries ran, with the one-hour span and a one-element group list. assertGroupMetrics
 * then checks that both series kept every point. The service mock is a static field shared by all
 * tests, so it is reset before each one.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricValueType;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.cm.CMMetricDescriptorSupplier;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

class ConsumerGroupMetricsTest {

  private static final TimeSpan timeSpan = new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_HOUR);
  private static final String groupId = "sample_group";
  private static final MetricDescriptorSupplier supplier = new CMMetricDescriptorSupplier("KAFKA");
  /**
   * Static and shared, so without the reset in beforeEach, stubbings and recorded calls would
   * carry over from one test to the next.
   */
  private static final MetricsService metricsService = Mockito.mock(MetricsService.class);
  /**
   * Number of points generated per series; assertGroupMetrics expects exactly this many back.
   */
  private static final int entries = 100;

  /**
   * True when the second collection is non-null, has the same size as the first, and every one of
   * its elements is in the first; [sample_group] against [sample_group] matches, an empty
   * collection does not.
   */
  private static boolean equalsIgnoringOrder(Collection<String> groups, Collection<String> groups1) {
    return groups1 != null && groups1.size() == groups.size() && groups.containsAll(groups1);
  }

  @BeforeEach
  void beforeEach() {
    // Clears stubs and call history so that verifyNoMoreInteractions only sees calls made by the
    // current test.
    Mockito.reset(metricsService);
  }

  @Test
  void testFetchOnlyConsumerGroupMetrics() {
    mockGroupLevelMethods();
    ConsumerGroupMetrics groupMetrics = ConsumerGroupMetrics.from(groupId,
        timeSpan,
        metricsService);
    Assertions.assertNotNull(groupMetrics);
    verifyMock(timeSpan, groupId);
    assertGroupMetrics(groupMetrics);
  }

  /**
   * Builds one series keyed by the given descriptor: timestamps start at the current time and step
   * by 60 000 ms, so the 100th point sits at now + 5 940 000 ms and no two timestamps repeat.
   */
  private <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> genValue(MetricDescriptor descriptor) {
    Random random = new Random();
    MetricTsToDataSortedMap<T> metrics = new MetricTsToDataSortedMap<>();
    long now = System.currentTimeMillis();
    for (int i = 0; i < entries; i++) {
      // Random values lie in [0, 1), so for SHORT, INT and LONG descriptors the conversion
      // truncates every value to 0; later only the number of points is asserted.
      metrics.put(now, (T) convertType(random.nextDouble(), descriptor.type()));
      now += 60_000L;
    }
    return Collections.singletonMap(descriptor, metrics);
  }

  /**
   * Narrows the double to the boxed type the descriptor declares; any other type keeps the Double
   * as it is.
   */
  private Object convertType(Double value, MetricValueType type) {
    switch (type) {
      case SHORT:
        return value.shortValue();
      case INT:
        return value.intValue();
      case FLOAT:
        return value.floatValue();
      case LONG:
        return value.longValue();
      default:
        return value;
    }
  }

  /**
   * Each query is stubbed twice, once for a collection equal to the single group regardless of
   * order and once for any collection, and both stubs return the same shape of data.
   */
  private void mockGroupLevelMethods() {
    Collection<String> groupIdCollection = Collections.singleton(groupId);
    Map<String, String> tags = Collections.singletonMap("group", groupId);
    Mockito.when(metricsService.getCumulativeLag(ArgumentMatchers.eq(timeSpan),
        ArgumentMatchers.argThat(group -> equalsIgnoringOrder(group, groupIdCollection))))
        .thenReturn(genValue(supplier.groupLag(tags)));
    Mockito.when(metricsService.getCumulativeLag(ArgumentMatchers.eq(timeSpan),
        ArgumentMatchers.anyCollection()))
        .thenReturn(genValue(supplier.groupLag(tags)));

    Mockito.when(metricsService.getCumulativeCommittedOffsets(ArgumentMatchers.eq(timeSpan),
        ArgumentMatchers.argThat(group -> equalsIgnoringOrder(group, groupIdCollection))))
        .thenReturn(genValue(supplier.groupCommittedOffset(tags)));
    Mockito.when(metricsService.getCumulativeCommittedOffsets(ArgumentMatchers.eq(timeSpan),
        ArgumentMatchers.anyCollection()))
        .thenReturn(genValue(supplier.groupCommittedOffset(tags)));
  }

  /**
   * Expects the factory to pass the group as a one-element list, to each of the two cumulative
   * queries once, and to make no other call on the service.
   */
  private void verifyMock(TimeSpan timeSpan, String groupId) {
    Mockito.verify(metricsService).getCumulativeLag(timeSpan, Collections.singletonList(groupId));
    Mockito.verify(metricsService).getCumulativeCommittedOffsets(timeSpan, Collections.singletonList(groupId));
    Mockito.verifyNoMoreInteractions(metricsService);
  }

  /**
   * Both series must hold every generated point; a smaller size means the factory dropped or
   * merged entries.
   */
  private void assertGroupMetrics(ConsumerGroupMetrics metrics) {
    Assertions.assertEquals(entries, metrics.getLag().size());
    Assertions.assertEquals(entries, metrics.getCommittedOffsets().size());
  }


}

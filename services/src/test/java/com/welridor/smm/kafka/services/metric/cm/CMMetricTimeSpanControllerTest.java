/*
 * Tests CMMetricTimeSpanController's two decisions: whether a metric is due to be polled, given a
 * time span and the last-run timestamp, and which time period a request is served from. Time spans
 * are Mockito mocks. Each ends at a chosen hour and minute on one fixed UTC day and starts that
 * period's length earlier, so readiness can be checked at exact clock positions. Several readiness
 * tests walk through a scenario in order: before the trigger minute, at or past it, then after a
 * run has been recorded. Random minutes are drawn only inside ranges where the expected answer
 * stays the same.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.TimeSpan.TimePeriod;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.ArgumentsProvider;
import org.junit.jupiter.params.provider.ArgumentsSource;
import org.mockito.Mockito;

class CMMetricTimeSpanControllerTest {

  private static String topicName = "testTopic";
  /**
   * The test descriptors come from this supplier, built with the literal cluster name shown.
   * getAllCachedDescriptors also uses it.
   */
  private static CMMetricDescriptorSupplier cmMetricDescriptorSupplier = new CMMetricDescriptorSupplier("KAFKA-TEST");
  /**
   * Sum descriptor for the test topic, keyed by a single-entry "topic" map.
   */
  private static MetricDescriptor topicBytesOutSumDesc =
      cmMetricDescriptorSupplier.topicBytesOutSum(Collections.singletonMap("topic", topicName));
  /**
   * Built from topicBytesOutGauge. The providers pair it with the sum descriptor, so each period
   * is checked for both metric kinds.
   */
  private static MetricDescriptor topicBytesOutCountDesc =
      cmMetricDescriptorSupplier.topicBytesOutGauge(Collections.singletonMap("topic", topicName));
  /**
   * A single controller instance serves every test and every argument provider.
   */
  private static final CMMetricTimeSpanController metricTimeSpanController = new CMMetricTimeSpanController();
  /**
   * Every epoch from getEpoch falls on this day in UTC, so hour and minute alone place each
   * scenario on the clock.
   */
  private static final LocalDate date = LocalDate.of(2019, 11, 14);
  
  /**
   * Among these four short periods, the gauge descriptor is expected ready only for
   * LAST_SIX_HOURS, while the sum descriptor is expected ready for all four.
   */
  static class CustomArgumentsProvider0 implements ArgumentsProvider {
    @Override
    public Stream<? extends Arguments> provideArguments(ExtensionContext extensionContext) {
      return Stream.of(
          Arguments.of(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES, false, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_ONE_HOUR, false, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_SIX_HOURS, true, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_ONE_DAY, false, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES, true, topicBytesOutSumDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_ONE_HOUR, true, topicBytesOutSumDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_SIX_HOURS, true, topicBytesOutSumDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_ONE_DAY, true, topicBytesOutSumDesc)
      );
    }
  }

  @ParameterizedTest
  @ArgumentsSource(CustomArgumentsProvider0.class)
  void testIsPollReady(TimeSpan.TimePeriod period, boolean expected, MetricDescriptor metricDescriptor) {
    // Hour and minute are random, but the expected value does not change with them, so the answer
    // must depend only on period and metric.
    int randomHour = nextInt(24);
    int randomMinute = nextInt(60);
    TimeSpan timeSpan = mockTimeSpan(period, randomHour, randomMinute);
    // Any long is possible here, including 0, -1 or a negative value, and the expectation still
    // holds.
    long randomTs = ThreadLocalRandom.current().nextLong();
    Assertions.assertEquals(expected, metricTimeSpanController.isReadyToPoll(timeSpan, randomTs, metricDescriptor.metricName()));
  }

  /**
   * Four longer periods, each paired with both descriptors, for the start-up and failure cases.
   */
  static class CustomArgumentsProvider1 implements ArgumentsProvider {
    @Override
    public Stream<? extends Arguments> provideArguments(ExtensionContext extensionContext) {
      return Stream.of(
          Arguments.of(TimeSpan.TimePeriod.LAST_SIX_HOURS, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_TWO_DAYS, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_ONE_WEEK, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_THIRTY_DAYS, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_SIX_HOURS, topicBytesOutSumDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_TWO_DAYS, topicBytesOutSumDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_ONE_WEEK, topicBytesOutSumDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_THIRTY_DAYS, topicBytesOutSumDesc)
      );
    }
  }

  @ParameterizedTest
  @ArgumentsSource(CustomArgumentsProvider1.class)
  void testIsPollReadyOnStart(TimeSpan.TimePeriod period, MetricDescriptor metricDescriptor) {
    int triggerHour = 11;
    int triggerMinute = 0;
    // A last-run timestamp of 0 must make the metric ready, even at an hour with no recorded run.
    long lastRunTs = 0;
    TimeSpan timeSpan = mockTimeSpan(period, triggerHour, triggerMinute);
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastRunTs, metricDescriptor.metricName()));
  }

  @ParameterizedTest
  @ArgumentsSource(CustomArgumentsProvider1.class)
  void testIsPollReadyOnLastRunFailure(TimeSpan.TimePeriod period, MetricDescriptor metricDescriptor) {
    int triggerHour = 11;
    int triggerMinute = 1;
    // A last-run timestamp of -1 must also make the metric ready, at 11:01 as well as at a trigger
    // minute.
    long lastRunTs = -1;
    TimeSpan timeSpan = mockTimeSpan(period, triggerHour, triggerMinute);
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastRunTs, metricDescriptor.metricName()));
  }
  
  /**
   * Pairs each period with the controller's trigger-minute constant for it. Tests using this
   * provider call nextInt(triggerMinute), which needs the constant to be at least 1.
   */
  static class CustomArgumentsProvider2 implements ArgumentsProvider {
    @Override
    public Stream<? extends Arguments> provideArguments(ExtensionContext extensionContext) {
      return Stream.of(
          Arguments.of(TimeSpan.TimePeriod.LAST_TWO_DAYS, CMMetricTimeSpanController.TEN_MINUTELY_DATA_POINT_TRIGGER_MINUTE, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_ONE_WEEK, CMMetricTimeSpanController.HOURLY_DATA_POINT_TRIGGER_MINUTE, topicBytesOutCountDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_TWO_DAYS, CMMetricTimeSpanController.TEN_MINUTELY_DATA_POINT_TRIGGER_MINUTE, topicBytesOutSumDesc),
          Arguments.of(TimeSpan.TimePeriod.LAST_ONE_WEEK, CMMetricTimeSpanController.HOURLY_DATA_POINT_TRIGGER_MINUTE, topicBytesOutSumDesc)
      );
    }
  }

  @ParameterizedTest
  @ArgumentsSource(CustomArgumentsProvider2.class)
  void testIsPollReadyOnLastSuccessfulRun(TimeSpan.TimePeriod period, int triggerMinute, MetricDescriptor metricDescriptor) {
    int dataCollectionHour = 10;
    int hour = 11;
    // The last successful run lies somewhere in 10:00–10:59, the hour before the scenario.
    long lastSuccessfulRunTs = getEpoch(dataCollectionHour, nextInt(60));
    // Before trigger
    TimeSpan timeSpan = mockTimeSpan(period, hour, nextInt(triggerMinute));
    // Minutes 0 through triggerMinute − 1 of hour 11 must not be ready, even though the last run
    // was in the previous hour.
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, metricDescriptor.metricName()));
    // Trigger point
    timeSpan = mockTimeSpan(period, hour, triggerMinute);
    // Exactly at 11:triggerMinute the same last run now makes the metric ready.
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, metricDescriptor.metricName()));

    // Any time after trigger
    lastSuccessfulRunTs = getEpoch(hour, nextInt(triggerMinute));
    // The last run moves into hour 11, before the trigger. The span end is drawn from
    // triggerMinute up to, but not including, the next multiple of ten. For a trigger minute of 5
    // that is minutes 5 to 9.
    timeSpan = mockTimeSpan(period, hour, nextInt(triggerMinute, roundOffToNextTen(triggerMinute)));
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, metricDescriptor.metricName()));
  }

  @Test
  void testIsPollReadyOnLastSuccessfulRunForThirtyDays() {
    TimeSpan.TimePeriod period = TimeSpan.TimePeriod.LAST_THIRTY_DAYS;
    // This test reads the six-hourly trigger minute and must draw random minutes between it and
    // 60, so the constant must be at least 1 and below 60.
    int triggerMinute = CMMetricTimeSpanController.SIX_HOURLY_DATA_POINT_TRIGGER_MINUTE;
    int dataCollectionHour = 0;
    // The last run lands at or after the trigger minute in hour 0, so the midnight trigger counts
    // as already served.
    long lastSuccessfulRunTs = getEpoch(dataCollectionHour, nextInt(triggerMinute, 60));

    // Before next trigger
    int hour = 5;
    // Any minute of hour 5 is before the next six-hourly trigger, so neither metric kind is ready.
    TimeSpan timeSpan = mockTimeSpan(period, hour, nextInt(60));
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutCountDesc.metricName()));
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutSumDesc.metricName()));

    // Trigger point
    hour = 6;
    // At 06:triggerMinute both metric kinds become ready against the midnight run.
    timeSpan = mockTimeSpan(period, hour, triggerMinute);
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutCountDesc.metricName()));
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutSumDesc.metricName()));

    // Any time after trigger
    lastSuccessfulRunTs = getEpoch(hour, nextInt(triggerMinute));
    // The last run is moved into hour 6, before the trigger, and the span ends at or after the
    // trigger minute in that hour, so the 06 trigger has not been served yet.
    timeSpan = mockTimeSpan(period, hour, nextInt(triggerMinute, 60));
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutCountDesc.metricName()));
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutSumDesc.metricName()));
  }

  @ParameterizedTest
  @ArgumentsSource(CustomArgumentsProvider2.class)
  void testIsPollReadyOnMisfire(TimeSpan.TimePeriod period, int triggerMinute, MetricDescriptor metricDescriptor) {
    int dataCollectionHour = 10;
    int hour = 11;
    // Same start as the successful-run test: a last run in hour 10, then a check before the
    // trigger minute of hour 11.
    long lastSuccessfulRunTs = getEpoch(dataCollectionHour, nextInt(60));
    // Before trigger
    TimeSpan timeSpan = mockTimeSpan(period, hour, nextInt(triggerMinute));
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, metricDescriptor.metricName()));

    // Trigger point missed
    int misfireMinute = nextInt(triggerMinute + 1, roundOffToNextTen(triggerMinute + 1));
    // The misfire minute is strictly after the trigger and below the next multiple of ten above
    // triggerMinute + 1. A trigger of 5 gives 6 to 9, and a trigger of 9 gives 10 to 19.
    timeSpan = mockTimeSpan(period, hour, misfireMinute);
    // A poll that arrives after the trigger minute has passed is still ready, because no run has
    // been recorded since hour 10.
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, metricDescriptor.metricName()));

    // Time period before the next trigger point
    lastSuccessfulRunTs = timeSpan.endTimeMs();
    // The last run becomes the misfire span's end. The next span ends at that same minute or
    // later, but before the next multiple of ten. Even when the minutes match and the end equals
    // the last run, the result must be false.
    timeSpan = mockTimeSpan(period, hour, nextInt(misfireMinute, roundOffToNextTen(misfireMinute)));
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, metricDescriptor.metricName()));
  }

  @Test
  void testIsPollReadyOnMisfireForThirtyDays() {
    TimeSpan.TimePeriod period = TimeSpan.TimePeriod.LAST_THIRTY_DAYS;
    int dataCollectionHour = 0;
    // The last run sits exactly on the midnight trigger minute, with no randomness.
    long lastSuccessfulRunTs = getEpoch(dataCollectionHour, CMMetricTimeSpanController.SIX_HOURLY_DATA_POINT_TRIGGER_MINUTE);

    // Before trigger
    int hour = 5;
    // Any minute of hour 5 comes before the 06 trigger, so nothing is due.
    TimeSpan timeSpan = mockTimeSpan(period, hour, nextInt(60));
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutCountDesc.metricName()));
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutSumDesc.metricName()));

    // Trigger point missed
    hour = 8;
    // At 08:xx the 06 trigger has passed with no run since midnight, so any minute counts as a
    // missed trigger and both kinds must be ready.
    int misfireMinute = nextInt(60);
    timeSpan = mockTimeSpan(period, hour, misfireMinute);
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutCountDesc.metricName()));
    Assertions.assertTrue(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutSumDesc.metricName()));

    // Time period before the next trigger point
    lastSuccessfulRunTs = timeSpan.endTimeMs();
    timeSpan = mockTimeSpan(period, hour, nextInt(misfireMinute, 60));
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutCountDesc.metricName()));
    Assertions.assertFalse(metricTimeSpanController.isReadyToPoll(timeSpan, lastSuccessfulRunTs, topicBytesOutSumDesc.metricName()));
  }

  /**
   * Maps each requested period, at 18:00, to the period expected back. The three shortest map to
   * LAST_SIX_HOURS, one and two days map to LAST_TWO_DAYS, and the week and thirty-day periods map
   * to themselves.
   */
  static class GetCachedTimePeriodArgsProvider implements ArgumentsProvider {
    @Override
    public Stream<? extends Arguments> provideArguments(ExtensionContext extensionContext) {
      return Stream.of(
          Arguments.of(mockTimeSpan(TimePeriod.LAST_THIRTY_MINUTES, 18, 0), TimePeriod.LAST_SIX_HOURS),
          Arguments.of(mockTimeSpan(TimePeriod.LAST_ONE_HOUR, 18, 0), TimePeriod.LAST_SIX_HOURS),
          Arguments.of(mockTimeSpan(TimePeriod.LAST_SIX_HOURS, 18, 0), TimePeriod.LAST_SIX_HOURS),
          Arguments.of(mockTimeSpan(TimePeriod.LAST_ONE_DAY, 18, 0), TimePeriod.LAST_TWO_DAYS),
          Arguments.of(mockTimeSpan(TimePeriod.LAST_TWO_DAYS, 18, 0), TimePeriod.LAST_TWO_DAYS),
          Arguments.of(mockTimeSpan(TimePeriod.LAST_ONE_WEEK, 18, 0), TimePeriod.LAST_ONE_WEEK),
          Arguments.of(mockTimeSpan(TimePeriod.LAST_THIRTY_DAYS, 18, 0), TimePeriod.LAST_THIRTY_DAYS)
      );
    }
  }

  @ParameterizedTest
  @ArgumentsSource(GetCachedTimePeriodArgsProvider.class)
  void testGetCachedTimePeriodMatchesForNonSinglePointDescripts(
      TimeSpan timeSpan, TimePeriod expected) {
    // Check that for all NON single point metrics, the cached time period matches
    List<MetricDescriptor> allClusterMetricDescriptors = getAllCachedDescriptors();
    // Collecting into a set merges equal descriptors returned by more than one supplier method. If
    // none pass the filter, the loop asserts nothing.
    Set<MetricDescriptor> nonSinglePointDescriptors =
        allClusterMetricDescriptors.stream()
                                   .filter(metricDescriptor -> !metricDescriptor.metricName()
                                                                                .isSinglePointOfValue())
                                   .collect(Collectors.toSet());
    for (MetricDescriptor descriptor : nonSinglePointDescriptors) {
      // Each remaining descriptor must give the same period, so the mapping depends on the
      // requested period and not on which metric is asked for.
      Assertions.assertEquals(expected, metricTimeSpanController.getCachedTimePeriod(timeSpan, descriptor.metricName()));
    }
  }

  @Test
  void testGetCachedTimedPeriodMatchesForSinglePointDescriptors() {
    // Check that for all SINGLE point metrics, the cached time period matches the requested one
    List<MetricDescriptor> allClusterMetricDescriptors = getAllCachedDescriptors();
    // Only descriptors whose metric name reports a single point of value are checked here.
    Set<MetricDescriptor> singlePointDescriptors =
        allClusterMetricDescriptors.stream()
                                   .filter(metricDescriptor -> metricDescriptor.metricName()
                                                                               .isSinglePointOfValue())
                                   .collect(Collectors.toSet());
    for (MetricDescriptor descriptor : singlePointDescriptors) {
      for (TimePeriod period : TimePeriod.values()) {
        // Uses a real TimeSpan built from the period rather than a mock, and expects every
        // TimePeriod value to come back unchanged.
        Assertions.assertEquals(period, metricTimeSpanController.getCachedTimePeriod(new TimeSpan(period),
            descriptor.metricName()));
      }
    }
  }

  /**
   * Gathers cluster, broker and broker-host descriptors into one list. The cluster call takes a
   * single nested "%" list as shown. Appending with addAll relies on the list returned for the
   * cluster descriptors accepting additions.
   */
  private List<MetricDescriptor> getAllCachedDescriptors() {
    List<MetricDescriptor> allCachedDescriptors =
        cmMetricDescriptorSupplier.getAllClusterMetricDescriptors(Collections.singletonList(
            Collections.singletonList("%")));
    allCachedDescriptors.addAll(cmMetricDescriptorSupplier.getBrokerMetricDescriptors());
    allCachedDescriptors.addAll(cmMetricDescriptorSupplier.getBrokerHostMetricDescriptors());
    return allCachedDescriptors;
  }

  /**
   * Stubs only timePeriod, startTimeMs and endTimeMs. The end is the epoch for the given hour and
   * minute, and the start is that epoch minus timePeriod.millis(). Any other TimeSpan method keeps
   * Mockito's default return.
   */
  private static TimeSpan mockTimeSpan(TimeSpan.TimePeriod timePeriod, int hour, int minute) {
    long epoch = getEpoch(hour, minute);
    TimeSpan timeSpan = Mockito.mock(TimeSpan.class);
    Mockito.when(timeSpan.timePeriod()).thenReturn(timePeriod);
    Mockito.when(timeSpan.startTimeMs()).thenReturn(epoch - timePeriod.millis());
    Mockito.when(timeSpan.endTimeMs()).thenReturn(epoch);
    return timeSpan;
  }

  /**
   * LocalTime.of throws DateTimeException for an hour outside 0–23 or a minute outside 0–59, so
   * every random draw passed here must stay within those ranges.
   */
  private static long getEpoch(int hour, int minute) {
    return OffsetDateTime.of(date,
        LocalTime.of(hour, minute), ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  /**
   * Returns a value from 0 up to bound − 1. A bound of 0 or less throws IllegalArgumentException
   * from ThreadLocalRandom.
   */
  private static int nextInt(int bound) {
    return nextInt(0, bound);
  }

  /**
   * Origin is inclusive and bound exclusive. ThreadLocalRandom throws IllegalArgumentException
   * when origin is not below bound.
   */
  private static int nextInt(int origin, int bound) {
    return ThreadLocalRandom.current().nextInt(origin, bound);
  }

  /**
   * Always returns a value strictly above num for non-negative input: 7 gives 7 + 3 = 10, while 20
   * gives 20 + 10 = 30 rather than 20. That keeps the random ranges built from it non-empty.
   */
  private static int roundOffToNextTen(int num) {
    return num + (10 - (num % 10));
  }
}

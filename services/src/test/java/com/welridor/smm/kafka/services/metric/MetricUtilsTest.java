/*
 * Checks that MetricUtils.computeDeltaValue turns a map of timestamp to counter reading into total
 * counter growth. A nested ArgumentsProvider supplies each input map with its expected result, and
 * the single parameterized test runs once per pair. The helper builders key readings by
 * consecutive millisecond timestamps starting at the current time. That gives the series a strict
 * time order even though the maps are HashMaps with no iteration order of their own.
 */
package com.welridor.smm.kafka.services.metric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.ArgumentsProvider;
import org.junit.jupiter.params.provider.ArgumentsSource;

class MetricUtilsTest {

    @ParameterizedTest
    @ArgumentsSource(ComputeDeltaValueArgsProvider.class)
    void testComputeDeltaValue(Map<Long, Long> input, Long expectedValue) {
        Assertions.assertEquals(expectedValue, MetricUtils.computeDeltaValue(input));
    }

    private static class ComputeDeltaValueArgsProvider implements ArgumentsProvider {

        @Override
        public Stream<? extends Arguments> provideArguments(ExtensionContext extensionContext) {
            // Null, a mutable empty map and an immutable empty map all expect DEFAULT_VALUE. A
            // lone reading expects the reading itself (50 gives 50), and a flat series expects
            // zero.
            return Stream.of(
                Arguments.of(null, Long.valueOf(MetricUtils.DEFAULT_VALUE.longValue())),
                Arguments.of(new HashMap<>(), Long.valueOf(MetricUtils.DEFAULT_VALUE.longValue())),
                Arguments.of(Collections.emptyMap(), Long.valueOf(MetricUtils.DEFAULT_VALUE.longValue())),
                Arguments.of(Collections.singletonMap(123L, 50L), 50L),
                Arguments.of(getInputMap(0L, 1000L, 1), 1000L),
                Arguments.of(getInputMap(100L, 500L, 2), 400L),
                Arguments.of(getInputMapWithSameValues(100), 0L),
                Arguments.of(getInputMapWithSameValues(1000), 0L),
                Arguments.of(getInputMapWithMultipleRestarts(0L, 1000L, 1, 5), 5000L),
                Arguments.of(getInputMapWithMultipleRestarts(100L, 500L, 10, 20), 9900L)
            );
        }

        /**
         * Builds one rising run from startVal to endVal inclusive in steps of increment, one
         * reading per millisecond key. For example, (100, 500, 2) yields 201 readings whose
         * expected delta is 500 - 100 = 400.
         */
        private Map<Long, Long> getInputMap(long startVal, long endVal, int increment) {
            long now = System.currentTimeMillis();
            Map<Long, Long> input = new HashMap<>();
            for (long val = startVal; val <= endVal; val += increment) {
                input.put(now++, val);
            }
            return input;
        }

        private Map<Long, Long> getInputMapWithSameValues(int nEntries) {
            long now = System.currentTimeMillis();
            Map<Long, Long> input = new HashMap<>();
            // The repeated value is random and may be negative or zero, so the zero-delta
            // expectation must hold whatever the level of a flat series.
            long val = ThreadLocalRandom.current().nextLong();
            while (nEntries-- > 0) {
                input.put(now++, val);
            }
            return input;
        }

        /**
         * Each inner pass drops the counter back to startVal after reaching endVal, simulating
         * nRestarts counter resets. The shared, ever-increasing now keeps every reading under a
         * distinct key, so no pass overwrites another.
         */
        private Map<Long, Long> getInputMapWithMultipleRestarts(long startVal, long endVal, int inc, int nRestarts) {
            long now = System.currentTimeMillis();
            Map<Long, Long> input = new HashMap<>();
            while (nRestarts-- > 0) {
                for (long val = startVal; val <= endVal; val += inc) {
                    input.put(now++, val);
                }
            }
            return input;
        }
    }

}

/*
 * Describes the window a metrics query covers, either as a named preset period that ends at the
 * moment of construction or as explicit start and end epoch millis. Preset spans compare and hash
 * by period alone, so two spans of the same period built minutes apart are equal even though their
 * bounds differ. Explicit spans compare by their two bounds. from() chooses between the two forms
 * for request parameters, and getGranularity() picks the point spacing for a window length.
 */
package com.welridor.smm.kafka.services.metric;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;

/**
 * A time range of metrics: either one of the {@link TimePeriod}s ending now, or an explicit range in epoch millis.
 * {@link #EMPTY} (-1, -1) asks for the latest value.
 */
public class TimeSpan {

    /**
     * Uses -1 for both bounds; as an explicit span it equals any other span built with (-1, -1).
     */
    public static final TimeSpan EMPTY = new TimeSpan(-1L, -1L);

    public enum TimePeriod {
        LAST_THIRTY_MINUTES(Duration.ofMinutes(30)),
        LAST_ONE_HOUR(Duration.ofHours(1)),
        LAST_SIX_HOURS(Duration.ofHours(6)),
        LAST_ONE_DAY(Duration.ofDays(1)),
        LAST_TWO_DAYS(Duration.ofDays(2)),
        LAST_ONE_WEEK(Duration.ofDays(7)),
        LAST_THIRTY_DAYS(Duration.ofDays(30));

        private final Duration duration;

        TimePeriod(Duration duration) {
            this.duration = duration;
        }

        public long millis() {
            return duration.toMillis();
        }

        public long minutes() {
            return duration.toMinutes();
        }
    }

    private final TimePeriod timePeriod;
    private final long startTimeMs;
    private final long endTimeMs;

    /**
     * The bounds are fixed at construction: LAST_ONE_HOUR built at 10:00:00 covers 09:00:00 to
     * 10:00:00 and does not move.
     */
    public TimeSpan(TimePeriod timePeriod) {
        Objects.requireNonNull(timePeriod, "timePeriod can not be null");
        this.timePeriod = timePeriod;
        this.endTimeMs = Instant.now().toEpochMilli();
        this.startTimeMs = endTimeMs - timePeriod.millis();
    }

    public TimeSpan(long startTimeMs, long endTimeMs) {
        this.timePeriod = null;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }

    /**
     * A span of the given duration (a {@link TimePeriod} name) if there is one, else of the given range, else {@link #EMPTY}.
     */
    public static TimeSpan from(String duration, Long from, Long to) {
        // A duration takes priority over from and to; an unknown name makes valueOf throw
        // IllegalArgumentException, and a range with only one bound falls through to EMPTY.
        if (duration != null) {
            return new TimeSpan(TimePeriod.valueOf(duration));
        }
        if (from != null && to != null) {
            return new TimeSpan(from, to);
        }
        return EMPTY;
    }

    public static TimeSpan[] getDefaultTimePeriodSpans() {
        return Arrays.stream(TimePeriod.values()).map(TimeSpan::new).toArray(TimeSpan[]::new);
    }

    /**
     * The step between two metric points for a span of the given length.
     */
    public static Duration getGranularity(Duration interval) {
        // Each threshold is inclusive: exactly 7 days gives 1 hour, 2 days gives 10 minutes, and 6
        // hours gives 1 minute.
        if (interval.compareTo(Duration.ofDays(30)) >= 0) {
            return Duration.ofHours(6);
        } else if (interval.compareTo(Duration.ofDays(7)) >= 0) {
            return Duration.ofHours(1);
        } else if (interval.compareTo(Duration.ofDays(1)) >= 0) {
            return Duration.ofMinutes(10);
        }
        return Duration.ofMinutes(1);
    }

    public TimePeriod timePeriod() {
        return timePeriod;
    }

    public long startTimeMs() {
        return startTimeMs;
    }

    public long endTimeMs() {
        return endTimeMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSpan that = (TimeSpan) o;
        // If either side has a period, the two are equal only with the same period, so a preset
        // span never equals an explicit one with the same bounds.
        if (timePeriod != null || that.timePeriod != null) {
            return timePeriod == that.timePeriod;
        }
        return startTimeMs == that.startTimeMs && endTimeMs == that.endTimeMs;
    }

    @Override
    public int hashCode() {
        return timePeriod != null ? timePeriod.hashCode() : Objects.hash(startTimeMs, endTimeMs);
    }

    @Override
    public String toString() {
        return timePeriod != null ? "TimeSpan{" + timePeriod + '}'
                : "TimeSpan{startTimeMs=" + startTimeMs + ", endTimeMs=" + endTimeMs + '}';
    }
}

/*
 * Holds a rate limit as a positive count per unit of time and converts it to a per-second rate.
 * Instances come from the public constructor, from the builder, which passes its values to that
 * constructor, or from Jackson through the private no-argument constructor and annotated fields.
 * Values that Jackson sets on the fields do not go through the constructor's checks.
 */
package com.welridor.smm.kafka.notification.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RateLimiterConfig {
    /**
     * Each factor is the fraction of its unit that one second makes up, for example 1/60 because a
     * minute has 60 seconds.
     */
    private static final double MINUTE_FACTOR = 1.0 / 60;
    private static final double HOUR_FACTOR = 1.0 / 3600;
    private static final double DAY_FACTOR = 1.0 / 86_400;

    @JsonProperty
    private Integer count;
    @JsonProperty
    private Duration duration;

    @SuppressWarnings("unused")
    private RateLimiterConfig() {}

    public RateLimiterConfig(Integer count, Duration duration) {
        Objects.requireNonNull(count, "count can not be null");
        Objects.requireNonNull(duration, "duration can not be null");
        // The null checks come first, so unboxing count here cannot throw. A count of zero or less
        // throws IllegalArgumentException.
        Preconditions.checkArgument(count > 0, "count [" + count + "] should always be greater than 0");
        this.count = count;
        this.duration = duration;
    }

    public Integer count() {
        return count;
    }

    public Duration duration() {
        return duration;
    }

    /**
     * Multiplies count by its unit's factor, for example count 120 with MINUTE gives 120 * 1/60 =
     * 2.0 per second.
     */
    public double toRateLimitPerSec() {

        double factor;
        switch (duration) {
            case DAY:
                factor = DAY_FACTOR;
                break;
            case HOUR:
                factor = HOUR_FACTOR;
                break;
            case MINUTE:
                factor = MINUTE_FACTOR;
                break;
            case SECOND:
                factor = 1.0;
                break;
            default:
                // Reached only if Duration gains a constant that has no case above.
                throw new IllegalArgumentException("Unknown duration value: " + duration);
        }
        return count * factor;
    }

    @Override
    public String toString() {
        return "RateLimiterConfig{" +
                "count=" + count +
                ", duration=" + duration +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RateLimiterConfig that = (RateLimiterConfig) o;
        // Enum constants are singletons, so == is enough for duration.
        return Objects.equals(count, that.count) &&
                duration == that.duration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, duration);
    }

    public static RateLimiterConfigBuilder builder() {
        return new RateLimiterConfigBuilder();
    }

    public static class RateLimiterConfigBuilder {
        private Integer count;
        private Duration duration;

        RateLimiterConfigBuilder() {
        }

        @JsonProperty
        public RateLimiterConfigBuilder count(Integer count) {
            this.count = count;
            return this;
        }

        @JsonProperty
        public RateLimiterConfigBuilder duration(Duration duration) {
            this.duration = duration;
            return this;
        }

        /**
         * An unset count or duration makes the constructor throw NullPointerException.
         */
        public RateLimiterConfig build() {
            return new RateLimiterConfig(count, duration);
        }

        public String toString() {
            return "RateLimiterConfig.RateLimiterConfigBuilder(count=" + this.count + ", duration=" + this.duration + ")";
        }
    }

    public enum Duration {
        SECOND, MINUTE, HOUR, DAY;
    }
}

/*
 * Describes one query against the metrics store: an interned MetricName together with the query
 * tag values, an aggregate function and a post process function. The nested Builder collects the
 * optional parts and takes the name only at build time, so one builder can yield descriptors for
 * several names. The constructor copies the query tags into a fresh HashMap, and copy goes through
 * the same constructor, so a descriptor never shares the caller's tag map. Equality and hashing
 * use all four parts, which lets descriptors serve as keys of the fetched series maps.
 */
package com.welridor.smm.kafka.services.metric;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A metric to query: its name, the values of its query tags ({@code "%"} matches any value), the aggregate
 * function over the matched series and the post process function.
 */
public final class MetricDescriptor {

    private final MetricName metricName;
    private final Map<String, String> queryTags;
    private final AggregateFunction aggrFunction;
    private final PostProcessFunction postProcessFunction;

    private MetricDescriptor(MetricName metricName, Map<String, String> queryTags,
                             AggregateFunction aggrFunction, PostProcessFunction postProcessFunction) {
        this.metricName = metricName;
        // A null tag map becomes an empty one, so queryTags() never returns null and a lookup such
        // as get("topic") on a descriptor without tags just yields null.
        this.queryTags = queryTags == null ? new HashMap<>() : new HashMap<>(queryTags);
        this.aggrFunction = aggrFunction;
        this.postProcessFunction = postProcessFunction;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The result shares the name and functions but gets its own tag map, so later changes to one
     * descriptor's tags do not reach the other.
     */
    public static MetricDescriptor copy(MetricDescriptor descriptor) {
        return new MetricDescriptor(descriptor.metricName, descriptor.queryTags, descriptor.aggrFunction,
                descriptor.postProcessFunction);
    }

    public MetricName metricName() {
        return metricName;
    }

    public Map<String, String> queryTags() {
        return queryTags;
    }

    public AggregateFunction aggrFunction() {
        return aggrFunction;
    }

    public PostProcessFunction postProcessFunction() {
        return postProcessFunction;
    }

    /**
     * The value type comes from the metric name, and MetricUtils.transform uses it to convert each
     * fetched double, so LONG turns 3.7 into 3.
     */
    public MetricValueType type() {
        return metricName.getValueType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricDescriptor that = (MetricDescriptor) o;
        // Tags compare as maps, so insertion order is irrelevant, but the same name and tags with
        // a different aggregate or post process function make a distinct key.
        return Objects.equals(metricName, that.metricName) && Objects.equals(queryTags, that.queryTags)
                && aggrFunction == that.aggrFunction && postProcessFunction == that.postProcessFunction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(metricName, queryTags, aggrFunction, postProcessFunction);
    }

    @Override
    public String toString() {
        return "MetricDescriptor{metricName=" + metricName + ", queryTags=" + queryTags + ", aggrFunction="
                + aggrFunction + ", postProcessFunction=" + postProcessFunction + '}';
    }

    /**
     * Fields not set stay null; the metric name is not held here but passed to build.
     */
    public static final class Builder {
        private Map<String, String> queryTags;
        private AggregateFunction aggrFunction;
        private PostProcessFunction postProcessFunction;

        private Builder() {
        }

        public Builder withQueryTags(Map<String, String> queryTags) {
            this.queryTags = queryTags;
            return this;
        }

        public Builder withAggregationFunction(AggregateFunction aggrFunction) {
            this.aggrFunction = aggrFunction;
            return this;
        }

        public Builder withPostProcessFunction(PostProcessFunction postProcessFunction) {
            this.postProcessFunction = postProcessFunction;
            return this;
        }

        /**
         * Each call makes a new descriptor with a copy of the tags held at that moment, so the
         * builder can be reused.
         */
        public MetricDescriptor build(MetricName metricName) {
            return new MetricDescriptor(metricName, queryTags, aggrFunction, postProcessFunction);
        }
    }
}

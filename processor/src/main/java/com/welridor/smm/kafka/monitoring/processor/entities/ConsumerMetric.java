/*
 * Collects consumer latency statistics for one epoch second, with one mutable count/min/max/sum
 * entry per client id. Entries are merged with addNew, or with aggregate for a whole other
 * instance. Accessors either read one client or fold over all clients. The Avro schema is loaded
 * once when the class initializes, either from a directory named by a system property or from the
 * classpath. toGenericRecord turns the instance into a record that holds a list of per-client
 * records, and the serde reverses that.
 */
package com.welridor.smm.kafka.monitoring.processor.entities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

public class ConsumerMetric implements AvroSerializable {

    /**
     * This is set once by the static block below. If that block throws, the class fails to
     * initialize and every later use of ConsumerMetric fails.
     */
    public static Schema SCHEMA;

    static {
        // When the property is set, the schema file is read from that directory and the classpath
        // copy is ignored.
        String smmSchemaDirectory = System.getProperty("smm.processing.schemas.directory");
        if (smmSchemaDirectory == null) {
            // This catches every Exception, not only IOException, so any failure in the classpath
            // read or the parse is rethrown as IllegalStateException.
            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("schemas/ConsumerMetric.avsc")) {
                SCHEMA = new Schema.Parser().parse(inputStream);
            } catch (Exception e) {
                throw new IllegalStateException("ConsumerMetric schema is missing.", e);
            }
        } else {
            try {
                SCHEMA = new Schema.Parser().parse(new File(smmSchemaDirectory, "ConsumerMetric.avsc"));
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read ConsumerMetric schema.", e);
            }
        }
    }

    /**
     * A single timestamp is shared by every client entry; aggregation never changes it.
     */
    private long epochSecond;
    /**
     * Holds one Metric per client id. Merging the same client id updates its existing entry and
     * never adds a duplicate.
     */
    private Map<String, Metric> metricsByClientId = new HashMap<>();

    /**
     * The instance always starts with exactly one client entry.
     */
    private ConsumerMetric(long epochSecond, String clientId, Metric metric) {
        this.epochSecond = epochSecond;
        metricsByClientId.put(clientId, metric);
    }

    public ConsumerMetric(long epochSecond, int count, long minLatency, long maxLatency, long totalLatencySum, String clientId) {
        this(epochSecond, clientId, new Metric(count, minLatency, maxLatency, totalLatencySum));
    }

    @Override
    public Schema getSchema() {
        return SCHEMA;
    }

    /**
     * Requires that clientId is present in clientIds(). For an unknown id, get returns null and
     * reading .count throws NullPointerException.
     */
    public int count(String clientId) {
        return metricsByClientId.get(clientId).count;
    }

    /**
     * Sums the counts across all clients, for example 3 and 5 give 8. It returns 0 when the map is
     * empty.
     */
    public int count() {
        return metricsByClientId.values()
                .stream()
                .map(metric -> metric.count)
                .reduce((count1, count2) -> count1 + count2)
                .orElse(0);
    }

    public long minLatency(String clientId) {
        return metricsByClientId.get(clientId).minLatency;
    }

    /**
     * Takes the smallest minimum across all clients. With no entries it returns Long.MAX_VALUE,
     * which leaves any later min comparison unchanged.
     */
    public long minLatency() {
        return metricsByClientId.values()
                .stream()
                .map(metric -> metric.minLatency)
                .min(Long::compareTo)
                .orElse(Long.MAX_VALUE);
    }

    public long maxLatency(String clientId) {
        return metricsByClientId.get(clientId).maxLatency;
    }

    /**
     * Takes the largest maximum across all clients. With no entries it returns Long.MIN_VALUE,
     * which leaves any later max comparison unchanged.
     */
    public long maxLatency() {
        return metricsByClientId.values()
                .stream()
                .map(metric -> metric.maxLatency)
                .max(Long::compareTo)
                .orElse(Long.MIN_VALUE);
    }

    public long totalLatencySum(String clientId) {
        return metricsByClientId.get(clientId).totalLatencySum;
    }

    /**
     * Sums the latency sums across all clients and returns 0L when the map is empty.
     */
    public long totalLatencySum() {
        return metricsByClientId.values()
                .stream()
                .map(metric -> metric.totalLatencySum)
                .reduce((sum1, sum2) -> sum1 + sum2)
                .orElse(0L);
    }

    public Set<String> clientIds() {
        // This is the map's live key view, so removing an id from it also removes that client's
        // Metric.
        return metricsByClientId.keySet();
    }

    /**
     * For an existing client, count and sum add up and min/max widen. For example, {count 2, min
     * 5, max 10, sum 15} plus {3, 4, 8, 18} becomes {5, 4, 10, 33}. An unknown client gets a new
     * entry.
     */
    public void addNew(int count, long minLatency, long maxLatency, long totalLatencySum, String clientId) {
        Metric metric = metricsByClientId.get(clientId);
        if (metric != null) {
            metric.count += count;
            metric.totalLatencySum += totalLatencySum;
            if (metric.maxLatency < maxLatency) {
                metric.maxLatency = maxLatency;
            }
            if (metric.minLatency > minLatency) {
                metric.minLatency = minLatency;
            }
        } else {
            metricsByClientId.put(clientId, new Metric(count, minLatency, maxLatency, totalLatencySum));
        }
    }

    /**
     * Mutates and returns this instance. The argument's epochSecond is ignored. Each of its
     * entries is copied by value through addNew, so the two instances never share Metric objects.
     */
    public ConsumerMetric aggregate(ConsumerMetric consumerMetric) {
        consumerMetric.metricsByClientId.forEach((clientId, metric) ->
                addNew(metric.count, metric.minLatency, metric.maxLatency, metric.totalLatencySum, clientId));
        return this;
    }

    public long epochSecond() {
        return epochSecond;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof ConsumerMetric))
            return false;

        ConsumerMetric consumerMetric = (ConsumerMetric) that;
        // Two instances are equal only when the timestamp and every per-client Metric match field
        // by field.
        return this.epochSecond == consumerMetric.epochSecond && this.metricsByClientId.equals(consumerMetric.metricsByClientId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.epochSecond, this.metricsByClientId);
    }

    @Override
    public GenericRecord toGenericRecord() {
        // The field names put below must match ConsumerMetric.avsc, or the Avro write in the
        // serializer fails.
        final GenericRecord genericRecord = new GenericData.Record(getSchema());
        genericRecord.put("epochSecond", epochSecond);
        final List<GenericRecord> metricsRecord = new ArrayList<>();
        metricsByClientId.forEach((clientId, consumerMetric) -> {
            // The element schema is taken from the array field "metricsByClientId", so each client
            // becomes one record in that list. The list follows HashMap iteration order.
            final GenericRecord record = new GenericData
                .Record(SCHEMA.getField("metricsByClientId").schema().getElementType());
            record.put("clientId", clientId);
            record.put("minLatency", consumerMetric.minLatency);
            record.put("maxLatency", consumerMetric.maxLatency);
            record.put("totalLatencySum", consumerMetric.totalLatencySum);
            record.put("count", consumerMetric.count);
            metricsRecord.add(record);
        });
        genericRecord.put("metricsByClientId", metricsRecord);
        return genericRecord;
    }

    /**
     * A mutable per-client accumulator whose fields addNew updates in place.
     */
    static class Metric {

        protected int count;
        protected long minLatency;
        protected long maxLatency;
        protected long totalLatencySum;

        /**
         * The arguments follow the order count, min, max, sum, which callers must match.
         */
        Metric(int count, long minLatency, long maxLatency, long totalLatencySum) {
            this.count = count;
            this.maxLatency = maxLatency;
            this.minLatency = minLatency;
            this.totalLatencySum = totalLatencySum;
        }

        @Override
        public boolean equals(Object that) {
            if (!(that instanceof Metric))
                return false;

            Metric thatMetric = (Metric) that;
            // The non-short-circuit & evaluates all four comparisons, and the result is the same
            // as with &&.
            return this.count == thatMetric.count & this.minLatency == thatMetric.minLatency &
                    this.maxLatency == thatMetric.maxLatency & this.totalLatencySum == thatMetric.totalLatencySum;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.count, this.maxLatency, this.minLatency, this.totalLatencySum);
        }
    }

}

/*
 * Holds per-partition consumer latency statistics, grouped by epoch-second bucket, together with
 * the Avro schema used to serialize them. The schema is parsed once when the class is initialized,
 * from a directory named by a system property or else from the classpath. Callers pass each
 * observed latency to updateMetric. On first use of a bucket it creates a LatencyRecord, then
 * folds the value into that record's min, max, sum and count.
 */
package com.welridor.smm.kafka.monitoring.entities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;

public class MonitoringConsumerMetrics extends GenericAvroMetric {
    /**
     * Shared by every instance and returned by getSchema; an IOException while reading the
     * directory file, or any exception while loading the classpath resource, is rethrown as
     * IllegalStateException, which fails class initialization.
     */
    public static Schema SCHEMA;
    static {
        String path = System.getProperty("smm.schemas.directory");
        if (path == null) {
            try (InputStream is = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream("schemas/MonitoringConsumerMetrics.avsc")) {
                SCHEMA = new Schema.Parser().parse(is);
            } catch (Exception e) {
                throw new IllegalStateException("MonitoringConsumerMetrics schema is missing.", e);
            }
        } else {
            try {
                SCHEMA =  new Schema.Parser().parse(new File(path, "MonitoringConsumerMetrics.avsc"));
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read MonitoringConsumerMetrics schema.", e);
            }
        }
    }
    private final String groupId;
    private final String clientId;
    /**
     * A plain HashMap whose updates are not synchronized; the consumer interceptor changes it only
     * while holding its own lock.
     */
    private Map<Long, LatencyRecord> latencyCountsByEpochSecond = new HashMap<>();

    public MonitoringConsumerMetrics(String topic, int partition, String groupId, String clientId) {
        super(topic, partition);
        this.clientId = clientId;
        this.groupId = groupId;
    }

    public MonitoringConsumerMetrics(String topic, int partition, String groupId, String clientId, Map<Long, LatencyRecord> latencyCountByEpochSecond) {
        this(topic, partition, groupId, clientId);
        // Copies the given entries, but the LatencyRecord objects stay shared with the caller's
        // map.
        this.latencyCountsByEpochSecond.putAll(latencyCountByEpochSecond);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getClientId() {
        return clientId;
    }

    public Map<Long, LatencyRecord> getAllLatencyCountsByEpochSecond() {
        // Returns the live map, so changes made through it alter this object's buckets.
        return latencyCountsByEpochSecond;
    }

    public LatencyRecord getLatencyRecord(long epochSecond) {
        // Returns null for a second that has no bucket yet.
        return latencyCountsByEpochSecond.get(epochSecond);
    }

    /**
     * Example: on an empty bucket, latencies 120 then 80 leave min 80, max 120, sum 200 and count
     * 2.
     */
    public void updateMetric(Long secondLevelBucket, long latency) {
        LatencyRecord record = getBucketForSecond(secondLevelBucket);

        if (latency < record.minLatency) {
            record.minLatency = latency;
        }

        if (latency > record.maxLatency) {
            record.maxLatency = latency;
        }

        record.totalLatencySum += latency;
        record.count++;
    }

    private LatencyRecord getBucketForSecond(long secBucket) {
        return latencyCountsByEpochSecond.computeIfAbsent(secBucket, e -> new LatencyRecord());
    }

    @Override
    public Schema getSchema() {
        return SCHEMA;
    }

    public static class LatencyRecord {
        /**
         * Starting min at Long.MAX_VALUE and max at Long.MIN_VALUE makes the first latency replace
         * both; a record with count 0 still holds these sentinels.
         */
        private long minLatency = Long.MAX_VALUE;
        private long maxLatency = Long.MIN_VALUE;
        private long totalLatencySum = 0;
        private int count = 0;

        protected LatencyRecord() {
        }

        /**
         * The arguments run count, max, min, sum, which differs from the field order, so callers
         * must match positions carefully.
         */
        public LatencyRecord(int count, long maxLatency, long minLatency, long totalLatencySum) {
            this.minLatency = minLatency;
            this.maxLatency = maxLatency;
            this.totalLatencySum = totalLatencySum;
            this.count = count;
        }

        public long getMinLatency() {
            return minLatency;
        }

        public long getMaxLatency() {
            return maxLatency;
        }

        public long getTotalLatencySum() {
            return totalLatencySum;
        }

        public int getCount() {
            return count;
        }

        /**
         * Compares all four statistics field by field; equals and hashCode are not overridden.
         */
        public boolean equalsWith(LatencyRecord other) {
            if (other == null) {
                return false;
            }

            if (count ==  other.count
                && maxLatency == other.maxLatency
                && minLatency == other.minLatency
                && totalLatencySum ==  other.totalLatencySum) {
                return true;
            }

            return false;
        }
    }
}

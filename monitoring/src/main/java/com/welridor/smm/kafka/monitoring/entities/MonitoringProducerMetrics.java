/*
 * Counts records per epoch-second bucket for one topic partition and exposes the Avro schema that
 * serializes them. The schema is loaded once at class initialization, from a system-property
 * directory or else from the classpath. Counters are AtomicIntegers in a ConcurrentHashMap, so
 * concurrent increments of one bucket are not lost even without outside locking.
 */
package com.welridor.smm.kafka.monitoring.entities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.avro.Schema;

public class MonitoringProducerMetrics extends GenericAvroMetric {

    public static Schema SCHEMA;
    static {
        String path = System.getProperty("smm.schemas.directory");
        if (path == null) {
            try (InputStream is = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream("schemas/MonitoringProducerMetrics.avsc")) {
                SCHEMA = new Schema.Parser().parse(is);
            } catch (Exception e) {
                throw new IllegalStateException("MonitoringProducerMetrics schema is missing.", e);
            }
        } else {
            try {
                SCHEMA =  new Schema.Parser().parse(new File(path, "MonitoringProducerMetrics.avsc"));
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read MonitoringProducerMetrics schema.", e);
            }
        }
    }
    /**
     * A zero-valued placeholder returned for seconds with no bucket; this class only reads it, so
     * it stays 0.
     */
    private static final AtomicInteger DUMMY = new AtomicInteger();
    private ConcurrentHashMap<Long, AtomicInteger> countsByEpochSecond = new ConcurrentHashMap<>();

    public MonitoringProducerMetrics(String topic, int partition) {
        super(topic, partition);
    }

    public MonitoringProducerMetrics(String topic, int partition, Map<Long, AtomicInteger> countsByEpochSecond) {
        super(topic, partition);
        if (countsByEpochSecond != null) {
            // Entries are copied, but the AtomicInteger counters stay shared with the caller's
            // map; a null map leaves the buckets empty.
            this.countsByEpochSecond.putAll(countsByEpochSecond);
        }
    }

    public Map<Long, AtomicInteger> getCountsByEpochSecond() {
        return countsByEpochSecond;
    }

    public int getCountForEpochSecond(long epochSecond) {
        return countsByEpochSecond.getOrDefault(epochSecond, DUMMY).get();
    }

    public void updateCount(long epochTimeInSeconds) {
        // computeIfAbsent creates the counter atomically, so two first updates for the same second
        // both count; after three calls with 60, getCountForEpochSecond(60) returns 3.
        countsByEpochSecond.computeIfAbsent(epochTimeInSeconds, k -> new AtomicInteger()).incrementAndGet();
    }

    @Override
    public Schema getSchema() {
        return SCHEMA;
    }


}

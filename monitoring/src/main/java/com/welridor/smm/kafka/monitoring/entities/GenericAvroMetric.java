/*
 * Base for a metric tied to one topic partition, whose subclass supplies the Avro schema; topic
 * and partition are fixed at construction, with no range check.
 */
package com.welridor.smm.kafka.monitoring.entities;

import org.apache.avro.Schema;

public abstract class GenericAvroMetric {

    private final String topic;
    private final int partition;

    protected GenericAvroMetric(String topic, int partition) {
        this.topic = topic;
        this.partition = partition;
    }

    public String getTopic() {
        return topic;
    }

    public int getPartition() {
        return partition;
    }

    public abstract Schema getSchema();
}

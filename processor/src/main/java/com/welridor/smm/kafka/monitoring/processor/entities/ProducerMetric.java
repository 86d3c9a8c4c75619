/*
 * Counts producer records for one epoch second and converts that count to and from an Avro generic
 * record. Merging adds counts and keeps the receiver's timestamp. The schema is loaded once when
 * the class initializes, either from the directory in a system property or from the classpath, and
 * the same schema serves both record building and the serde.
 */
package com.welridor.smm.kafka.monitoring.processor.entities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

public class ProducerMetric implements AvroSerializable {
    /**
     * This is set once by the static block. A failure there stops the class from initializing.
     */
    public static Schema SCHEMA;

    static {
        String smmSchemaDirectory = System.getProperty("smm.processing.schemas.directory");
        if (smmSchemaDirectory == null) {
            // This catches any Exception, so a failure in either the classpath read or the parse
            // becomes an IllegalStateException.
            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("schemas/ProducerMetric.avsc")) {
                SCHEMA = new Schema.Parser().parse(inputStream);
            } catch (Exception e) {
                throw new IllegalStateException("ProducerMetric schema is missing.", e);
            }
        } else {
            try {
                SCHEMA = new Schema.Parser().parse(new File(smmSchemaDirectory, "ProducerMetric.avsc"));
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read ProducerMetric schema.", e);
            }
        }
    }

    private int count;
    private long epochSecond;

    /**
     * Epoch 0 with count 0 gives a neutral starting value for aggregate.
     */
    public ProducerMetric() {
        this(0, 0);
    }

    public ProducerMetric(long epochSecond, int count) {
        this.count = count;
        this.epochSecond = epochSecond;
    }

    public int count() {
        return count;
    }

    public long epochSecond() {
        return epochSecond;
    }

    /**
     * Only the counts are combined, so 4 aggregated with 6 gives 10. This instance's epochSecond
     * is kept whatever the argument holds, and this instance is mutated and returned.
     */
    public ProducerMetric aggregate(ProducerMetric producerMetric) {
        this.count = this.count + producerMetric.count;
        return this;
    }

    @Override
    public String toString() {
        return "ProducerMetric{" +
                "epochSecond=" + epochSecond +
                ",count=" + count +
                "}";
    }

    @Override
    public Schema getSchema() {
        return SCHEMA;
    }

    @Override
    public GenericRecord toGenericRecord() {
        // The field names must match ProducerMetric.avsc for the binary write to succeed.
        final GenericRecord genericRecord = new GenericData.Record(SCHEMA);
        genericRecord.put("count", count);
        genericRecord.put("epochSecond", epochSecond);
        return genericRecord;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof ProducerMetric))
            return false;

        // Two instances are equal only when both the count and the timestamp match.
        return this.count == ((ProducerMetric) that).count 
               && this.epochSecond == (((ProducerMetric) that).epochSecond);
    }

    @Override
    public int hashCode() {
        return Objects.hash(epochSecond, count);
    }
}

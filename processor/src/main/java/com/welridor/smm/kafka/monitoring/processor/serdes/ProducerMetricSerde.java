/*
 * Adapts ProducerMetric to Kafka's Serde interface through raw Avro binary that carries no schema.
 * The serializer turns the metric into a generic record and encodes it. The deserializer decodes
 * with the same ProducerMetric.SCHEMA and rebuilds the object from the count and epochSecond
 * fields. Null input maps to null output in both directions, and a codec error is printed and
 * returned as null.
 */
package com.welridor.smm.kafka.monitoring.processor.serdes;

import com.welridor.smm.kafka.monitoring.processor.entities.ProducerMetric;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

public class ProducerMetricSerde implements Serde<ProducerMetric> {

    @Override
    public void configure(Map configs, boolean isKey) {
    }

    @Override
    public void close() {
    }

    @Override
    public Serializer<ProducerMetric> serializer() {
        return new ProducerMetricSerializer();
    }

    @Override
    public Deserializer<ProducerMetric> deserializer() {
        return new ProducerMetricDeserializer();
    }

    public static class ProducerMetricSerializer implements Serializer<ProducerMetric> {
        @Override
        public void configure(Map<String, ?> configs, boolean b) {

        }

        @Override
        public byte[] serialize(String topic, ProducerMetric producerMetric) {
            // Null metrics serialize to null so Kafka null values pass through unchanged.
            if (producerMetric == null)
                return null;
            else {

                DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(producerMetric.getSchema());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BinaryEncoder encoder = null;
                // A null reuse argument makes the factory create a fresh encoder writing into out.
                encoder = EncoderFactory.get().binaryEncoder(out, encoder);
                try {
                    GenericRecord record = producerMetric.toGenericRecord();
                    writer.write(record, encoder);
                    // The flush pushes buffered bytes into out before they are copied. Skipping it
                    // could yield incomplete output.
                    encoder.flush();
                    return out.toByteArray();
                } catch (Exception e) {
                    // Any write failure is printed, and the method returns null, the same result
                    // as a null input.
                    e.printStackTrace();
                }
                return null;
            }
        }

        @Override
        public void close() {

        }
    }

    public static class ProducerMetricDeserializer implements Deserializer<ProducerMetric> {
        @Override
        public void configure(Map<String, ?> configs, boolean b) {
        }

        @Override
        public ProducerMetric deserialize(String topic, byte[] data) {
            // The reader schema must equal the writer's, since the binary holds field values only.
            final DatumReader<GenericRecord> reader = new GenericDatumReader<>(ProducerMetric.SCHEMA);
            if (data == null) {
                return null;
            } else {
                DecoderFactory decoderFactory = DecoderFactory.get();
                BinaryDecoder decoder = decoderFactory.binaryDecoder(data, null);
                try {
                    GenericRecord read = reader.read(null, decoder);
                    return fromGenericRecord(read);
                } catch (Exception e) {
                    // A decoding error is printed and the method returns null instead of throwing.
                    e.printStackTrace();
                }
                return null;
            }
        }

        /**
         * The record's Integer and Long values are unboxed by these casts. The object is rebuilt
         * with the constructor's (epochSecond, count) argument order.
         */
        private ProducerMetric fromGenericRecord(GenericRecord genericRecord) {
            final int count = (int) genericRecord.get("count");
            final long epochSecond = (long) genericRecord.get("epochSecond");
            return new ProducerMetric(epochSecond, count);
        }

        @Override
        public void close() {

        }
    }
}

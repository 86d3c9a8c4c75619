/*
 * Adapts ConsumerMetric to Kafka's Serde interface by writing and reading raw Avro binary with no
 * embedded schema. Each serializer() or deserializer() call returns a new, stateless instance.
 * Both directions use ConsumerMetric.SCHEMA, so bytes can only be read back with the same schema
 * that wrote them. A failure is printed and turned into a null result instead of being thrown.
 */
package com.welridor.smm.kafka.monitoring.processor.serdes;

import com.welridor.smm.kafka.monitoring.processor.entities.ConsumerMetric;

import java.io.ByteArrayOutputStream;
import java.util.List;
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
import org.apache.avro.util.Utf8;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

public class ConsumerMetricSerde implements Serde<ConsumerMetric> {

    /**
     * Configuration is ignored; nothing in this serde reads settings.
     */
    @Override
    public void configure(Map map, boolean b) {
    }

    @Override
    public void close() {
    }

    @Override
    public Serializer<ConsumerMetric> serializer() {
        return new ConsumerMetricSerializer();
    }

    @Override
    public Deserializer<ConsumerMetric> deserializer() {
        return new ConsumerMetricDeserializer();
    }

    public static class ConsumerMetricSerializer implements Serializer<ConsumerMetric> {

        public ConsumerMetricSerializer() {
        }

        @Override
        public void configure(Map<String, ?> configs, boolean isKey) {
        }

        @Override
        public byte[] serialize(String topic, ConsumerMetric consumerMetric1) {
            if (consumerMetric1 == null)
                return null;
            else {

                DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(consumerMetric1.getSchema());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BinaryEncoder encoder = null;
                // Passing null as the reuse argument makes the factory create a new encoder bound
                // to out.
                encoder = EncoderFactory.get().binaryEncoder(out, encoder);
                try {
                    GenericRecord record = consumerMetric1.toGenericRecord();
                    writer.write(record, encoder);
                    // The binary encoder buffers its output. Without flush, toByteArray could
                    // return truncated bytes.
                    encoder.flush();
                    return out.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        @Override
        public void close() {

        }
    }

    public static class ConsumerMetricDeserializer implements Deserializer<ConsumerMetric> {

        public ConsumerMetricDeserializer() {
        }

        @Override
        public void configure(Map<String, ?> configs, boolean isKey) {
        }

        @Override
        public ConsumerMetric deserialize(String topic, byte[] bytes) {
            // The reader uses the same schema the serializer wrote with, because the raw binary
            // carries no schema of its own.
            final DatumReader<GenericRecord> reader = new GenericDatumReader<>(ConsumerMetric.SCHEMA);
            if (bytes == null) {
                return null;
            } else {
                DecoderFactory decoderFactory = DecoderFactory.get();
                // Passing null for reuse creates a new decoder over the whole byte array.
                BinaryDecoder decoder = decoderFactory.binaryDecoder(bytes, null);
                try {
                    GenericRecord read = reader.read(null, decoder);
                    return fromGenericRecord(read);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        /**
         * The first list element creates the instance and later elements are merged through
         * addNew, so a repeated client id is summed. For example, counts 2 and 3 for the same id
         * give one entry with count 5. An empty list returns null.
         */
        private ConsumerMetric fromGenericRecord(GenericRecord genericRecord) {
            final long epochSecond = (long) genericRecord.get("epochSecond");
            ConsumerMetric consumerMetric = null;
            // This is an unchecked cast; the schema's array field is expected to decode as a List
            // of records.
            final List<GenericRecord> metricsByClientId = (List<GenericRecord>) genericRecord.get("metricsByClientId");
            for (GenericRecord genericRecordMetric : metricsByClientId) {
                final long minLatency = (long) genericRecordMetric.get("minLatency");
                final long maxLatency = (long) genericRecordMetric.get("maxLatency");
                final long totalLatencySum = (long) genericRecordMetric.get("totalLatencySum");
                // Generic Avro decoding yields Utf8 for strings, so the value is converted to a
                // Java String before it becomes a map key.
                final String clientId = ((Utf8) genericRecordMetric.get("clientId")).toString();
                final int count = (int) genericRecordMetric.get("count");
                if (consumerMetric == null) {
                    consumerMetric = new ConsumerMetric(epochSecond, count, minLatency,
                        maxLatency, totalLatencySum, clientId);
                } else {
                    consumerMetric.addNew(count, minLatency, maxLatency, totalLatencySum, clientId);
                }
            }
            return consumerMetric;
        }

        @Override
        public void close() {

        }
    }
}

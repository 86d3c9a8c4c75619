/*
 * Converts MonitoringProducerMetrics to and from Avro binary bytes for Kafka records. serializer()
 * and deserializer() return new nested coder objects without state. Encoding copies topic and
 * partition into a GenericRecord and adds one element per epoch-second bucket holding that
 * bucket's count, then writes it through a buffered binary encoder. Decoding reads with the static
 * MonitoringProducerMetrics.SCHEMA and rebuilds the bucket map with AtomicInteger counts. Failures
 * are logged and turn into a null result in both directions.
 */
package com.welridor.smm.kafka.monitoring.serdes;

import com.welridor.smm.kafka.monitoring.entities.MonitoringProducerMetrics;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Serde} implementation that takes care of on wire communication of {@link MonitoringProducerMetrics} to and from
 * Kafka topics. Its serialize and deserialize methods from {@link Serializer} and {@link Deserializer} respectively.
 */
public class MonitoringProducerMetricsSerde implements Serde<MonitoringProducerMetrics> {
    /**
     * Used by both nested classes to log the exception before a null return.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MonitoringProducerMetricsSerde.class);

    @Override
    public void configure(Map configs, boolean isKey) {

    }

    @Override
    public void close() {

    }

    /**
     * A new serializer per call; it keeps nothing between calls, so callers may create as many as
     * they like.
     */
    @Override
    public Serializer<MonitoringProducerMetrics> serializer() {
        return new ProducerMetricsSerializer();
    }

    @Override
    public Deserializer<MonitoringProducerMetrics> deserializer() {
        return new ProducerMetricsDeserializer();
    }

    /**
     * Writes with the metric's getSchema() but decoding uses the static SCHEMA, so the two must
     * describe the same layout for bytes to decode.
     */
    public static class ProducerMetricsSerializer implements Serializer<MonitoringProducerMetrics> {
        @Override
        public void configure(Map<String, ?> configs, boolean isKey) {

        }

        @Override
        public byte[] serialize(String topic, MonitoringProducerMetrics metric) {
            DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(metric.getSchema());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // A null reuse argument creates a fresh buffered encoder, whose contents reach the
            // stream only on flush.
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(stream, null);
            try {
                datumWriter.write(toGenericRecord(metric), encoder);
                // Skipping this would leave buffered bytes out of toByteArray.
                encoder.flush();
                return stream.toByteArray();
            } catch (Exception ex) {
                LOG.error("Unexpected exception while serializing the MonitoringProducerMetrics in SMM.", ex);
                return null;
            }
        }

        @Override
        public void close() {

        }

        /**
         * Example: a bucket 60 with count 7 becomes the element {epochTimeInSeconds 60, count 7};
         * elements follow the map's iteration order and an empty map gives an empty array.
         */
        private GenericRecord toGenericRecord(MonitoringProducerMetrics producerMetrics) {
            GenericRecord record = new GenericData.Record(producerMetrics.getSchema());
            record.put("topic", producerMetrics.getTopic());
            record.put("partition", producerMetrics.getPartition());

            List<GenericRecord> list = new ArrayList<>();
            producerMetrics.getCountsByEpochSecond().forEach((secondsBucket, count) -> {
                // Looks up the element type of the array field each time; put by name throws for a
                // name the schema lacks, and serialize maps that to null.
                GenericRecord countObj = new GenericData.Record(producerMetrics.getSchema().getField("countsByEpochSecond").schema().getElementType());
                countObj.put("epochTimeInSeconds", secondsBucket);
                countObj.put("count", count);
                list.add(countObj);
            });
            record.put("countsByEpochSecond", list);

            return record;
        }

    }

    public static class ProducerMetricsDeserializer implements Deserializer<MonitoringProducerMetrics> {
        @Override
        public void configure(Map<String, ?> configs, boolean isKey) {

        }

        @Override
        public MonitoringProducerMetrics deserialize(String topic, byte[] data) {
            // The single schema serves as both writer and reader schema, so only bytes written in
            // that exact layout decode; null data returns null without decoding.
            GenericDatumReader reader = new GenericDatumReader(MonitoringProducerMetrics.SCHEMA);
            if(data == null) {
                return null;
            }
            BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, null);
            try {
                GenericRecord record = (GenericRecord)reader.read(null, decoder);

                return fromGenericRecord(record);
            } catch (Exception ex) {
                LOG.error("Unexpected exception while deserializing the MonitoringProducerMetrics in SMM.", ex);
            }
            return null;
        }

        @Override
        public void close() {

        }

        /**
         * Strings arrive as Avro Utf8, so toString() is needed; the (int) and (long) casts unbox
         * and throw if the schema stores another type.
         */
        private MonitoringProducerMetrics fromGenericRecord(GenericRecord record) {
            String topic = record.get("topic").toString();
            int partition = (int) record.get("partition");

            List<GenericRecord> list = (List) record.get("countsByEpochSecond");

            Map<Long, AtomicInteger> map = new HashMap<>();
            for (GenericRecord genericRecord : list) {
                long secondBucket = (long) genericRecord.get("epochTimeInSeconds");
                int count = (int)genericRecord.get("count");
                // A repeated bucket keeps the later count; e.g. elements (60, 7) then (60, 9)
                // leave 60 mapped to 9.
                map.put(secondBucket, new AtomicInteger(count));
            }

            return new MonitoringProducerMetrics(topic, partition, map);
        }

    }
}

/*
 * Converts MonitoringConsumerMetrics to and from Avro binary bytes for Kafka records. serializer()
 * and deserializer() hand out new nested coder objects that keep no state. Encoding copies topic,
 * partition, group id and client id into a GenericRecord, adds one nested element per epoch-second
 * latency bucket, and writes it with a buffered binary encoder. Decoding reads against the static
 * MonitoringConsumerMetrics.SCHEMA and rebuilds the bucket map. Either direction logs a failure
 * and returns null instead of throwing.
 */
package com.welridor.smm.kafka.monitoring.serdes;

import com.welridor.smm.kafka.monitoring.entities.MonitoringConsumerMetrics;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * A {@link Serde} implementation that takes care of on wire communication of {@link MonitoringConsumerMetrics} over Kafka topics.
 * Its serialize and deserialize methods from {@link Serializer} and {@link Deserializer} respectively.
 */
public class MonitoringConsumerMetricsSerde implements Serde<MonitoringConsumerMetrics> {
    /**
     * Shared by both nested classes; every caught failure is logged here before the method returns
     * null.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MonitoringConsumerMetricsSerde.class);

    @Override
    public void configure(Map configs, boolean isKey) {

    }

    @Override
    public void close() {

    }

    /**
     * Each call builds a fresh instance, and none holds state, so the configure and close no-ops
     * have nothing to set up or release.
     */
    @Override
    public Serializer<MonitoringConsumerMetrics> serializer() {
        return new ConsumerMetricsSerializer();
    }

    @Override
    public Deserializer<MonitoringConsumerMetrics> deserializer() {
        return new ConsumerMetricsDeserializer();
    }

    /**
     * Encodes with the metric's own getSchema(), while the decoder uses the static SCHEMA, so
     * bytes round-trip only when those two describe the same layout.
     */
    public static class ConsumerMetricsSerializer implements Serializer<MonitoringConsumerMetrics> {

        @Override
        public void configure(Map<String, ?> map, boolean isKey) {
        }

        @Override
        public byte[] serialize(String topic, MonitoringConsumerMetrics metric) {
            DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(metric.getSchema());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Passing null for reuse gives a new buffered encoder per call, so bytes may sit in
            // its buffer until flushed.
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(stream, null);
            try {
                datumWriter.write(toGenericRecord(metric), encoder);
                // Needed before toByteArray; without it the buffered tail would be missing and the
                // array could be short or empty.
                encoder.flush();
                return stream.toByteArray();
            } catch (Exception ex) {
                LOG.error("Unexpected exception while serializing the MonitoringConsumerMetrics in SMM.", ex);
                return null;
            }
        }

        @Override
        public void close() {

        }

        /**
         * Example: a bucket 120 holding min 5, max 40, sum 90 and count 3 becomes the element
         * {epochTimeInSeconds 120, minLatency 5, maxLatency 40, totalLatencySum 90, count 3};
         * element order follows the map's iteration order, and an empty map yields an empty array.
         */
        private GenericRecord toGenericRecord(MonitoringConsumerMetrics consumerMetrics) {
            GenericRecord record = new GenericData.Record(consumerMetrics.getSchema());
            record.put("topic", consumerMetrics.getTopic());
            record.put("partition", consumerMetrics.getPartition());
            record.put("groupId", consumerMetrics.getGroupId());
            record.put("clientId", consumerMetrics.getClientId());
            List<GenericRecord> list = new ArrayList<>();

            consumerMetrics.getAllLatencyCountsByEpochSecond().forEach((secondsBucket, latencyRecord) -> {
                // The element schema comes from the array field's item type, and put by name
                // throws on a name the schema lacks, which serialize turns into null.
                GenericRecord latencyCounts = new GenericData.Record(consumerMetrics.getSchema().getField("latencyCountsByEpochSecond").schema().getElementType());
                latencyCounts.put("epochTimeInSeconds", secondsBucket);
                latencyCounts.put("minLatency", latencyRecord.getMinLatency());
                latencyCounts.put("maxLatency", latencyRecord.getMaxLatency());
                latencyCounts.put("totalLatencySum", latencyRecord.getTotalLatencySum());
                latencyCounts.put("count", latencyRecord.getCount());
                list.add(latencyCounts);
            });
            record.put("latencyCountsByEpochSecond", list);

            return record;
        }

    }

    public static class ConsumerMetricsDeserializer implements Deserializer<MonitoringConsumerMetrics> {

        @Override
        public void configure(Map<String, ?> configs, boolean isKey) {

        }

        @Override
        public MonitoringConsumerMetrics deserialize(String topic, byte[] data) {
            // Built with one schema, the reader treats it as both writer and reader schema, so
            // input must have been written in exactly that layout; a null value returns null
            // before any decoding.
            GenericDatumReader reader = new GenericDatumReader(MonitoringConsumerMetrics.SCHEMA);
            if(data == null) {
                return null;
            }
            BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, null);
            try {
                // A null reuse argument makes the reader allocate a new record for each call.
                GenericRecord record = (GenericRecord)reader.read(null, decoder);

                return fromGenericRecord(record);
            } catch (Exception ex) {
                LOG.error("Unexpected exception while serializing the MonitoringConsumerMetrics in SMM.", ex);
            }
            return null;
        }

        @Override
        public void close() {

        }

        /**
         * The generic reader returns strings as Avro Utf8, hence toString(); the (int) and (long)
         * casts unbox, so a schema type other than int or long, or a missing string field, throws,
         * and deserialize logs it and returns null.
         */
        private MonitoringConsumerMetrics fromGenericRecord(GenericRecord record) {
            String topic = record.get("topic").toString();
            int partition = (int) record.get("partition");
            String groupId = record.get("groupId").toString();
            String clientId = record.get("clientId").toString();
            List<GenericRecord> list = (List) record.get("latencyCountsByEpochSecond");

            Map<Long, MonitoringConsumerMetrics.LatencyRecord> map = new HashMap<>();
            for (GenericRecord genericRecord : list) {
                long secondBucket = (long) genericRecord.get("epochTimeInSeconds");
                long minLatency = (long)genericRecord.get("minLatency");
                long maxLatency = (long)genericRecord.get("maxLatency");
                long totalLatencySum = (long)genericRecord.get("totalLatencySum");
                int count = (int)genericRecord.get("count");
                // The constructor takes count first and max before min, unlike the field order; a
                // bucket that appears twice keeps the later element.
                map.put(secondBucket, new MonitoringConsumerMetrics.LatencyRecord(count, maxLatency, minLatency, totalLatencySum));
            }

            return new MonitoringConsumerMetrics(topic, partition, groupId, clientId, map);
        }

    }

}

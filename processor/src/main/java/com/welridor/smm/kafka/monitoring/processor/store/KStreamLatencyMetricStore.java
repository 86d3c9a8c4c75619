/*
 * Answers latency-metric queries by reading the state stores of a running KafkaStreams instance.
 * Each query first takes the metric store name for the requested granularity from a map given to
 * the constructor. It then looks up an integer index for the topic and partition, plus the group
 * for consumers, in a separate index store. That index prefixes the metric keys, so a range scan
 * from index:startSecond to index:(endSecond-1) yields the rows, which are returned keyed by each
 * metric's epoch second.
 */
package com.welridor.smm.kafka.monitoring.processor.store;

import com.welridor.smm.kafka.monitoring.processor.entities.ConsumerMetric;
import com.welridor.smm.kafka.monitoring.processor.entities.ProducerMetric;
import com.welridor.smm.kafka.monitoring.processor.utils.Constants;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StoreQueryParameters;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KStreamLatencyMetricStore implements LatencyMetricQueryStore {

    public static final Logger LOG = LoggerFactory.getLogger(KStreamLatencyMetricStore.class);
    /**
     * Set once in the constructor and never null afterwards, because the constructor rejects null.
     */
    private KafkaStreams kstreams = null;

    /**
     * Map granularity to store name; a granularity that is not a key gives a null store name from
     * Map.get.
     */
    private Map<Integer, String> granularityProdMetricStores;
    private Map<Integer, String> granularityConsMetricStores;

    public KStreamLatencyMetricStore(KafkaStreams kstreams, Map<Integer, String> granularityProdMetricStores, Map<Integer, String> granularityConsMetricStores) {
        // Only the KafkaStreams argument is checked; a null here throws NullPointerException with
        // this message.
        Objects.requireNonNull(kstreams, "KafkaStreams passed should not be null");
        this.kstreams = kstreams;
        this.granularityProdMetricStores = granularityProdMetricStores;
        this.granularityConsMetricStores = granularityConsMetricStores;
    }

    /**
     * Fetch the consumer metrics data from the Kafka Stream Store
     * @param topic topic name
     * @param partition partition id
     * @param groupId consumer group id
     * @param granularity query the granularity data
     * @param startSecond start second from which to get the values
     * @param endSecond last second for which to get the values
     * @return map of different metrics for each second
     */
    @Override
    public LinkedHashMap<Long, ConsumerMetric> getConsumerMetrics(String topic, int partition, String groupId, int granularity, long startSecond, long endSecond) {
        // Stays empty when a store or the index cannot be read, so callers get an empty map rather
        // than null.
        LinkedHashMap<Long, ConsumerMetric> response = new LinkedHashMap<>();
        ReadOnlyKeyValueStore<String, ConsumerMetric> keyValueStore = null;
        LOG.trace("Fetching the Producer metrics for topic: {}, partition: {}, group: {}, granularity: {}, startSecond: {}, endSecond: {}",topic, partition, groupId, granularity, startSecond, endSecond);
        // Stays null if either store lookup throws, which sends control to the not-found branch
        // below.
        Integer index = null;
        try {
            keyValueStore =
                    kstreams.store(StoreQueryParameters.fromNameAndType(granularityConsMetricStores.get(granularity),
                       QueryableStoreTypes.keyValueStore()));
            // The index key is topic:groupId:partition, for example orders:g1:3; the index store
            // is queried without value types, hence the cast to Integer.
            index = (Integer) kstreams.store(
                    StoreQueryParameters.fromNameAndType(Constants.CONSUMER_INDEX_STORE, QueryableStoreTypes.keyValueStore())).
                    get(topic + Constants.DELIMITER + groupId + Constants.DELIMITER + partition);
        } catch (InvalidStateStoreException ex) {
            // The exception is logged and not rethrown, so the method still returns the empty
            // response.
            LOG.error("Not able to retrieve the data store for granularity: {}, store: {}",granularity, granularityConsMetricStores.get(granularity),ex);
        }
        if(index != null) {
            String startIndex = index + Constants.DELIMITER + startSecond;
            // endSecond is exclusive because range bounds are inclusive: with index 7, start 100
            // and end 160, the scan covers keys 7:100 through 7:159.
            String lastIndex = index + Constants.DELIMITER + (endSecond - 1l);
            KeyValueIterator<String, ConsumerMetric> range = keyValueStore.range(startIndex, lastIndex);
            range.forEachRemaining((keyValue) -> {
                // Rows are keyed by the metric's own epochSecond; the LinkedHashMap keeps the scan
                // order, and a repeated second keeps the last value seen.
                response.put(keyValue.value.epochSecond(), keyValue.value);
            });
            // The iterator holds store resources until closed, so it is closed once iteration
            // ends.
            range.close();
        } else {
            LOG.debug("Could not find the key for topic: {}, partition: {}, groupId: {}", topic, partition, groupId);
        }
        return response;
    }

    /**
     * Fetch the producer metrics data from the Kafka Stream Store
     * @param topic topic name
     * @param partition partition id
     * @param granularity query the granularity data
     * @param startSecond start second from which to get the values
     * @param endSecond last second for which to get the values
     * @return map of different metrics for each second
     */
    @Override
    public Map<Long, ProducerMetric> getProducerMetrics(String topic, int partition, int granularity, long startSecond, long endSecond) {
        Map<Long, ProducerMetric> response = new LinkedHashMap<>();
        ReadOnlyKeyValueStore<String, ProducerMetric> keyValueStore = null;
        Integer index = null;
        LOG.trace("Fetching the Producer metrics for topic: {}, partition: {}, granularity: {}, startSecond: {}, endSecond: {}", topic, partition, granularity, startSecond, endSecond);
        try {
            keyValueStore =
                kstreams.store(StoreQueryParameters.fromNameAndType(granularityProdMetricStores.get(granularity),
                    QueryableStoreTypes.keyValueStore()));
            // Producer index keys omit the group and are just topic:partition, for example
            // orders:3.
            index = (Integer) kstreams.store(
                StoreQueryParameters.fromNameAndType(Constants.PRODUCER_INDEX_STORE, QueryableStoreTypes.keyValueStore()))
                    .get(topic + Constants.DELIMITER + partition);
        } catch(InvalidStateStoreException ex) {
            LOG.error("Not able to retrieve the data store for granularity: {}, store: {}", granularity, granularityProdMetricStores.get(granularity), ex);
        }
        if(index != null) {
            String startIndex = index + Constants.DELIMITER + startSecond;
            // Same exclusive end as the consumer query, so the last second read is endSecond - 1.
            String lastIndex = index + Constants.DELIMITER + (endSecond - 1l);
            KeyValueIterator<String, ProducerMetric> range = keyValueStore.range(startIndex, lastIndex);
            range.forEachRemaining((keyValue) -> {
                response.put(keyValue.value.epochSecond(), keyValue.value);
            });
            range.close();
        } else {
            LOG.debug("Could not find the key for topic: {}, partition: {}", topic, partition);
        }
        // Empty when no index exists for the topic and partition, or when a store could not be
        // read.
        return response;
    }
}

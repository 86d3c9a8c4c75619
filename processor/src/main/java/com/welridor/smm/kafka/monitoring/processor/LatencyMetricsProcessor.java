/*
 * Runs a Kafka Streams application that turns producer metrics, keyed by topic and partition, and
 * consumer metrics, keyed by topic, group and partition, into per-bucket counts and latency
 * aggregates held in queryable state stores. A static initialize call creates the single instance.
 * Its constructor pre-creates the needed topics through the shared admin client, starts the
 * streams and schedules a health check that rebuilds the streams and the query store if they stop.
 * In each topology an index store first maps the record's string key to an integer index. Each
 * record is then split into one entry per 30-second and per 900-second bucket, and the entries are
 * reduced per key. A punctuator in each topology removes bucket entries older than the configured
 * TTLs for every known index.
 */
package com.welridor.smm.kafka.monitoring.processor;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welridor.smm.kafka.monitoring.entities.MonitoringConsumerMetrics;
import com.welridor.smm.kafka.monitoring.entities.MonitoringProducerMetrics;
import com.welridor.smm.kafka.monitoring.processor.config.LatencyMetricsConfig;
import com.welridor.smm.kafka.monitoring.processor.entities.ConsumerMetric;
import com.welridor.smm.kafka.monitoring.processor.entities.ProducerMetric;
import com.welridor.smm.kafka.monitoring.processor.serdes.ConsumerMetricSerde;
import com.welridor.smm.kafka.monitoring.processor.serdes.ProducerMetricSerde;
import com.welridor.smm.kafka.monitoring.processor.store.KStreamLatencyMetricStore;
import com.welridor.smm.kafka.monitoring.processor.store.LatencyMetricQueryStore;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringConsumerMetricsSerde;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringProducerMetricsSerde;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StoreQueryParameters;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Grouped;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Transformer;
import org.apache.kafka.streams.processor.Processor;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.processor.PunctuationType;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.Stores;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It starts latency metrics processing application. It builds producer and consumer latency metrics topologies to process
 * {@link MonitoringProducerMetrics} and {@link MonitoringConsumerMetrics} respectively.
 * <p/>
 * Those topologies use {@link ProducerMetric} and {@link ConsumerMetric} respectively to hold computation of metrics.
 * This topology produces metric results to respective state stores which can be queried through {@link #getLatencyMetricsStore()}
 * <p/>
 * Latency pipeline expires the metrics state after the configured TTLs and the cleaner job is triggered
 * at the configured clean frequency.
 */
public final class LatencyMetricsProcessor {
  public static final String DEFAULT_CONSUMER_METRICS_TOPIC = "__smm_consumer_metrics";
  /**
   * Read from system properties rather than from the config object, both when building the
   * topology and when pre-creating topics, so both places resolve the same topic name.
   */
  public static final String PROPERTY_CONSUMER_METRICS_TOPIC = "smm.consumer.metrics.topic";

  public static final String DEFAULT_PRODUCER_METRICS_TOPIC = "__smm_producer_metrics";
  public static final String PROPERTY_PRODUCER_METRICS_TOPIC = "smm.producer.metrics.topic";

  /**
   * These suffixes are joined to the application id and store names so the pre-created names
   * follow the application-id-name-suffix pattern Kafka Streams uses for its internal changelog
   * and repartition topics.
   */
  private static final String HYPHEN = "-";
  private static final String CHANGELOG = "-changelog";
  private static final String REPARTITION = HYPHEN + "repartition";

  /**
   * Set once by initialize; latencyMetricStore is also replaced by the health check whenever it
   * restarts the streams.
   */
  private static boolean initialized = false;
  private static LatencyMetricsProcessor processor = null;
  private static KStreamLatencyMetricStore latencyMetricStore = null;
  /**
   * Used as the streams application id and as the topic-name prefix, unless the config properties
   * supply their own application id.
   */
  private static final String DEFAULT_APPLICATION_ID = "__smm-app";
  private static final Logger LOG = LoggerFactory.getLogger(LatencyMetricsProcessor.class);

  private KafkaStreams kstreams;
  private LatencyMetricsConfig config;
  /**
   * TTLs in seconds and the cleaner period in milliseconds, read by every TTLProcessor punctuator.
   */
  private int ttlAge15mStoreInSecs;
  private int ttlAge30sStoreInSecs;
  private long triggerFrequencyInMs;

  /**
   * Raised to 2 by preCreateTopicsIfNeeded when the cluster reports at least three nodes; applies
   * to every topic this class creates.
   */
  private short replicationFactor = 1;

  //The max indexes are not restored with the state stores, so they are populated from the index stores
  //before the first new index is assigned.
  private AtomicInteger topicMaxIndex = new AtomicInteger(0);
  /**
   * topicMaxIndex numbers producer keys and topicGroupMaxIndex numbers consumer keys; the single
   * populated flag is shared, so the first new key on either side fills both counters in one scan.
   */
  private AtomicInteger topicGroupMaxIndex = new AtomicInteger(0);
  private boolean populated = false;
  private String kafkaBootstrapServers;
  /**
   * Static and assigned by initialize before the constructor runs, because the constructor already
   * needs it to list, describe and create topics.
   */
  private static AdminClient adminClient;

  /**
   * One daemon thread shared by the class, so the health check never keeps the JVM alive on its
   * own.
   */
  private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().
    setNameFormat("smm-latency-metrics-health-check-%d")
    .setDaemon(true)
    .build());

  /**
   * Builds the topology, then creates any missing topics with the chosen configs, and only then
   * starts the streams.
   */
  private LatencyMetricsProcessor(LatencyMetricsConfig config) {
    Objects.requireNonNull(config, "LatencyMetricsConfig cannot be null");
    this.config = config;
    this.triggerFrequencyInMs = config.getCleanFrequencyMs();
    this.ttlAge15mStoreInSecs = config.getMetricStore15mTTLinSecs();
    this.ttlAge30sStoreInSecs = config.getMetricStore30sTTLinSecs();
    this.kafkaBootstrapServers = config.getKafkaBootstrapServers();

    kstreams = getKstreams();
    // Uses the same application id that getStreamSettings ends up with, since config properties
    // are put last there and override the default.
    preCreateTopicsIfNeeded(config.getProperties().getProperty(StreamsConfig.APPLICATION_ID_CONFIG, DEFAULT_APPLICATION_ID));
    kstreams.start();

    // periodically check whether latency processor's pipeline is neither running nor rebalancing and if so
    // then closes kstreams and restarts
    scheduledExecutorService.scheduleAtFixedRate(() -> {
      // Every exception is caught here because an exception escaping a scheduleAtFixedRate task
      // would cancel all its later runs.
      try {
        if (!kstreams.state().isRunningOrRebalancing()) {
          LOG.warn("Latency Metrics Processor is found in {} state. Restarting the processor.", kstreams.state());
          closeKStreams();

          // A closed KafkaStreams instance cannot be started again, so a fresh topology and
          // instance replace the field.
          kstreams = getKstreams();
          kstreams.start();

          // the metric store must be recreated with the new restarted kstreams.
          createLatencyMetricStore();
        }
      } catch (Exception ex) {
        LOG.error("Unexpected error occurred while restarting the latency metrics processor", ex);
      }
    }, 5 * 60, 5 * 60, TimeUnit.SECONDS);
    // The health check is stopped before the streams are closed so it cannot start a new instance
    // during shutdown.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      scheduledExecutorService.shutdownNow();
      try {
        scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {

      }
      closeKStreams();
    }));
  }

  /**
   * Calls after the first are ignored, including ones with a different config. If the constructor
   * throws, initialized stays false and a later call tries again.
   */
  public static void initialize(LatencyMetricsConfig config, AdminClient ac) {
    if (initialized) {
      return;
    }
    adminClient = ac;
    processor = new LatencyMetricsProcessor(config);
    // Must follow the assignment of processor because createLatencyMetricStore reads
    // processor.kstreams.
    createLatencyMetricStore();
    initialized = true;
  }

  /**
   * Returns whatever store is current; the health check swaps in a new one after a restart, so a
   * reference kept from an earlier call can point at closed streams.
   */
  public static LatencyMetricQueryStore getLatencyMetricsStore() {
    if (!initialized) {
      throw new IllegalStateException("Processor uninitialized!");
    }
    return latencyMetricStore;
  }

  /**
   * Takes one snapshot of the existing topic names and the node count. Any failure is rethrown
   * unchecked, which aborts the constructor before the streams start.
   */
  private void preCreateTopicsIfNeeded(String applicationId) {
    Set<String> topicNames = null;
    try {
      topicNames = adminClient.listTopics().names().get();
      Collection<Node> nodes = adminClient.describeCluster().nodes().get();
      // For example, two nodes keep replication at 1 and three or more nodes set it to 2.
      if(nodes.size()>=3) {
        this.replicationFactor = 2;
      }
    } catch (InterruptedException | ExecutionException ex) {
      throw new RuntimeException("Failed to retrieve existing topic names from Kafka.", ex);
    }
    try {
      // The index stores
      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "producer-metrics-keys-index" + CHANGELOG, true, false, -1, false);
      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "consumer-metrics-keys-index" + CHANGELOG, true, false, -1, false);

      // The aggregate stores
      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "smm-producer-table-30s" + CHANGELOG, true, true, ttlAge30sStoreInSecs, true);
      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "smm-producer-table-15m" + CHANGELOG, true, true, ttlAge15mStoreInSecs, true);

      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "smm-consumer-table-30s" + CHANGELOG, true, true, ttlAge30sStoreInSecs, true);
      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "smm-consumer-table-15m" + CHANGELOG, true, true, ttlAge15mStoreInSecs, true);

      // The repartition topics
      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "smm-producer-table-30s" + REPARTITION, false, true, (int) TimeUnit.DAYS.toSeconds(1), true);
      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "smm-producer-table-15m" + REPARTITION, false, true, (int) TimeUnit.DAYS.toSeconds(1), true);

      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "smm-consumer-table-30s" + REPARTITION, false, true, (int) TimeUnit.DAYS.toSeconds(1), true);
      createTopicIfNeeded(topicNames, applicationId + HYPHEN + "smm-consumer-table-15m" + REPARTITION, false, true, (int) TimeUnit.DAYS.toSeconds(1), true);

      // The property provided topology source topics
      createTopicIfNeeded(topicNames, System.getProperty(PROPERTY_PRODUCER_METRICS_TOPIC, DEFAULT_PRODUCER_METRICS_TOPIC), false, false, (int) TimeUnit.DAYS.toSeconds(1), true);
      createTopicIfNeeded(topicNames, System.getProperty(PROPERTY_CONSUMER_METRICS_TOPIC, DEFAULT_CONSUMER_METRICS_TOPIC), false, false, (int) TimeUnit.DAYS.toSeconds(1), true);
    } catch (InterruptedException | ExecutionException ex) {
      throw new RuntimeException("Failed to create necessary topics for Latency Metrics Processing", ex);
    }
  }

  /**
   * Skips names present in the snapshot. Otherwise it creates the topic with a single partition
   * and the current replication factor.
   */
  private void createTopicIfNeeded(Set<String> allTopicNames, String topicName, boolean compact, boolean delete, int deleteRetentionSecs, boolean shouldBlock) throws InterruptedException, ExecutionException {
    if (allTopicNames.contains(topicName)) {
      return;
    }
    final NewTopic newTopic = new NewTopic(topicName, 1, replicationFactor);
    // Later puts overwrite earlier ones: compact alone gives compact, delete alone gives delete
    // plus retention, and both give compact,delete plus retention. For example, 86400 seconds
    // becomes retention.ms 86400000.
    newTopic.configs(new HashMap<String, String>() {{
      if (compact) {
        put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT);
      }
      if (delete) {
        put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_DELETE);
        put(TopicConfig.RETENTION_MS_CONFIG, String.valueOf(TimeUnit.SECONDS.toMillis(deleteRetentionSecs)));
      }
      if (compact && delete) {
        put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT + "," + TopicConfig.CLEANUP_POLICY_DELETE);
      }
      // Roll a new segment every day
      put(TopicConfig.SEGMENT_MS_CONFIG, String.valueOf(TimeUnit.DAYS.toMillis(1)));
    }});
    final CreateTopicsResult result = adminClient.createTopics(Collections.singleton(newTopic));
    // Waiting on all() makes any creation failure surface as an ExecutionException, which the
    // caller rethrows.
    if (shouldBlock) {
      result.all().get();
    }
  }

  /**
   * Queries both index stores through the running streams instance and raises each counter to the
   * largest stored index. For example, stored values 1, 4 and 2 give 4, so the next new key gets
   * 5. The counters only ever rise, so a larger in-memory value is kept.
   */
  private void populateMaxIndex(KafkaStreams kstreams) {
    KeyValueIterator<String, Integer> producerStoreKeyIterator = kstreams
            .store(StoreQueryParameters.fromNameAndType("producer-metrics-keys-index",
                    QueryableStoreTypes.<String, Integer>keyValueStore()))
            .all();
    producerStoreKeyIterator.forEachRemaining(keyValue -> {
      if (topicMaxIndex.get() < keyValue.value) {
        topicMaxIndex.set(keyValue.value);
      }
    });
    // Store iterators hold resources until closed, so each one is closed after the scan.
    producerStoreKeyIterator.close();

    KeyValueIterator<String, Integer> consumerStoreKeyIterator = kstreams
            .store(StoreQueryParameters.fromNameAndType("consumer-metrics-keys-index",
                    QueryableStoreTypes.<String, Integer>keyValueStore()))
            .all();

    consumerStoreKeyIterator.forEachRemaining(keyValue -> {
      if (topicGroupMaxIndex.get() < keyValue.value) {
        topicGroupMaxIndex.set(keyValue.value);
      }
    });
    consumerStoreKeyIterator.close();
    populated = true;
  }

  private void addProducerTopology(StreamsBuilder builder) {
    // Registered by name so both the key transformer and the TTL processor can connect to the same
    // index store.
    builder.addStateStore(Stores.keyValueStoreBuilder(Stores.persistentKeyValueStore("producer-metrics-keys-index"),
            Serdes.String(), Serdes.Integer())
            .withCachingEnabled()
    );

    String producerMetricsTopic = System.getProperty(PROPERTY_PRODUCER_METRICS_TOPIC, DEFAULT_PRODUCER_METRICS_TOPIC);
    // The record key is taken as the topic name by TopicKeyTransformer.
    KStream<String, MonitoringProducerMetrics> prodMetricsStream = builder.stream(producerMetricsTopic, Consumed.with(Serdes.String(), new MonitoringProducerMetricsSerde()));
    // Passing the store name connects the index store to this transformer; without it,
    // getStateStore in init would fail.
    KStream<Integer, MonitoringProducerMetrics> indexedStream = prodMetricsStream
            .transform(() -> new TopicKeyTransformer("producer-metrics-keys-index"),
                    "producer-metrics-keys-index");

    // One aggregate store per granularity: 30 seconds and 15 minutes
    indexedStream
            .flatMap((topicIdx, metrics) -> LatencyMetricsProcessor.flattenProducerMetricsRecord(topicIdx, metrics, 30))
            .groupByKey(Grouped.with(Serdes.String(), new ProducerMetricSerde()))
            .reduce(ProducerMetric::aggregate,
                    Materialized.<String, ProducerMetric>as(Stores.persistentKeyValueStore("smm-producer-table-30s"))
                          .withKeySerde(Serdes.String())
                            .withValueSerde(new ProducerMetricSerde()));

    // Same chain as the 30-second one but with 900-second buckets. flatMap changes the key to
    // index:bucket, so grouping repartitions the entries, and reduce merges every entry of one
    // bucket with ProducerMetric::aggregate.
    indexedStream
            .flatMap((topicIdx, metrics) -> LatencyMetricsProcessor.flattenProducerMetricsRecord(topicIdx, metrics, 900))
            .groupByKey(Grouped.with(Serdes.String(), new ProducerMetricSerde()))
            .reduce(ProducerMetric::aggregate,
                    Materialized.<String, ProducerMetric>as(Stores.persistentKeyValueStore("smm-producer-table-15m"))
                            .withKeySerde(Serdes.String())
                            .withValueSerde(new ProducerMetricSerde()));

    // The TTL processor gets the records only to run on this stream's tasks with access to all
    // three stores; its work happens in its punctuator.
    indexedStream
            .process(() -> new TTLProcessor<>(
                            "smm-producer-table-30s",
                            "smm-producer-table-15m",
                            "producer-metrics-keys-index"),
                    "smm-producer-table-30s",
                    "smm-producer-table-15m",
                    "producer-metrics-keys-index");
  }

  private void addConsumerTopology(StreamsBuilder builder) {
    // Consumer counterpart of the producer index store, holding keys of topic, group and
    // partition.
    builder.addStateStore(Stores.keyValueStoreBuilder(Stores.persistentKeyValueStore("consumer-metrics-keys-index"),
            Serdes.String(), Serdes.Integer())
            .withCachingEnabled()
    );

    String consumerMetricsTopic = System.getProperty(PROPERTY_CONSUMER_METRICS_TOPIC, DEFAULT_CONSUMER_METRICS_TOPIC);

    KStream<String, MonitoringConsumerMetrics> consumerMetricsStream = builder.stream(consumerMetricsTopic, Consumed.with(Serdes.String(), new MonitoringConsumerMetricsSerde()));

    // Each distinct topic, group and partition gets its own integer index, so groups reading the
    // same partition are aggregated separately.
    KStream<Integer, MonitoringConsumerMetrics> indexedStream = consumerMetricsStream
            .transform(() -> new TopicGroupKeyTransformer("consumer-metrics-keys-index"),
                    "consumer-metrics-keys-index");

    // Unlike the producer side, both consumer aggregate stores turn on caching explicitly.
    indexedStream
            .flatMap((topicGroupIdx, metrics) -> LatencyMetricsProcessor.flattenConsumerMetricsRecord(topicGroupIdx, metrics, 30))
            .groupByKey(Grouped.with(Serdes.String(), new ConsumerMetricSerde()))
            .reduce(ConsumerMetric::aggregate,
                    Materialized.<String, ConsumerMetric>as(Stores.persistentKeyValueStore("smm-consumer-table-30s"))
                            .withKeySerde(Serdes.String())
                            .withValueSerde(new ConsumerMetricSerde())
                            .withCachingEnabled());

    indexedStream
            .flatMap((topicGroupIdx, metrics) -> LatencyMetricsProcessor.flattenConsumerMetricsRecord(topicGroupIdx, metrics, 900))
            .groupByKey(Grouped.with(Serdes.String(), new ConsumerMetricSerde()))
            .reduce(ConsumerMetric::aggregate,
                    Materialized.<String, ConsumerMetric>as(Stores.persistentKeyValueStore("smm-consumer-table-15m"))
                            .withKeySerde(Serdes.String())
                            .withValueSerde(new ConsumerMetricSerde())
                            .withCachingEnabled());

    // The consumer TTL processor expires both consumer aggregate stores against the consumer index
    // store.
    indexedStream
            .process(() -> new TTLProcessor<>(
                            "smm-consumer-table-30s",
                            "smm-consumer-table-15m",
                            "consumer-metrics-keys-index"),
                    "smm-consumer-table-30s",
                    "smm-consumer-table-15m",
                    "consumer-metrics-keys-index");
  }

  /**
   * Builds a new topology on every call, both pipelines in one application, and returns the
   * instance without starting it.
   */
  private KafkaStreams getKstreams() {
    StreamsBuilder builder = new StreamsBuilder();

    addProducerTopology(builder);
    addConsumerTopology(builder);

    return new KafkaStreams(builder.build(), getStreamSettings(kafkaBootstrapServers));
  }

  private void closeKStreams() {
    // Waits up to five seconds for the streams threads to stop.
    kstreams.close(Duration.ofSeconds(5));
  }

  /**
   * The granularity keys, in seconds, must match the bucket sizes and store names used in the
   * topologies, otherwise queries would reach the wrong or a missing store.
   */
  static void createLatencyMetricStore() {

    // granularity in seconds -> aggregate store name
    Map<Integer, String> granularityProducerMetricsStores = new HashMap<>();
    granularityProducerMetricsStores.put(30,
            "smm-producer-table-30s");
    granularityProducerMetricsStores.put(900,
            "smm-producer-table-15m");

    Map<Integer, String> granularityConsumerMetricsStores = new HashMap<>();
    granularityConsumerMetricsStores.put(30,
            "smm-consumer-table-30s");
    granularityConsumerMetricsStores.put(900,
            "smm-consumer-table-15m");

    latencyMetricStore = new KStreamLatencyMetricStore(
            processor.kstreams,
            granularityProducerMetricsStores,
            granularityConsumerMetricsStores);
  }

  /* kstreams settings */
  Properties getStreamSettings(String kafkaBootstrapServers) {
    // Config properties are added last, so they override the bootstrap servers, application id and
    // state directory set here.
    final Properties settings = new Properties();

    settings.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrapServers);
    settings.put(StreamsConfig.APPLICATION_ID_CONFIG, DEFAULT_APPLICATION_ID);
    if (config.getLatencyMetricsStorage() != null) {
      settings.put(StreamsConfig.STATE_DIR_CONFIG, config.getLatencyMetricsStorage());
    }
    if (config.getProperties() != null) {
      settings.putAll(config.getProperties());
    }
    return settings;
  }

  /**
   * Emits one entry per epoch second in the record, keyed index:bucket. For example, second 125
   * falls in bucket 120 at 30-second granularity and in bucket 0 at 900-second granularity.
   * Seconds that share a bucket give equal keys, which the downstream reduce merges. A null record
   * gives an empty list.
   */
  protected static List<KeyValue<String, ProducerMetric>> flattenProducerMetricsRecord (Integer topicIndex, MonitoringProducerMetrics producerMetrics, int granularity) {
    List<KeyValue<String, ProducerMetric>> metricElements = new ArrayList<>();
    if (producerMetrics == null) {
      return metricElements;
    }
    producerMetrics.getCountsByEpochSecond().forEach((epochSecond, count) -> {
      long roundedSecond = epochSecond / granularity * granularity;
      metricElements.add(KeyValue.pair(topicIndex + ":" + roundedSecond, new ProducerMetric(roundedSecond, count.intValue())));
    });

    return metricElements;
  }

  /**
   * Works like the producer version, but each entry carries the count, minimum, maximum and summed
   * latency for its second, plus the record's client id.
   */
  protected static List<KeyValue<String, ConsumerMetric>> flattenConsumerMetricsRecord(int topicGroupIndex, MonitoringConsumerMetrics consumerMetrics, int granularity) {
    List<KeyValue<String, ConsumerMetric>> flattenedRecords = new ArrayList<>();

    if (consumerMetrics == null) {
      return flattenedRecords;
    }

    String clientId = consumerMetrics.getClientId();
    consumerMetrics.getAllLatencyCountsByEpochSecond().forEach((epochSecond, tsLatencyCounts) -> {
      long roundedEpochSecond = epochSecond / granularity * granularity;
      flattenedRecords.add(KeyValue.pair(topicGroupIndex + ":" + roundedEpochSecond,
              new ConsumerMetric(roundedEpochSecond, tsLatencyCounts.getCount(),
                      tsLatencyCounts.getMinLatency(), tsLatencyCounts.getMaxLatency(),
                      tsLatencyCounts.getTotalLatencySum(), clientId)));
    });

    return flattenedRecords;
  }

  /**
   * An inner class so it can use the processor's shared counters, the populated flag and the
   * current streams instance. Indexes start at 1 because the counter starts at 0 and is
   * incremented before use.
   */
  class TopicGroupKeyTransformer implements Transformer<String, MonitoringConsumerMetrics, KeyValue<Integer, MonitoringConsumerMetrics>> {

    /**
     * Maps each topic:group:partition key to an integer index.
     */
    KeyValueStore<String, Integer> topicGroupIndexStore;
    final String topicGroupIndexStoreName;

    TopicGroupKeyTransformer(String topicGroupIndexStoreName) {
      this.topicGroupIndexStoreName = topicGroupIndexStoreName;
    }

    @Override
    public void init(ProcessorContext processorContext) {
      this.topicGroupIndexStore = (KeyValueStore<String, Integer>) processorContext.getStateStore(topicGroupIndexStoreName);
    }

    @Override
    public KeyValue<Integer, MonitoringConsumerMetrics> transform(String topic, MonitoringConsumerMetrics metrics) {
      // Returning null from transform emits nothing, so records without a value are dropped.
      if (metrics == null) {
        return null;
      }
      // For example, topic orders, group g1 and partition 3 give the key orders:g1:3.
      String topicGroupKey = topic + ":" + metrics.getGroupId() + ":" + metrics.getPartition();
      Integer index = topicGroupIndexStore.get(topicGroupKey);
      if (index == null) {
        // Before the first new index is given out, the counters are raised past every index
        // already restored into the stores, so no index is reused.
        if (!populated) {
          // populate max index before assigning a new index.
          populateMaxIndex(kstreams);
        }
        index = topicGroupMaxIndex.incrementAndGet();
        topicGroupIndexStore.put(topicGroupKey, index);
      }
      return KeyValue.pair(index, metrics);
    }

    @Override
    public void close() {
      // We don't close core kstream transform primitives like statestore etc. We just close non required native resources.
      // Right now not applicable here.
    }
  }

  /**
   * Producer counterpart of TopicGroupKeyTransformer, keyed by topic and partition alone, for
   * example orders:0.
   */
  class TopicKeyTransformer implements Transformer<String, MonitoringProducerMetrics, KeyValue<Integer, MonitoringProducerMetrics>> {

    KeyValueStore<String, Integer> topicIndexStore;
    final String topicIndexStoreName;

    TopicKeyTransformer(String topicIndexStoreName) {
      this.topicIndexStoreName = topicIndexStoreName;
    }

    @Override
    public void init(ProcessorContext processorContext) {
      this.topicIndexStore = (KeyValueStore<String, Integer>) processorContext.getStateStore(topicIndexStoreName);
    }

    @Override
    public KeyValue<Integer, MonitoringProducerMetrics> transform(String topic, MonitoringProducerMetrics metrics) {
      if (metrics == null) {
        return null;
      }
      String topicKey = topic + ":" + metrics.getPartition();
      Integer index = topicIndexStore.get(topicKey);
      if (index == null) {
        if (!populated) {
          populateMaxIndex(kstreams);
        }
        index = topicMaxIndex.incrementAndGet();
        topicIndexStore.put(topicKey, index);
      }
      return KeyValue.pair(index, metrics);
    }

    @Override
    public void close() {
      // We don't close core kstream transform primitives like statestore etc. We just close non required native resources.
      // Right now not applicable here.
    }
  }

  /**
   * Holds no per-record logic; it exists to schedule expiry over one aggregate-store pair and its
   * index store.
   */
  class TTLProcessor<V> implements Processor<Integer, V> {

    private ProcessorContext context;
    private KeyValueStore<String, V> stateStore30sec;
    private KeyValueStore<String, V> stateStore15min;
    private KeyValueStore<String, Integer> indexStore;


    private final String storeName30sec;
    private final String storeName15min;
    private final String indexStoreName;

    TTLProcessor(String storeName30sec, String storeName15min, String indexStoreName) {
      this.storeName30sec = storeName30sec;
      this.storeName15min = storeName15min;
      this.indexStoreName = indexStoreName;
    }

    public void init(ProcessorContext processorContext) {
      this.context = processorContext;
      stateStore30sec = (KeyValueStore<String, V>) context.getStateStore(storeName30sec);
      stateStore15min = (KeyValueStore<String, V>) context.getStateStore(storeName15min);
      indexStore = (KeyValueStore<String, Integer>) context.getStateStore(indexStoreName);
      // Runs on stream time, so it only fires as records advance the time. The cutoff is the
      // timestamp in seconds minus the TTL: at 1,000,000 ms with a 900-second TTL the cutoff is
      // 100, so entries index:0 through index:100 are removed.
      this.context.schedule(Duration.ofMillis(triggerFrequencyInMs), PunctuationType.STREAM_TIME, timestamp -> {
        int expiryTime15mStore = (int) TimeUnit.MILLISECONDS.toSeconds(timestamp) - ttlAge15mStoreInSecs;
        delete(stateStore15min, indexStore, expiryTime15mStore);
        int expiryTime30sStore = (int) TimeUnit.MILLISECONDS.toSeconds(timestamp) - ttlAge30sStoreInSecs;
        delete(stateStore30sec, indexStore, expiryTime30sStore);
      });
    }

    /**
     * Takes each index in the index store and deletes every metrics entry in the key range from
     * index:0 to index:expiryTime. One log line is written per index and store on every run.
     */
    private void delete(KeyValueStore<String, V> metricsStore, KeyValueStore<String, Integer> indexStore, int expiryTime) {
      KeyValueIterator<String, Integer> topicPartitionIterator = indexStore.all();
      topicPartitionIterator.forEachRemaining(keyValue -> {
        LOG.info("Expiring the events from {} till {} to the index {}", metricsStore.name(), new Date(TimeUnit.SECONDS.toMillis(expiryTime)), keyValue.key);
        // Both range bounds are inclusive under the KeyValueStore contract, so a bucket equal to
        // the cutoff is also removed.
        KeyValueIterator<String, V> iterator = metricsStore.range(keyValue.value + ":" + "0", keyValue.value + ":" + expiryTime);
        while (iterator.hasNext()) {
          KeyValue<String, V> nextValue = iterator.next();
          metricsStore.delete(nextValue.key);
        }
        // The per-index iterator is closed before the next index is read, so only one range
        // iterator is open at a time.
        iterator.close();
      });
      topicPartitionIterator.close();
    }

    /**
     * Records need no handling; expiry is driven only by the punctuator scheduled in init.
     */
    @Override
    public void process(Integer integer, V o) {
      // No implementation required
    }

    @Override
    public void close() {
      // No implementation required
    }
  }

}

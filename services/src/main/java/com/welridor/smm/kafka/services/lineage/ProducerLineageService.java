/*
 * Finds which producers write to a topic, or to one of its partitions, by asking
 * KafkaMetricsApiClient on each partition leader host. Responses sit in an async Caffeine cache
 * keyed by leader host plus topic name. Leader hosts come from TopicManagementService metadata.
 * The topic-wide call loads from every distinct leader host concurrently and merges the producer
 * sets per partition, while the partition call loads from that partition's leader only. Load
 * failures are unwrapped and rethrown as InvalidConfigException, InvalidKafkaMetricsApiResponse or
 * RuntimeException.
 */
package com.welridor.smm.kafka.services.lineage;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welridor.smm.kafka.common.config.KafkaMetricsApiClientConfig;
import com.welridor.smm.kafka.common.entities.KafkaProducer;
import com.welridor.smm.kafka.common.entities.KafkaTopic;
import com.welridor.smm.kafka.common.entities.KafkaTopicPartition;
import com.welridor.smm.kafka.common.entities.TopicPartitionsToProducers;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.common.errors.InvalidKafkaMetricsApiResponse;
import com.welridor.smm.kafka.services.management.TopicManagementService;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import static java.lang.String.format;
import static java.util.stream.Collectors.toSet;

@Singleton
public class ProducerLineageService implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(ProducerLineageService.class);

  private final TopicManagementService topicManagementService;
  private final KafkaMetricsApiClient kafkaMetricsApiClient;
  /**
   * Keys pair the host with the topic, so responses from different leader hosts for the same topic
   * are cached separately; the cache is assigned once, from the constructor.
   */
  private AsyncLoadingCache<PartitionLeaderHostAndTopicName, TopicLineagesResponse> cache;

  @Inject
  public ProducerLineageService(TopicManagementService topicManagementService,
                                KafkaMetricsApiClient kafkaMetricsApiClient,
                                @Nullable KafkaMetricsApiClientConfig kafkaMetricsApiClientConfig) {
    this.topicManagementService = topicManagementService;
    this.kafkaMetricsApiClient = kafkaMetricsApiClient;
    initCache((kafkaMetricsApiClientConfig != null)
      ? kafkaMetricsApiClientConfig.getProperties() : ImmutableMap.of());
  }

  /**
   * A null or empty map uses both defaults. Values go through toString before Integer.parseInt, so
   * String or numeric config values both work; for example "30000" becomes 30000 ms. A non-numeric
   * value throws NumberFormatException during construction.
   */
  private void initCache(Map<String, Object> properties) {
    int expirationMillis = CollectionUtils.isEmpty(properties)
      ? KafkaMetricsApiClientConfig.CACHE_EXPIRATION_MILLIS_DEFAULT.intValue()
      : Integer.parseInt(properties.getOrDefault("cache_expiration_millis",
      KafkaMetricsApiClientConfig.CACHE_EXPIRATION_MILLIS_DEFAULT.toString()).toString());

    int maxSize = CollectionUtils.isEmpty(properties) ? KafkaMetricsApiClientConfig.CACHE_MAXIMUM_SIZE_DEFAULT.intValue()
      : Integer.parseInt(properties.getOrDefault("cache_maximum_size",
      KafkaMetricsApiClientConfig.CACHE_MAXIMUM_SIZE_DEFAULT.toString()).toString());

    LOG.info("Initializing Lineage Cache with expiration: {} ms, max. entries: {}!",
      expirationMillis, maxSize);

    // Entries expire a fixed time after loading, however often they are read, and are evicted once
    // maxSize is exceeded; recordStats feeds getCacheStats.
    cache = Caffeine.newBuilder()
      .expireAfterWrite(Duration.ofMillis(expirationMillis))
      .maximumSize(maxSize)
      .recordStats()
      .buildAsync((key) -> {
        PartitionLeaderHostAndTopicName partitionLeaderHostAndTopicName =
          (PartitionLeaderHostAndTopicName) key;
        // The loader runs asynchronously. Any exception the client throws completes the future
        // exceptionally and reaches callers as the cause of an ExecutionException.
        return kafkaMetricsApiClient.getLineageForTopic(
          partitionLeaderHostAndTopicName.getTopicName(),
          partitionLeaderHostAndTopicName.getPartitionLeaderHost());
      });
  }

  /**
   * Resolves the partition's leader host, then loads or reuses that host's lineage for the whole
   * topic and picks this partition's producers, or an empty set. Concurrent callers with the same
   * key share one pending load.
   */
  public Set<KafkaProducer> connectedProducers(KafkaTopicPartition topicPartition)
    throws InvalidConfigException, InvalidKafkaMetricsApiResponse {

    String partitionLeaderHost = fetchTopicPartitionLeaderHost(topicPartition);

    try {
      TopicLineagesResponse lineages = cache.get(new PartitionLeaderHostAndTopicName(
          partitionLeaderHost, topicPartition.getTopic().getName())).get();
      return lineages.getPartitionToProducers().getOrDefault(topicPartition, Collections.emptySet());
    } catch (ExecutionException e) {
      // processAndThrowExceptions always throws, so the return after the try is never reached at
      // run time.
      processAndThrowExceptions(e.getCause());
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so code further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }

    return Collections.emptySet();
  }

  /**
   * Example: host a leads partitions 0 and 2 and host b leads partition 1, giving two cache
   * lookups. Their per-partition producer sets are unioned, so a producer reported by both hosts
   * for the same partition appears once.
   */
  public TopicPartitionsToProducers connectedProducers(KafkaTopic topic)
    throws InvalidConfigException, InvalidKafkaMetricsApiResponse {

    Map<KafkaTopicPartition, Set<KafkaProducer>> partitionToProducers = new ConcurrentHashMap<>();
    Set<String> hosts = fetchTopicPartitionLeaderHosts(topic);
    // Java cannot create a generic array directly, so a raw CompletableFuture array is used, sized
    // to the number of distinct hosts.
    CompletableFuture<TopicLineagesResponse>[] lineagesFutures = new CompletableFuture[hosts.size()];

    int i = 0;
    for (String host : hosts) {
      lineagesFutures[i++] = cache.get(new PartitionLeaderHostAndTopicName(host, topic.getName()));
    }

    try {
      // If any host's load fails, get throws here before merging, so no partial result is
      // returned.
      CompletableFuture.allOf(lineagesFutures).get();

      for (CompletableFuture<TopicLineagesResponse> lineagesFuture : lineagesFutures) {
        // Every future has already completed after allOf, so these get calls return at once.
        lineagesFuture.get().getPartitionToProducers()
                .forEach((key, value) -> partitionToProducers
                  .computeIfAbsent(key, x -> new HashSet<>())
                          .addAll(value));
      }

    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      processAndThrowExceptions(e.getCause());
    }

    return new TopicPartitionsToProducers(partitionToProducers);
  }

  @VisibleForTesting
  public CacheStats getCacheStats() {
    return cache.synchronous().stats();
  }

  @Data
  @AllArgsConstructor
  private static final class PartitionLeaderHostAndTopicName {
    private final String partitionLeaderHost;
    private final String topicName;
  }

  /**
   * Collects the distinct leader hosts over all partitions and throws IllegalArgumentException
   * when there are none.
   */
  private Set<String> fetchTopicPartitionLeaderHosts(KafkaTopic topic) {
    Set<String> hosts =
                    topicManagementService
                            .topicInfo(topic.getName())
                            .partitions()
                            .stream()
                            .map(topicPartitionInfo -> topicPartitionInfo.leader().host())
                            .collect(toSet());
    if (CollectionUtils.isEmpty(hosts)) {
      throw new IllegalArgumentException(format("Could not find a single partition for Topic: %s", topic.getName()));
    }
    return hosts;
  }

  /**
   * Picks the leader host of the partition whose number matches, and throws
   * IllegalArgumentException when the topic metadata lacks that partition.
   */
  private String fetchTopicPartitionLeaderHost(KafkaTopicPartition topicPartition) {
    Optional<String> hostOptional =
                    topicManagementService
                            .topicInfo(topicPartition.getTopic().getName())
                            .partitions()
                            .stream()
                            .filter(
                              topicPartitionInfo -> topicPartitionInfo.partition() == topicPartition.getPartition())
                            .map(topicPartitionInfo -> topicPartitionInfo.leader().host())
                            .findFirst();
    if (!hostOptional.isPresent()) {
      throw new IllegalArgumentException(format("The requested partition: %s in topic: %s is not present!",
              topicPartition.getPartition(), topicPartition.getTopic()));
    }

    return hostOptional.get();
  }

  /**
   * Always throws. The new exceptions carry only the cause's message, without attaching the
   * original exception.
   */
  private void processAndThrowExceptions(Throwable cause)
          throws InvalidConfigException, InvalidKafkaMetricsApiResponse {
    if (cause instanceof InvalidConfigException) {
      throw new InvalidConfigException(cause.getMessage());
    }
    if (cause instanceof InvalidKafkaMetricsApiResponse) {
      throw new InvalidKafkaMetricsApiResponse(cause.getMessage());
    }
    throw new RuntimeException(cause.getMessage());
  }

  @Override
  public void close() throws Exception {
    // cleanUp runs the cache's pending maintenance, such as removing expired entries.
    cache.synchronous().cleanUp();
  }
}

/*
 * Acts as the REST client for the Streams Replication Manager (SRM) service and turns its JSON
 * answers into stats and timeline DTOs for clusters and topics. Each public fetch method first
 * checks that the config, HTTP client and AdminClient are all present. It then builds a "/v2" URL
 * against the active SRM host and reads the response into a typed object. Any failed request moves
 * the shared host index to the next configured host before the error is rethrown. Calls aimed at
 * the colocated cluster resolve its alias once: the Kafka cluster id comes from AdminClient, and
 * SRM's cluster-info endpoint maps that id to the alias, which is then cached in a volatile field.
 */
package com.welridor.smm.kafka.services.replication;

import com.google.common.annotations.VisibleForTesting;
import com.welridor.smm.kafka.common.config.StreamsReplicationManagerAuthConfig;
import com.welridor.smm.kafka.common.config.StreamsReplicationManagerConfig;
import com.welridor.smm.kafka.services.SSLReverseProxy;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.replication.core.ClusterReplicationStats;
import com.welridor.smm.kafka.services.replication.core.ClusterReplicationStatsEntry;
import com.welridor.smm.kafka.services.replication.core.TimelineMetricEntry;
import com.welridor.smm.kafka.services.replication.core.TimelineMetrics;
import com.welridor.smm.kafka.services.replication.core.TopicReplicationStats;
import com.welridor.smm.kafka.services.replication.core.TopicReplicationStatsEntry;
import com.welridor.smm.kafka.services.replication.dtos.ClusterInfoDTO;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicTimelineMetricsDTO;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.uri.internal.JerseyUriBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StreamsReplicationManagerService implements Service {

  public static final Logger LOG = LoggerFactory.getLogger(StreamsReplicationManagerService.class);
  /**
   * Bounds the describeCluster call to 15000 ms on the Kafka side, which matches the 15-second
   * wait in getOrFetchColocatedClusterAlias.
   */
  public static final DescribeClusterOptions DESCRIBE_CLUSTER_OPTIONS =
      new DescribeClusterOptions().timeoutMs(15000);
  public static final String CLUSTER_ID_ERROR_MSG = "Failed to fetch kafkaClusterId from SRMServicce!";
  public static final String SRM_NOT_CONFIGURED_ERROR_MSG = "Streams Replication Manager (SRM) is not configured";
  public static final String REPLICATIONS = "/replications";
  /**
   * Cache for the alias; null or empty means not yet resolved. It is read without a lock, so two
   * threads may both fetch it, and each simply writes what SRM returned.
   */
  private volatile String colocatedClusterAlias = null;
  private StreamsReplicationManagerConfig streamsReplicationManagerConfig;
  /**
   * SRM "host:port" entries in configured order; hostCount is their size, and activeHostIndex
   * always stays in the range 0 to hostCount - 1.
   */
  private List<String> hosts;
  private int hostCount;
  private AtomicInteger activeHostIndex;
  protected Client client;
  protected AdminClient adminClient;

  @Inject
  public StreamsReplicationManagerService(@Nullable StreamsReplicationManagerConfig streamsReplicationManagerConfig,
                                          AdminClient adminClient) {
    // Builds the HTTP client from the config properties only when a config exists. A null config
    // passes a null client, which the next constructor accepts because it returns before checking
    // the client.
    this(streamsReplicationManagerConfig,
        streamsReplicationManagerConfig == null ? null : SSLReverseProxy.createClient(streamsReplicationManagerConfig.getProperties()),
        adminClient
    );
  }

  @VisibleForTesting
  public StreamsReplicationManagerService(StreamsReplicationManagerConfig streamsReplicationManagerConfig,
                                          Client client,
                                          AdminClient adminClient) {
    // Returns early and leaves every field null, so isStreamsReplicationManagerConfigured() is
    // false and each fetch throws InvalidConfigException. The adminClient argument is not kept, so
    // close() does not close it.
    if (streamsReplicationManagerConfig == null) {
      LOG.info("Streams Replication Manager is not configured");
      return;
    }

    // Once a config is present, a client is mandatory, because every request is built from it.
    Objects.requireNonNull(client, "Client must be configured");

    this.streamsReplicationManagerConfig = streamsReplicationManagerConfig;
    this.client = client;
    this.adminClient = adminClient;
    // Without a hostPorts list, falls back to a single host and port pair. With the list, it is
    // split on commas and empty pieces are dropped, so "a:1,,b:2" yields two hosts, while ""
    // yields none and fails the check below.
    if (streamsReplicationManagerConfig.getHostPorts() == null) {
      hosts = Collections.singletonList(streamsReplicationManagerConfig.getHost() +
              ':' + streamsReplicationManagerConfig.getPort());
    } else {
      hosts = Arrays.stream(streamsReplicationManagerConfig.getHostPorts().split(","))
            .filter(s -> ! s.isEmpty())
            .collect(Collectors.toList());
    }
    hostCount = hosts.size();
    if (hostCount == 0) {
      throw new IllegalArgumentException("streamsReplicationManagerConfig.host must " +
                      "contain a list of SRM Service URIs");
    }
    // Requests start at the first listed host.
    activeHostIndex = new AtomicInteger(0);

    StreamsReplicationManagerAuthConfig authConfig = streamsReplicationManagerConfig.getAuthConfig();
    // Registers basic auth on the shared client, so every later request carries the credentials.
    if (authConfig != null && authConfig.isUseBasicAuth()) {
      client.register(HttpAuthenticationFeature.basic(authConfig.getUsername(), authConfig.getPassword()));
    }

    // Resolves the alias eagerly but only logs a failure, so construction still succeeds when
    // Kafka or SRM is down. The field stays unset, and the next call that needs the alias tries
    // again.
    try {
      //Try to initialize colocated kafka cluster alias
      getOrFetchColocatedClusterAlias();
    } catch (Exception e) {
      LOG.warn("Error while initializing colocated Kafka cluster alias!", e);
    }
  }

  public boolean isStreamsReplicationManagerConfigured() {
    // All three collaborators must be non-null; with a null config, the constructor leaves each of
    // them null.
    return this.streamsReplicationManagerConfig != null && this.adminClient != null && this.client != null;
  }

  /**
   * Fetches {@code ClusterReplicationStats} (from Streams Replication Manager (SRM), for the colocated Kafka Cluster
   *
   * @param timeSpan used to define a time period for which SRM should provide stats data.
   */
  public ClusterReplicationStatsDTO clusterReplicationStatsForColocatedCluster(final TimeSpan timeSpan) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();

    // Throws a RuntimeException instead of InvalidConfigException if the alias cannot be resolved.
    String targetCluster = getOrFetchColocatedClusterAlias();
    return clusterReplicationStats(targetCluster, timeSpan);
  }

  /**
   * Fetches {@code ClusterReplicationStats} (from Streams Replication Manager (SRM), for all clusters in the cluster
   *
   * @param timeSpan used to define a time period for which SRM should provide stats data.
   */
  public ClusterReplicationStatsDTO clusterReplicationStats(final TimeSpan timeSpan) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();

    // A null target leaves out the "targets" filter, so SRM reports replications for every target.
    return clusterReplicationStats(null, timeSpan);
  }

  /**
   * Fetches {@code TopicReplicationStats} (from Streams Replication Manager (SRM), for
   * topics replicated from given cluster to the colocated Kafka Cluster
   *
   * @param sourceClusterName cluster name from which replication data will be fetched.
   * @param timeSpan used to define a time period for which SRM should provide stats data.
   */
  public TopicReplicationStatsDTO topicReplicationStatsForColocatedCluster(final String sourceClusterName, final TimeSpan timeSpan) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();

    String targetCluster = getOrFetchColocatedClusterAlias();
    return topicReplicationStats(sourceClusterName, targetCluster, timeSpan);
  }

  /**
   * Same data as topicReplicationStatsWithoutTimeLineMetrics, with the colocated cluster's alias
   * as the target; it returns the raw per-topic map rather than a DTO.
   */
  public Map<String, TopicReplicationStatsEntry> topicReplicationStatsWithoutTimelineMetricsForColocatedCluster(
      final String sourceClusterName, final TimeSpan timeSpan) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();

    String targetCluster = getOrFetchColocatedClusterAlias();
    return topicReplicationStatsWithoutTimeLineMetrics(sourceClusterName, targetCluster, timeSpan);
  }

  /**
   * Fetches {@code TopicTimelineMetrics} (from Streams Replication Manager (SRM), for the given topic name in colocated
   * cluster with timeSpan
   *
   * @param downStreamTopicName topic at the down stream side
   * @param timeSpan used to define a time period for which SRM should provide stats data.
   */
  public TopicTimelineMetricsDTO topicTimelineMetricsForColocatedCluster(String downStreamTopicName,
                                                                          final TimeSpan timeSpan) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();
    // The called method repeats the validation, so the check here only makes a failure happen
    // earlier.
    return topicTimelineMetrics(downStreamTopicName, timeSpan);
  }

  /**
   * Fetches {@code TopicTimelineMetricsDTO} (from Streams Replication Manager (SRM)
   * for the given topicName in colocated cluster with given timeSpan
   *
   * @param downstreamTopicName topic name of downstream cluster
   * @param timeSpan used to define a time period for which SRM should provide stats data.
   */
  public TopicTimelineMetricsDTO topicTimelineMetrics(String downstreamTopicName, final TimeSpan timeSpan)
                      throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();

    String targetCluster = getOrFetchColocatedClusterAlias();
    // The colocated form of the topic-metrics path carries only the target alias and the
    // downstream topic, not a source cluster. Latency and byte rate are two separate SRM requests.
    final Map<Long, Double> replicationLatencyTimelineMetrics = timelineMetrics(
            buildURLForTopicTimelineMetricForColocatedCluster(targetCluster, downstreamTopicName, "replication-latency-ms"),
            timeSpan);

    final Map<Long, Double> throughputLatencyTimelineMetrics = timelineMetrics(
            buildURLForTopicTimelineMetricForColocatedCluster(targetCluster, downstreamTopicName, "byte-rate"),
            timeSpan);

    // The colocated flag is true because the target here is always the resolved colocated alias.
    return TopicTimelineMetricsDTO.from(replicationLatencyTimelineMetrics, throughputLatencyTimelineMetrics, true);
  }

  /**
   * Fetches {@code TopicTimelineMetricsDTO} (from Streams Replication Manager (SRM)
   * for the given topicName across clusters with given timeSpan
   *
   * @param sourceCluster cluster from which replication is being done
   * @param targetCluster actual target cluster on which topic is being created
   * @param upstreamTopicName topic in upstream side
   * @param timeSpan used to define a time period for which SRM should provide stats data.
   */
  public TopicTimelineMetricsDTO topicTimelineMetrics(String sourceCluster, String targetCluster,
                             String upstreamTopicName, final TimeSpan timeSpan) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();

    final Map<Long, Double> replicationLatencyTimelineMetrics = timelineMetrics(
        buildURLForTopicTimelineMetric(sourceCluster, targetCluster, upstreamTopicName,
                              "replication-latency-ms"), timeSpan);

    final Map<Long, Double> throughputLatencyTimelineMetrics = timelineMetrics(
        buildURLForTopicTimelineMetric(sourceCluster, targetCluster, upstreamTopicName,
                              "byte-rate"), timeSpan);

    // The flag is true only when the given target equals the colocated alias, which may trigger
    // the alias lookup if it is not cached yet.
    return TopicTimelineMetricsDTO.from(replicationLatencyTimelineMetrics, throughputLatencyTimelineMetrics,
                       targetCluster.equals(getOrFetchColocatedClusterAlias()));
  }

  /**
   * Fetches {@code TopicReplicationStats} (from Streams Replication Manager (SRM)
   * across given source and target cluster with given timeSpan
   *
   * @param sourceClusterName cluster from which replication is happening
   * @param targetClusterName cluster to which replication is happening
   * @param timeSpan used to define a time period for which SRM should provide stats data.
   */
  public Map<String, TopicReplicationStatsEntry> topicReplicationStatsWithoutTimeLineMetrics(
      final String sourceClusterName, final String targetClusterName, final TimeSpan timeSpan) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();

    // The anonymous subclass keeps the full generic map type at runtime, so the JSON reader can
    // build TopicReplicationStatsEntry values instead of plain maps.
    GenericType<HashMap<String, TopicReplicationStatsEntry>> topicReplicationStatsType =
        new GenericType<HashMap<String, TopicReplicationStatsEntry>>() {
        };
    // For example, source "east" and target "west" request "/remote-topics/east/west" with the
    // time span as query parameters.
    return fetchFromSrmService(
        String.format("/remote-topics/%s/%s", sourceClusterName, targetClusterName),
        timeSpan,
        topicReplicationStatsType);
  }

  /**
   * Fetches {@code TopicReplicationStats} (from Streams Replication Manager (SRM)
   * across given source and target cluster with given timeSpan
   *
   * @param sourceClusterName cluster from which replication is happening
   * @param targetClusterName cluster to which replication is happening
   * @param timeSpan used to define a time period for which SRM should provide stats data.
   */
  public TopicReplicationStatsDTO topicReplicationStats(
      final String sourceClusterName, final String targetClusterName, final TimeSpan timeSpan) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();

    // Makes three SRM requests in sequence: per-topic stats, then cluster-level latency and
    // byte-rate timelines. A failure in any of them aborts the whole call.
    Map<String, TopicReplicationStatsEntry> replicationStatsByTopic =
        topicReplicationStatsWithoutTimeLineMetrics(sourceClusterName, targetClusterName, timeSpan);
    TopicReplicationStats topicReplicationStats = new TopicReplicationStats(replicationStatsByTopic);
    final Map<Long, Double> replicationLatencyTimelineMetrics = timelineMetrics(
        buildURLForTimelineMetric(sourceClusterName, targetClusterName, "replication-latency-ms"), timeSpan);

    final Map<Long, Double> throughputLatencyTimelineMetrics = timelineMetrics(
        buildURLForTimelineMetric(sourceClusterName, targetClusterName, "byte-rate"), timeSpan);

    // Argument order here is throughput before latency, the reverse of the
    // TopicTimelineMetricsDTO.from calls above.
    return TopicReplicationStatsDTO.from(topicReplicationStats, throughputLatencyTimelineMetrics,
                        replicationLatencyTimelineMetrics,
                        targetClusterName.equals(getOrFetchColocatedClusterAlias()));
  }

  private ClusterReplicationStatsDTO clusterReplicationStats(final String targetCluster, final TimeSpan timeSpan)
      throws InvalidConfigException {
    GenericType<HashMap<String, ClusterReplicationStatsEntry>> clusterReplicationStatsType =
        new GenericType<HashMap<String, ClusterReplicationStatsEntry>>() {
        };

    // For target "west" the path becomes "/replications?targets=west". buildURL then appends the
    // time parameters to that existing query.
    String path = targetCluster != null ? REPLICATIONS + "?targets=" + targetCluster : REPLICATIONS;
    Map<String, ClusterReplicationStatsEntry> clusterReplicationStatsEntryMap =
        fetchFromSrmService(path, timeSpan, clusterReplicationStatsType);
    // Reuses the cached alias to mark which entries concern the colocated cluster.
    return ClusterReplicationStatsDTO.from(new ClusterReplicationStats(clusterReplicationStatsEntryMap), getOrFetchColocatedClusterAlias());
  }

  /**
   * Takes no time span, so the URL gets no time query parameters. The
   * getOrFetchColocatedClusterAlias lookup goes through here.
   */
  protected ClusterInfoDTO clusterInfo(String kafkaClusterId) throws InvalidConfigException {
    validateStreamsReplicationManagerConfig();
    GenericType<ClusterInfoDTO> clusterInfoType = new GenericType<ClusterInfoDTO>() {};
    return fetchFromSrmService(String.format("/cluster-info/%s", kafkaClusterId), clusterInfoType);
  }

  /**
   * Keys each metric point by the midpoint of its time range, with its average as the value.
   * Collectors.toMap throws IllegalStateException if two entries share a midpoint.
   */
  private Map<Long, Double> timelineMetrics(String url, final TimeSpan timeSpan) {
    final TimelineMetrics timelineMetrics = fetchFromSrmService(url, timeSpan, TimelineMetrics.class);

    return timelineMetrics
        .metrics()
        .stream()
        .collect(Collectors.toMap(entry -> entry
            .range().midpoint(), TimelineMetricEntry::avg));
  }

  /**
   * This overload and the next two adapt a Class or GenericType into the function form used by the
   * two core fetch methods below.
   */
  private <T> T fetchFromSrmService(String path, TimeSpan timeSpan, Class<T> respClass) {
    return fetchFromSrmService(path, timeSpan, b -> b.get(respClass));
  }

  protected <T> T fetchFromSrmService(String path, TimeSpan timeSpan, GenericType<T> respType) {
    return fetchFromSrmService(path, timeSpan, b -> b.get(respType));
  }

  protected <T> T fetchFromSrmService(String path, GenericType<T> respType) {
    return fetchFromSrmService(path, b -> b.get(respType));
  }

  /**
   * Catches any failure, including HTTP and response-parsing errors, moves to the next host and
   * rethrows unchanged. The current call is not retried, so only later calls use the new host.
   */
  private <T> T fetchFromSrmService(String path, TimeSpan timeSpan, Function<Invocation.Builder, T> toResponse) {
    try {
      return toResponse.apply(createRequest(path, timeSpan));
    } catch (Throwable t) {
      rotateActiveHost();
      throw t;
    }
  }

  private <T> T fetchFromSrmService(String path, Function<Invocation.Builder, T> toResponse) {
    try {
      return toResponse.apply(createRequest(path));
    } catch (Throwable t) {
      rotateActiveHost();
      throw t;
    }
  }

  private Invocation.Builder createRequest(String path, final TimeSpan timeSpan) {
    // A fresh target is built per request, because the active host can change between calls.
    return client.target(buildURL(path, timeSpan)).request();
  }

  private Invocation.Builder createRequest(String path) {
    return client.target(buildURL(path)).request();
  }

  private String buildURLForTimelineMetric(String sourceClusterName, String targetClusterName, String metricName) {
    return String.format("/cluster-metrics/%s/%s/%s", sourceClusterName, targetClusterName, metricName);
  }

  private String buildURLForTopicTimelineMetric(String sourceCluster, String targetCluster, String topicName,
                                  String metricName) {
    return String.format("/topic-metrics/%s/%s/%s/%s", sourceCluster, targetCluster, topicName, metricName);
  }

  private String buildURLForTopicTimelineMetricForColocatedCluster(String targetCluster, String downstreamTopicName,
                                                      String metricName) {
    return String.format("/topic-metrics/%s/%s/%s", targetCluster, downstreamTopicName, metricName);
  }

  /**
   * A preset time period wins and is sent as "minutes". Otherwise the explicit start and end
   * milliseconds are sent as "from" and "to".
   */
  private URI buildURL(String path, final TimeSpan timeSpan) {
    JerseyUriBuilder uriBuilder = getSRMUriBuilder(path);
    if (timeSpan.timePeriod() != null) {
      uriBuilder.queryParam("minutes", timeSpan.timePeriod().minutes());
    } else {
      uriBuilder.queryParam("from", timeSpan.startTimeMs());
      uriBuilder.queryParam("to", timeSpan.endTimeMs());
    }
    return uriBuilder.build();
  }

  private URI buildURL(String path) {
    JerseyUriBuilder uriBuilder = getSRMUriBuilder(path);
    return uriBuilder.build();
  }

  private JerseyUriBuilder getSRMUriBuilder(String path) {
    JerseyUriBuilder uriBuilder = new JerseyUriBuilder();
    uriBuilder.uri(
      String.format("%s://%s/v2%s",
        streamsReplicationManagerConfig.getProtocol(),
        getActiveHost(), path));
    return uriBuilder;
  }

  private String getActiveHost() {
    // A single host needs no index lookup.
    if (hostCount == 1) {
      return hosts.get(0);
    }
    return hosts.get(activeHostIndex.get());
  }

  /**
   * Only multi-host setups rotate; the index wraps, so with three hosts index 2 becomes 0.
   * getAndUpdate makes each concurrent failure advance exactly one step, so two simultaneous
   * failures skip a host.
   */
  private void rotateActiveHost() {
    if (hostCount > 1) {
      // Bump up activeHostIndex
      activeHostIndex.getAndUpdate((operand) -> (operand + 1) % hostCount);
    }
  }

  /**
   * Reads the volatile field once into a local, so the check and the return see the same value.
   * Resolution takes the Kafka cluster id, waiting at most 15 seconds, then asks SRM's
   * cluster-info endpoint for the matching alias. Every failure is wrapped in an unchecked
   * RuntimeException, so callers receive neither ExecutionException nor TimeoutException.
   */
  private String getOrFetchColocatedClusterAlias() {
    String colocatedClusterAliasTemp = colocatedClusterAlias;
    if (StringUtils.isEmpty(colocatedClusterAliasTemp)) {
      try {
        String kafkaClusterId = adminClient.describeCluster(DESCRIBE_CLUSTER_OPTIONS)
                                           .clusterId()
                                           .get(15, TimeUnit.SECONDS);
        ClusterInfoDTO clusterInfoDTO = clusterInfo(kafkaClusterId);
        // A null DTO would otherwise cause a NullPointerException on the next line; here it
        // becomes a descriptive error.
        if (clusterInfoDTO == null) {
          throw new RuntimeException(CLUSTER_ID_ERROR_MSG + " Null response received when fetching clusterInfo from SRM API!");
        }

        String clusterAliasFromSRM = clusterInfoDTO.getClusterAlias();
        // A null or empty alias from SRM is returned but counts as unresolved, so the next call
        // fetches it again.
        this.colocatedClusterAlias = clusterAliasFromSRM;
        colocatedClusterAliasTemp = clusterAliasFromSRM;
      } catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, so code further up can still see the
        // interruption.
        Thread.currentThread().interrupt();
        throw new RuntimeException(CLUSTER_ID_ERROR_MSG, e);
      } catch (InvalidConfigException e) {
        throw new RuntimeException(SRM_NOT_CONFIGURED_ERROR_MSG, e);
      } catch (ExecutionException e) {
        // Unwraps to the real cause of the failed cluster-id future.
        throw new RuntimeException(CLUSTER_ID_ERROR_MSG, e.getCause());
      } catch (TimeoutException | ProcessingException e) {
        throw new RuntimeException(CLUSTER_ID_ERROR_MSG, e);
      }
    }
    return colocatedClusterAliasTemp;
  }

  private void validateStreamsReplicationManagerConfig() throws InvalidConfigException {
    // Callers receive the checked InvalidConfigException, unlike the unchecked errors from alias
    // resolution.
    if(!isStreamsReplicationManagerConfigured()) {
      throw new InvalidConfigException(SRM_NOT_CONFIGURED_ERROR_MSG);
    }
  }

  @Override
  public void close() {
    // The HTTP client is closed only on a fully configured instance, while any stored AdminClient
    // is closed regardless.
    if (isStreamsReplicationManagerConfigured()) {
      client.close();
    }
    if (adminClient != null) {
      adminClient.close();
    }
  }

}

/*
 * Sends consumer-group metrics through a firehose client to the SMON role's listener. At
 * construction, the SMON host is taken from the "/cm/service/roles" listing and its port from that
 * role's config, and the client is built from both while the write lock is held. emitMetrics keeps
 * only the two known consumer-group metric names, groups their values by category and by (cluster,
 * service, group) attributes, wraps them in one AgentMsg and sends it under the read lock. If a
 * push throws, the SMON settings are fetched again and the push is retried once.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.cloudera.cmon.firehose.BasicFirehoseClient;
import com.cloudera.cmon.firehose.event.AgentMsg;
import com.cloudera.cmon.firehose.event.EntityTypeUpdate;
import com.cloudera.cmon.firehose.event.EntityTypeUpdateEntry;
import com.cloudera.cmon.firehose.event.MetricValue;
import com.cloudera.cmon.firehose.event.RoleUpdate;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.management.cm.KafkaClusterInfoService;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricsEmitter;
import com.welridor.smm.kafka.services.metric.MetricsStoreApiClient;
import com.welridor.smm.kafka.services.metric.cm.pojo.RoleConfigResponse;
import com.welridor.smm.kafka.services.metric.cm.pojo.RolesResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Singleton;

import org.apache.kafka.common.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * A single instance shares one firehose client across callers. The read-write lock lets many sends
 * run at once, while a refresh replaces the host, port and client exclusively.
 */
@Singleton
public class CMMetricsEmitter implements MetricsEmitter, Configurable {

  private static final Logger LOG = LoggerFactory.getLogger(CMMetricsEmitter.class);
  /**
   * 10 * 1000 = 10000, used when the metrics config has no timeout key. It is passed as the third
   * argument of the BasicFirehoseClient constructor.
   */
  private static final Integer DEFAULT_CONSUMER_EMISSION_TIMEOUT = 10 * 1000;
  private static final String CM_METRICS_EMIT_CONSUMER_METRICS_TIMEOUT = "cm.metrics.emit.consumer.metrics.timeout";
  private static final String CM_METRICS_SERVICE_NAME_PROPERTY = "cm.metrics.service.name";
  /**
   * Maps each accepted incoming metric name to the name written out, e.g.
   * "stats(kafka_consumer_group_lag_rate, counter)" is sent as "kafka_consumer_group_lag_count". A
   * metric whose name is missing here or in the category map is dropped.
   */
  private static final Map<String, String> CONSUMER_METRIC_NAME = ImmutableMap.<String, String>builder()
      .put("stats(kafka_consumer_group_lag_rate, counter)", "kafka_consumer_group_lag_count")
      .put("stats(kafka_consumer_group_committed_offset_rate, counter)", "kafka_consumer_group_committed_offset_count")
      .build();
  /**
   * Gives the entity type each accepted metric is filed under. Both entries share
   * KAFKA_CONSUMER_GROUP, so a push currently builds at most one EntityTypeUpdate.
   */
  private static final Map<String, String> CONSUMER_METRIC_CATEGORY = ImmutableMap.<String, String>builder()
      .put("stats(kafka_consumer_group_lag_rate, counter)", "KAFKA_CONSUMER_GROUP")
      .put("stats(kafka_consumer_group_committed_offset_rate, counter)", "KAFKA_CONSUMER_GROUP")
      .build();
  /**
   * The write lock is held while the host, port and client are refreshed. The read lock is held to
   * check and to use the client.
   */
  private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private final MetricsStoreApiClient metricsStoreApiClient;
  private final Integer consumerMetricsEmissionTimeout;
  /**
   * Not final because each refresh replaces it. It stays null if the first configuration fails.
   * Once set, it never returns to null, since configureFireHoseClient either assigns a client or
   * throws.
   */
  private BasicFirehoseClient firehoseClient;

  private String smonHost;
  private Integer smonPort;
  private String clusterName;
  private String serviceName;
  private String roleName;

  public CMMetricsEmitter(MetricsStoreApiClient metricsStoreApiClient,
                          KafkaMetricsConfig metricsConfig,
                          KafkaClusterInfoService clusterInfoService) {
      this(metricsStoreApiClient, metricsConfig, clusterInfoService, null);
  }

  /**
   * Allows a test to supply its own {@link BasicFirehoseClient}; when it is null a client is built
   * from the SMON host and port fetched from CM.
   */
  @VisibleForTesting
  public CMMetricsEmitter(MetricsStoreApiClient metricsStoreApiClient,
                          KafkaMetricsConfig metricsConfig,
                          KafkaClusterInfoService clusterInfoService,
                          BasicFirehoseClient firehoseClient) {
    this.metricsStoreApiClient = metricsStoreApiClient;
    // Cluster, service and role names are read once here and reused for every push. A retry does
    // not refresh them.
    this.serviceName = clusterInfoService.getServiceName();
    this.clusterName = clusterInfoService.getClusterName();
    this.roleName = clusterInfoService.getRoleName();
    // The value under the timeout key is cast to Integer. The default applies only when the key is
    // absent.
    this.consumerMetricsEmissionTimeout = (Integer) metricsConfig.getConfig().getOrDefault(CM_METRICS_EMIT_CONSUMER_METRICS_TIMEOUT, DEFAULT_CONSUMER_EMISSION_TIMEOUT);
    // A failure is logged and swallowed so construction still succeeds. The client then stays
    // null, the first push throws IllegalStateException, and emitMetrics repeats this
    // configuration before retrying.
    try {
      configureSmonProperties(firehoseClient);
    } catch (Exception e) {
      LOG.error("Error while trying to fetch SMON host and port!", e);
    }
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }

  private void checkMetricsConfig(CmServerClientConfig config) {
    if (config == null || CollectionUtils.isEmpty(config.getConfig()) || !config.getConfig().containsKey(CM_METRICS_SERVICE_NAME_PROPERTY)) {
      throw new IllegalArgumentException("KafkaMetricsConfig's config needs to contain the " +
              "following property: " + CM_METRICS_SERVICE_NAME_PROPERTY);
    }
  }

  /**
   * Holds the write lock throughout, so no send sees a half-updated host, port and client. The
   * order is host, then port lookup, then client build. Any failure is rethrown wrapped in a
   * RuntimeException, and finally releases the lock.
   */
  private void configureSmonProperties(BasicFirehoseClient firehoseClient) {
    Lock writeLock = readWriteLock.writeLock();
    writeLock.lock();
    try {
      RolesResponse rolesResponse = metricsStoreApiClient.apiGet("/cm/service/roles", ImmutableMap.of("contentType",
              "application/json"), RolesResponse.class);
      if (rolesResponse == null) {
        throw new RuntimeException("Null response received while trying to fetch SMON host from cm's path: \"/cm/service/roles\"");
      }
      String smonRoleNameFromResponse = null;
      String smonHostNameFromResponse = null;
      // Only the first role of type SERVICEMONITOR is used; later ones are ignored.
      for (RolesResponse.Role role : rolesResponse.getItems()) {
        if ("SERVICEMONITOR".equals(role.getType())) {
          smonRoleNameFromResponse = role.getName();
          smonHostNameFromResponse = role.getHostRef().getHostname();
          break;
        }
      }
      // A missing name or host is an error, and so is an items list with no SERVICEMONITOR role.
      if (smonRoleNameFromResponse == null || smonHostNameFromResponse == null) {
        throw new RuntimeException("Could not determine either the roleName or the host of ServiceMonitor " +
                "from API response: \"/cm/service/roles\"");
      }
      this.smonHost = smonHostNameFromResponse;
      configureSmonPort(smonRoleNameFromResponse);
      configureFireHoseClient(firehoseClient);
    } catch (Exception e) {
      throw new RuntimeException("Error while trying to fetch Metrics frmon Smon!", e);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Must run after smonHost and smonPort are set, because a built client takes both. When a client
   * is supplied, those fields are not used. IOException from construction is wrapped so it
   * surfaces through configureSmonProperties.
   */
  private void configureFireHoseClient(BasicFirehoseClient firehoseClient) {
    try {
      // use the provided client if there is one, otherwise build a client for the SMON host and port
      this.firehoseClient = firehoseClient != null ? firehoseClient : new BasicFirehoseClient(smonHost, smonPort,
              consumerMetricsEmissionTimeout);
    } catch (IOException e) {
      throw new RuntimeException("Error while initalizing BasicFirehoseClient!", e);
    }
  }

  /**
   * Reads the role's FULL config view and takes the port from the first firehose_listen_port
   * entry.
   */
  private void configureSmonPort(String smonRoleName) {
    try {
      Integer smonPortFromResponse = null;
      RoleConfigResponse roleConfigResponse = metricsStoreApiClient.apiGet(
              "/cm/service/roles/" + smonRoleName + "/config",
              ImmutableMap.of("contentType", "application/json", "view", "FULL"),
              RoleConfigResponse.class);
      for (RoleConfigResponse.RoleConfig config : roleConfigResponse.getItems()) {
        if ("firehose_listen_port".equals(config.getName())) {
          // An explicit value overrides the default, e.g. value null and default "1234" gives port
          // 1234. A non-numeric string makes Integer.valueOf throw NumberFormatException, which
          // the catch below turns into the port error.
          smonPortFromResponse = config.getValue() != null ? Integer.valueOf(config.getValue()) : Integer.valueOf(config.getDefaultValue());
          break;
        }
      }
      if (smonPortFromResponse == null) {
        throw new RuntimeException("Could not determine the port of ServiceMonitor from API response: \"" +
                "/cm/service/roles/" + smonRoleName + "\"/config");
      }
      this.smonPort = smonPortFromResponse;
    } catch (RuntimeException e) {
      throw new RuntimeException("Error while trying to fetch SMON port, from CM API path: \"" +
              "/cm/service/roles/" + smonRoleName + "/config\"");
    }
  }

  @Override
  public boolean emitMetrics(Map<MetricDescriptor, Long> metrics) throws Exception {
    // Passing null means a retry builds its own client from the refreshed host and port.
    return emitMetrics(metrics, null);
  }

  @VisibleForTesting
  public boolean emitMetrics(Map<MetricDescriptor, Long> metrics, BasicFirehoseClient basicFirehoseClient) throws Exception {
    try {
      return pushMetricsIntoCm(metrics, this.clusterName, this.serviceName, this.roleName);
    } catch (Exception e) {
      // on failure, fetch the smon settings again and retry once
      configureSmonProperties(basicFirehoseClient);
      // This second attempt is not caught, so a second failure reaches the caller.
      return pushMetricsIntoCm(metrics, this.clusterName, this.serviceName, this.roleName);
    }
  }

  /**
   * Checks the client under the read lock, then builds the message without locking, since that
   * step reads only the arguments and constant maps. Returns true whenever it does not throw,
   * including when nothing matched and nothing was sent.
   */
  private boolean pushMetricsIntoCm(Map<MetricDescriptor, Long> metrics,
                                    String clusterName, String serviceName, String roleName) throws IOException {
    Lock readLock = this.readWriteLock.readLock();
    readLock.lock();
    try {
      if (firehoseClient == null) {
        throw new IllegalStateException("There was an error while intializing FirehoseClient therefore " +
          "metric emission is impossible!");
      }
    } finally {
      readLock.unlock();
    }
    // Nested grouping: category, then entity attributes, then the values in the order the metrics
    // map yields them.
    Map<String, Map<ConsumerMetricAttributes, List<MetricValue>>> transformMap = new HashMap<>();
    metrics.forEach((metricDescriptor, value) -> {
      String name = metricDescriptor.metricName().getName();
      String category = CONSUMER_METRIC_CATEGORY.get(name);
      String metricNameToWrite = CONSUMER_METRIC_NAME.get(name);
      if (category != null && metricNameToWrite != null) {
        transformMap.computeIfAbsent(category, k -> new HashMap<>());
        Map<String, String> queryTags = metricDescriptor.queryTags();
        // Entities are keyed by cluster, service and the "group" query tag. For example, lag and
        // committed offset for group g1 both land in the list for (cluster, service, g1) and
        // become one entity.
        ConsumerMetricAttributes attributes = new ConsumerMetricAttributes(clusterName, serviceName,
            queryTags.get("group"));
        transformMap.get(category).computeIfAbsent(attributes, k -> new LinkedList<>());
        transformMap.get(category).get(attributes).add(
            MetricValue.newBuilder()
                .setName(metricNameToWrite)
                .setValue(value)
                .build()
        );
      }
    });

    List<EntityTypeUpdate> entityTypeUpdates = new LinkedList<>();
    // Builds one EntityTypeUpdate per category with one entry per attributes key. New entities may
    // be created, and existing ones are never deleted.
    transformMap.forEach((category, entityMap) -> {
      List<EntityTypeUpdateEntry> entities = new LinkedList<>();
      entityMap.forEach((attributes, metricValues) -> {
        entities.add(
            EntityTypeUpdateEntry.newBuilder()
                .setAttributes(attributes.asAttributeMap())
                .setMetrics(metricValues)
                .build()
        );
      });


      entityTypeUpdates.add(
          EntityTypeUpdate.newBuilder()
              .setCreateNewEntities(true)
              .setDeleteOldEntities(false)
              .setEntityType(category)
              .setEntities(entities)
              .build()
      );
    });

    // Nothing is sent when no metric matched the two known names.
    if (!entityTypeUpdates.isEmpty()) {
      // Whole seconds since the epoch; integer division truncates, e.g. 12345 ms becomes 12.
      long timestamp = System.currentTimeMillis() / 1000;
      AgentMsg msg = AgentMsg.newBuilder()
              .setRoleMetrics(Collections.singletonList(
                      RoleUpdate.newBuilder()
                      .setEntityTypeUpdates(entityTypeUpdates)
                      .setServiceType("KAFKA") // metrics are always written to the KAFKA service
                      .setServiceName(serviceName)
                      .setRolename(roleName)
                      .setRoletype("KAFKA_BROKER")
                      .setMetrics(Collections.emptyList())
                      .setDirUpdates(Collections.emptyList())
                      .setFlumeUpdates(Collections.emptyList())
                      .setTsSecs(timestamp)
                      .build()))
              // the remaining fields are filled with placeholder values
              .setTsSecs(timestamp)
              .setHostname("dummy")
              .setHostId("dummy")
              .setActivityUpdates(Collections.emptyList())
              .setAttemptMetrics(Collections.emptyList())
              .setServiceUpdates(Collections.emptyList())
              .build();
      // The lock is taken again rather than held from the null check, so a refresh may swap the
      // client in between. The send then uses whichever non-null client is current.
      Lock sendReadLock = this.readWriteLock.readLock();
      sendReadLock.lock(); // use read-lock so more senders can execute concurrently
      try {
        this.firehoseClient.send(msg);
      } finally {
        sendReadLock.unlock();
      }
    }

    return true;
  }

  /**
   * Key for grouping metric values into entities. equals and hashCode both cover all three fields
   * and must stay in step with each other.
   */
  private static class ConsumerMetricAttributes {
    private final String clusterName;
    private final String serviceName;
    private final String kafkaConsumerGroup;

    ConsumerMetricAttributes(String clusterName, String serviceName, String kafkaConsumerGroup) {
      this.clusterName = clusterName;
      this.serviceName = serviceName;
      this.kafkaConsumerGroup = kafkaConsumerGroup;
    }

    /**
     * Builds the attribute map sent with each entity. ImmutableMap rejects null values, so each
     * field must be non-null here.
     */
    public Map<String, String> asAttributeMap() {
      ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.<String, String>builder()
          .put("clusterName", clusterName)
          .put("serviceName", serviceName)
          .put("kafkaConsumerGroup", kafkaConsumerGroup);
      return mapBuilder.build();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ConsumerMetricAttributes that = (ConsumerMetricAttributes) o;
      // Compares field by field with equals, which expects all three fields to be non-null.
      return clusterName.equals(that.clusterName) && serviceName.equals(that.serviceName) && kafkaConsumerGroup.equals(that.kafkaConsumerGroup);
    }

    @Override
    public int hashCode() {
      return Objects.hash(clusterName, serviceName, kafkaConsumerGroup);
    }
  }
}

package com.welridor.smm.kafka.webservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.common.config.AlertConfig;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.common.config.KafkaConnectConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsApiClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.common.config.KafkaManagementConfig;
import com.welridor.smm.kafka.common.config.StreamsReplicationManagerConfig;
import com.welridor.smm.kafka.monitoring.processor.config.LatencyMetricsConfig;
import com.welridor.smm.kafka.notification.api.NotifierProvidersConfig;
import com.welridor.smm.kafka.services.security.AuthorizerConfiguration;

import io.dropwizard.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the web service, read from its YAML file (see conf/smm.yaml).
 */
public class SmmConfiguration extends Configuration {

    /**
     * Copied by SmmModule into the alert config, the latency metrics config and the AdminClient
     * config, so all three reach the same cluster.
     */
    @JsonProperty
    private String kafkaBootstrapServers;

    /** Extra AdminClient settings under the key "properties". */
    @JsonProperty
    private Map<String, Object> kafkaAdminClient = new HashMap<>();

    /**
     * Required: SmmModule adds the bootstrap servers to it without a null check.
     */
    @JsonProperty
    private AlertConfig alertConfig;

    @JsonProperty
    private NotifierProvidersConfig notifierProvidersConfig;

    @JsonProperty
    private KafkaManagementConfig kafkaManagementConfig;

    /**
     * Required for the same reason as alertConfig: SmmModule sets the bootstrap servers on it.
     */
    @JsonProperty
    private LatencyMetricsConfig latencyMetricsConfig;

    @JsonProperty
    private KafkaMetricsConfig kafkaMetricsConfig;

    @JsonProperty
    private CmServerClientConfig cmServerClientConfig;

    /** Absent: Streams Replication Manager is not configured. */
    @JsonProperty
    private StreamsReplicationManagerConfig streamsReplicationManagerConfig;

    /** Absent: Kafka Connect is not configured. */
    @JsonProperty
    private KafkaConnectConfig kafkaConnectConfig;

    /** The folder of the NiFi flow files offered as Stateless NiFi connector templates; absent: none. */
    @JsonProperty
    private String nifiFlowsPath;

    /** Configs set on every Stateless NiFi connector sample. */
    @JsonProperty
    private Map<String, String> nifiConnectorDefaultConfig = new HashMap<>();
    /** Absent: lineage (the brokers' Kafka Metrics API) is not configured. */
    @JsonProperty
    private KafkaMetricsApiClientConfig kafkaMetricsApiClientConfig;

    /** Absent: no authorizer, every user may describe everything (an unsecured run). */
    @JsonProperty
    private AuthorizerConfiguration authorizerConfiguration;

    public String getKafkaBootstrapServers() {
        return kafkaBootstrapServers;
    }

    /**
     * Not null when the key is absent from the YAML, as the field starts as an empty map.
     */
    public Map<String, Object> getKafkaAdminClient() {
        return kafkaAdminClient;
    }

    public AlertConfig getAlertConfig() {
        return alertConfig;
    }

    public NotifierProvidersConfig getNotifierProvidersConfig() {
        return notifierProvidersConfig;
    }

    public KafkaManagementConfig getKafkaManagementConfig() {
        return kafkaManagementConfig;
    }

    public LatencyMetricsConfig getLatencyMetricsConfig() {
        return latencyMetricsConfig;
    }

    public KafkaMetricsConfig getKafkaMetricsConfig() {
        return kafkaMetricsConfig;
    }

    public CmServerClientConfig getCmServerClientConfig() {
        return cmServerClientConfig;
    }

    public StreamsReplicationManagerConfig getStreamsReplicationManagerConfig() {
        return streamsReplicationManagerConfig;
    }

    public KafkaConnectConfig getKafkaConnectConfig() {
        return kafkaConnectConfig;
    }

    /**
     * Null selects NifiNoOpProvider in SmmModule.
     */
    public String getNifiFlowsPath() {
        return nifiFlowsPath;
    }

    /**
     * An empty map when the key is absent, as the field starts as one.
     */
    public Map<String, String> getNifiConnectorDefaultConfig() {
        return nifiConnectorDefaultConfig;
    }

    public KafkaMetricsApiClientConfig getKafkaMetricsApiClientConfig() {
        return kafkaMetricsApiClientConfig;
    }

    /**
     * Null selects NoopAuthorizer in SmmModule.
     */
    public AuthorizerConfiguration getAuthorizerConfiguration() {
        return authorizerConfiguration;
    }
}

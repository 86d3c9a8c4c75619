/*
 * Supplies the Guice bindings that every service and resource of the web service injects.
 * configure() binds the Dropwizard ObjectMapper, a singleton in-memory StorageManager, the cache
 * and consumer-group implementations, and installs MetricsModule. Each @Provides method hands out
 * a section of SmmConfiguration, read when it is provisioned. The alert and latency sections are
 * changed in place by adding the bootstrap servers. The optional sections may be null. The
 * AdminClient is built once from KafkaAdminClientConfig and shared by every service that injects
 * it.
 */
package com.welridor.smm.kafka.webservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.welridor.smm.kafka.common.config.AlertConfig;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.common.config.KafkaAdminClientConfig;
import com.welridor.smm.kafka.common.config.KafkaConnectConfig;
import com.welridor.smm.kafka.common.config.KafkaManagementConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsApiClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.common.config.StreamsReplicationManagerConfig;
import com.welridor.smm.kafka.monitoring.processor.config.LatencyMetricsConfig;
import com.welridor.smm.kafka.notification.api.NotifierProvidersConfig;
import com.welridor.smm.kafka.services.clients.ConsumerGroupManagementService;
import com.welridor.smm.kafka.services.clients.ConsumerGroupsService;
import com.welridor.smm.kafka.services.management.cache.broker.BrokerManagementCache;
import com.welridor.smm.kafka.services.management.cache.broker.impl.BrokerManagementCacheImpl;
import com.welridor.smm.kafka.services.management.cache.topic.TopicManagementCache;
import com.welridor.smm.kafka.services.management.cache.topic.impl.TopicManagementCacheImpl;
import com.welridor.smm.kafka.services.connect.NiFiConnectorDefaultConfig;
import com.welridor.smm.kafka.services.connect.NifiFlowProvider;
import com.welridor.smm.kafka.services.connect.NifiLocalFileProvider;
import com.welridor.smm.kafka.services.connect.NifiNoOpProvider;
import com.welridor.smm.kafka.services.metric.MetricsModule;
import com.welridor.smm.kafka.services.security.AuthorizerConfiguration;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;
import com.welridor.smm.kafka.services.security.impl.DefaultSMMAuthorizer;
import com.welridor.smm.kafka.services.security.impl.NoopAuthorizer;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.impl.memory.InMemoryStorageManager;

import io.dropwizard.setup.Environment;

import java.nio.file.Paths;

import javax.annotation.Nullable;
import javax.inject.Singleton;

import org.apache.kafka.clients.admin.AdminClient;

/**
 * Guice bindings of the web service: the parts of the configuration and the clients shared by all services.
 * Services and resources are built from their own @Inject constructors.
 */
public class SmmModule extends AbstractModule {
    /**
     * The source of every provider method below; sections are read from it on each provision, not
     * copied in the constructor.
     */
    private final SmmConfiguration configuration;
    private final Environment environment;

    public SmmModule(SmmConfiguration configuration, Environment environment) {
        this.configuration = configuration;
        this.environment = environment;
    }

    @Override
    protected void configure() {
        // Shares the environment's own mapper instance, so injected code serializes with the same
        // modules and settings as Dropwizard's environment.
        bind(ObjectMapper.class).toInstance(environment.getObjectMapper());
        // The Singleton scope gives one store per injector, so every service injecting
        // StorageManager sees the same data; an unscoped binding would give each injection point a
        // new empty store.
        bind(StorageManager.class).to(InMemoryStorageManager.class).in(Singleton.class);
        // No scope is set here, so whether one cache instance is shared depends on the
        // implementation class's own scope annotation.
        bind(BrokerManagementCache.class).to(BrokerManagementCacheImpl.class);
        bind(TopicManagementCache.class).to(TopicManagementCacheImpl.class);
        bind(ConsumerGroupsService.class).to(ConsumerGroupManagementService.class);
        // the metrics fetcher named in kafkaMetricsConfig
        install(new MetricsModule());
    }

    @Provides
    @Singleton
    AlertConfig alertConfig() {
        // @Singleton matters because this method changes the configured object: addBootstrapServer
        // runs once per injector instead of once per injection. A YAML file with no alertConfig
        // makes this throw NullPointerException when first provisioned.
        AlertConfig alertConfig = configuration.getAlertConfig();
        alertConfig.addBootstrapServer(configuration.getKafkaBootstrapServers());
        return alertConfig;
    }

    @Provides
    NotifierProvidersConfig notifierProvidersConfig() {
        return configuration.getNotifierProvidersConfig();
    }

    @Provides
    KafkaManagementConfig kafkaManagementConfig() {
        return configuration.getKafkaManagementConfig();
    }

    @Provides
    @Singleton
    LatencyMetricsConfig latencyMetricsConfig() {
        // Same pattern as alertConfig: the singleton scope makes the setter run once, copying the
        // top-level kafkaBootstrapServers into the latency section.
        LatencyMetricsConfig latencyMetricsConfig = configuration.getLatencyMetricsConfig();
        latencyMetricsConfig.setKafkaBootstrapServers(configuration.getKafkaBootstrapServers());
        return latencyMetricsConfig;
    }

    @Provides
    KafkaMetricsConfig kafkaMetricsConfig() {
        return configuration.getKafkaMetricsConfig();
    }

    @Provides
    CmServerClientConfig cmServerClientConfig() {
        return configuration.getCmServerClientConfig();
    }

    @Provides
    @Nullable
    StreamsReplicationManagerConfig streamsReplicationManagerConfig() {
        // @Nullable lets Guice inject null when the section is absent; without it Guice fails the
        // provision. Injected code must treat null as "not configured".
        return configuration.getStreamsReplicationManagerConfig();
    }

    @Provides
    @Nullable
    KafkaConnectConfig kafkaConnectConfig() {
        return configuration.getKafkaConnectConfig();
    }

    @Provides
    @Nullable
    KafkaMetricsApiClientConfig kafkaMetricsApiClientConfig() {
        return configuration.getKafkaMetricsApiClientConfig();
    }

    @Provides
    @Singleton
    NifiFlowProvider nifiFlowProvider() {
        String nifiFlowsPath = configuration.getNifiFlowsPath();
        // For example, no nifiFlowsPath gives NifiNoOpProvider, while "conf/flows" gives a
        // NifiLocalFileProvider over that folder. The singleton scope keeps one provider for the
        // whole run.
        return nifiFlowsPath == null ? new NifiNoOpProvider() : new NifiLocalFileProvider(Paths.get(nifiFlowsPath));
    }

    @Provides
    NiFiConnectorDefaultConfig nifiConnectorDefaultConfig() {
        // Unscoped, so each injection gets a new wrapper around the same configured map, which
        // defaults to an empty HashMap when the YAML omits it.
        return new NiFiConnectorDefaultConfig(configuration.getNifiConnectorDefaultConfig());
    }

    @Provides
    @Singleton
    SMMAuthorizer authorizer() {
        // With no authorizerConfiguration, NoopAuthorizer is returned. Otherwise
        // DefaultSMMAuthorizer is initialised with the section before it is handed out. The
        // singleton scope means init runs once per injector.
        AuthorizerConfiguration authorizerConfiguration = configuration.getAuthorizerConfiguration();
        if (authorizerConfiguration == null) {
            return new NoopAuthorizer();
        }
        DefaultSMMAuthorizer authorizer = new DefaultSMMAuthorizer();
        authorizer.init(authorizerConfiguration);
        return authorizer;
    }

    @Provides
    @Singleton
    KafkaAdminClientConfig kafkaAdminClientConfig() {
        // Combines the bootstrap servers with the extra kafkaAdminClient map, which is empty when
        // the YAML leaves it out.
        return new KafkaAdminClientConfig(configuration.getKafkaBootstrapServers(), configuration.getKafkaAdminClient());
    }

    @Provides
    @Singleton
    AdminClient adminClient(KafkaAdminClientConfig kafkaAdminClientConfig) {
        // One AdminClient per injector; SmmApplication fetches this same instance and closes it
        // last on stop, after the caches that use it.
        return AdminClient.create(kafkaAdminClientConfig.getConfig());
    }
}

package com.welridor.smm.kafka.webservice;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.welridor.smm.kafka.alerts.service.AlertPolicyManagementService;
import com.welridor.smm.kafka.services.lineage.KafkaMetricsApiClient;
import com.welridor.smm.kafka.services.lineage.LineageService;
import com.welridor.smm.kafka.services.lineage.ProducerLineageService;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.ETELatencyMetricsService;
import com.welridor.smm.kafka.services.connect.KafkaConnectClient;
import com.welridor.smm.kafka.services.management.NotificationQueryService;
import com.welridor.smm.kafka.services.management.NotifierManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.replication.StreamsReplicationManagerService;
import com.welridor.smm.kafka.webservice.common.KafkaConnectValidationExceptionMapper;
import com.welridor.smm.kafka.webservice.common.NifiFlowExceptionMapper;
import com.welridor.smm.kafka.webservice.common.UnavailableServiceFilter;
import com.welridor.smm.kafka.webservice.dtos.SMMVersion;
import com.welridor.smm.kafka.webservice.resources.alert.AlertPolicyManagementResource;
import com.welridor.smm.kafka.webservice.resources.alert.NotificationQueryResource;
import com.welridor.smm.kafka.webservice.resources.auth.AuthenticationResource;
import com.welridor.smm.kafka.webservice.resources.connect.KafkaConnectConfigResource;
import com.welridor.smm.kafka.webservice.resources.connect.KafkaConnectResource;
import com.welridor.smm.kafka.webservice.resources.replication.StreamsReplicationManagerConfigResource;
import com.welridor.smm.kafka.webservice.resources.replication.StreamsReplicationManagerConfigResourceV2;
import com.welridor.smm.kafka.webservice.resources.replication.StreamsReplicationManagerResource;
import com.welridor.smm.kafka.webservice.resources.replication.StreamsReplicationManagerResourceV2;
import com.welridor.smm.kafka.webservice.resources.version.VersionResource;

import io.dropwizard.Application;
import io.dropwizard.jersey.setup.JerseyEnvironment;
import io.dropwizard.lifecycle.Managed;
import io.dropwizard.setup.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import org.apache.kafka.clients.admin.AdminClient;
import org.glassfish.jersey.CommonProperties;

/**
 * Starts the web service: {@code java -jar webservice-<version>.jar server conf/smm.yaml}.
 */
public class SmmApplication extends Application<SmmConfiguration> {
    private static final String KAFKA_CONNECT_PATH = "/api/v1/admin/kafka-connect";

    Injector injector;

    public static void main(String[] args) throws Exception {
        new SmmApplication().run(args);
    }

    @Override
    public String getName() {
        return "smm";
    }

    @Override
    public void run(SmmConfiguration configuration, Environment environment) throws Exception {
        injector = Guice.createInjector(new SmmModule(configuration, environment), new AlertsModule());
        AdminClient adminClient = injector.getInstance(AdminClient.class);
        // needs the broker: creates the alerts topic and its consumers
        NotificationQueryService notificationQueryService = injector.getInstance(NotificationQueryService.class);
        // not configured: its data endpoints answer 503 themselves (ServiceUnavailableException)
        StreamsReplicationManagerService replicationService = injector.getInstance(StreamsReplicationManagerService.class);
        // needs the broker: the broker and topic caches load now and refresh every cache.refresh.interval.ms
        BrokerManagementService brokerManagementService = injector.getInstance(BrokerManagementService.class);
        TopicManagementService topicManagementService = injector.getInstance(TopicManagementService.class);
        // starts the latency metrics processor (Kafka Streams) when enable.latency.metrics.processing is on
        ETELatencyMetricsService eteLatencyMetricsService = injector.getInstance(ETELatencyMetricsService.class);
        // the metrics service starts its cache, refreshed as the fetcher's time span controller says
        MetricsService metricsService = injector.getInstance(MetricsService.class);
        // the notifiers kept in storage, with the plug-ins of providerClasses
        NotifierManagementService notifierManagementService = injector.getInstance(NotifierManagementService.class);
        // needs the broker: the alert publisher creates the alerts topic; the stored enabled policies are scheduled now,
        // their alerts go to the AlertCache NotificationQueryResource reads
        AlertPolicyManagementService alertPolicyManagementService = injector.getInstance(AlertPolicyManagementService.class);
        KafkaConnectClient connectClient = injector.getInstance(KafkaConnectClient.class);
        // lineage: producers from the brokers' Kafka Metrics API (without kafkaMetricsApiClientConfig not configured:
        // InvalidConfigException), their metrics from the metrics service, consumer groups
        injector.getInstance(LineageService.class);
        ProducerLineageService producerLineageService = injector.getInstance(ProducerLineageService.class);
        KafkaMetricsApiClient kafkaMetricsApiClient = injector.getInstance(KafkaMetricsApiClient.class);

        JerseyEnvironment jersey = environment.jersey();
        // Jersey's own Jackson provider (auto-discovered) would read untyped JSON objects of request bodies, such as a
        // connector's flow.snapshot, as Scala maps with the Scala module that kafka_2.13 brings
        jersey.property(CommonProperties.JSON_JACKSON_DISABLED_MODULES_SERVER, "DefaultScalaModule");
        jersey.register(new VersionResource(readVersion()));
        jersey.register(injector.getInstance(AuthenticationResource.class));
        jersey.register(injector.getInstance(NotificationQueryResource.class));
        jersey.register(injector.getInstance(AlertPolicyManagementResource.class));
        jersey.register(injector.getInstance(StreamsReplicationManagerConfigResource.class));
        jersey.register(injector.getInstance(StreamsReplicationManagerResource.class));
        jersey.register(injector.getInstance(StreamsReplicationManagerConfigResourceV2.class));
        jersey.register(injector.getInstance(StreamsReplicationManagerResourceV2.class));
        jersey.register(injector.getInstance(KafkaConnectConfigResource.class));
        jersey.register(injector.getInstance(KafkaConnectResource.class));

        jersey.register(new KafkaConnectValidationExceptionMapper());
        jersey.register(new NifiFlowExceptionMapper());

        if (configuration.getKafkaConnectConfig() == null) {
            // Kafka Connect is not configured: its endpoints answer 503, is-configured still answers.
            FilterRegistration.Dynamic connectUnavailable =
                    environment.servlets().addFilter("kafka-connect-unavailable", UnavailableServiceFilter.class);
            connectUnavailable.setInitParameter(UnavailableServiceFilter.SERVICE_NAME_CONFIG, "Kafka Connect");
            connectUnavailable.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true,
                    KAFKA_CONNECT_PATH + "/connectors", KAFKA_CONNECT_PATH + "/connectors/*",
                    KAFKA_CONNECT_PATH + "/connector-plugins", KAFKA_CONNECT_PATH + "/connector-plugins/*",
                    KAFKA_CONNECT_PATH + "/connector-templates", KAFKA_CONNECT_PATH + "/connector-templates/*",
                    KAFKA_CONNECT_PATH + "/connector-permissions");
        }

        environment.lifecycle().manage(new Managed() {
            @Override
            public void start() {
            }

            @Override
            public void stop() throws Exception {
                // stops the policy runs (waits for a running one) and closes the alert listeners and producer
                alertPolicyManagementService.close();
                notifierManagementService.close();
                replicationService.close();
                connectClient.close();
                notificationQueryService.close();
                eteLatencyMetricsService.close();
                producerLineageService.close();
                kafkaMetricsApiClient.close();
                metricsService.close();
                // the caches close the AdminClient they share, so they go last
                topicManagementService.close();
                brokerManagementService.close();
                adminClient.close();
            }
        });
    }

    private static SMMVersion readVersion() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = SmmApplication.class.getResourceAsStream("/smm-version.properties")) {
            properties.load(in);
        }
        return new SMMVersion(properties.getProperty("version"));
    }
}

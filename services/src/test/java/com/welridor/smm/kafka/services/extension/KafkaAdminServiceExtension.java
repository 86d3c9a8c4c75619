/*
 * A JUnit 5 extension for classes annotated with KafkaAdminServiceTest. Before all tests of such a
 * class it starts an EmbeddedKafkaCluster configured from the annotation. Over that cluster it
 * builds one AdminClient, broker and topic caches and the two management services, and keeps them
 * in the class-level store under this extension's namespace. Parameters are resolved by looking up
 * their declared type in that stored map, and every test template runs exactly once. afterAll
 * closes the services first and then stops the cluster, so beforeAll must have run before any
 * parameter is resolved.
 */
package com.welridor.smm.kafka.services.extension;

import com.welridor.smm.kafka.common.config.KafkaAdminClientConfig;
import com.welridor.smm.kafka.common.config.KafkaManagementConfig;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.cache.broker.impl.BrokerManagementCacheImpl;
import com.welridor.smm.kafka.services.management.cache.topic.impl.TopicManagementCacheImpl;
import com.welridor.smm.kafka.services.management.helper.AdminClientHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;
import org.junit.jupiter.api.extension.TestTemplateInvocationContextProvider;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * Behind {@link KafkaAdminServiceTest}: starts a real Kafka broker cluster in the test JVM once per test class and gives
 * the test methods (one invocation per {@code @TestTemplate}) its bootstrap servers ({@code String}), an {@link AdminClient},
 * and the {@link TopicManagementService} and {@link BrokerManagementService} over real caches.
 */
public class KafkaAdminServiceExtension implements BeforeAllCallback, AfterAllCallback, ParameterResolver,
        TestTemplateInvocationContextProvider {

    /**
     * Keeps the store keys "cluster" and "resolvable" apart from entries that other extensions put
     * in the same contexts.
     */
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(KafkaAdminServiceExtension.class);

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // The annotation is looked up on the test class itself, so a class without it fails before
        // any broker starts.
        KafkaAdminServiceTest settings = AnnotationSupport.findAnnotation(context.getRequiredTestClass(), KafkaAdminServiceTest.class)
                .orElseThrow(() -> new IllegalStateException("@KafkaAdminServiceTest is missing"));
        // A broker count of zero or less still starts one broker.
        int numBrokers = Math.max(1, settings.numBrokerNodes());
        Properties brokerConfig = new Properties();
        for (String entry : settings.kafkaConfig()) {
            // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives key "a" and
            // value "b=c". An entry with no '=' yields a one-element array, and reading
            // keyValue[1] then throws.
            String[] keyValue = entry.split("=", 2);
            // Both sides are trimmed, so " log.retention.hours = 5 " becomes key
            // "log.retention.hours" and value "5".
            brokerConfig.put(keyValue[0].trim(), keyValue[1].trim());
        }
        // Kafka's defaults ask for more transaction-log replicas than a single broker can hold, so
        // both are lowered to 1. putIfAbsent lets values given in kafkaConfig win.
        if (numBrokers == 1) {
            brokerConfig.putIfAbsent("transaction.state.log.replication.factor", "1");
            brokerConfig.putIfAbsent("transaction.state.log.min.isr", "1");
        }
        EmbeddedKafkaCluster cluster = new EmbeddedKafkaCluster(numBrokers, brokerConfig);
        cluster.start();
        // The bootstrap address is read only after start(), once the brokers are listening.
        String bootstrapServers = cluster.bootstrapServers();

        AdminClient adminClient = AdminClient.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers));
        AdminClientHelper helper = new AdminClientHelper(new KafkaAdminClientConfig(bootstrapServers));
        KafkaManagementConfig managementConfig = new KafkaManagementConfig(60_000L);
        // The topic cache takes the broker cache as an argument, so the broker cache is built
        // first; both caches share the one adminClient.
        BrokerManagementCacheImpl brokerCache = new BrokerManagementCacheImpl(adminClient, helper, managementConfig);
        TopicManagementCacheImpl topicCache = new TopicManagementCacheImpl(adminClient, helper, brokerCache, managementConfig);

        // Keys are exact classes, matched against a parameter's declared type. Any String
        // parameter therefore receives the bootstrap servers, and a supertype such as Object
        // matches nothing.
        Map<Class<?>, Object> resolvable = new HashMap<>();
        resolvable.put(String.class, bootstrapServers);
        resolvable.put(AdminClient.class, adminClient);
        resolvable.put(TopicManagementService.class, new TopicManagementService(topicCache));
        resolvable.put(BrokerManagementService.class, new BrokerManagementService(brokerCache));
        // This store belongs to the class-level context, so its entries live until afterAll
        // removes them.
        ExtensionContext.Store store = context.getStore(NAMESPACE);
        store.put("cluster", cluster);
        store.put("resolvable", resolvable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterAll(ExtensionContext context) throws Exception {
        ExtensionContext.Store store = context.getStore(NAMESPACE);
        // Removing the entries takes them out of the store, so a later lookup finds nothing.
        Map<Class<?>, Object> resolvable = store.remove("resolvable", Map.class);
        EmbeddedKafkaCluster cluster = store.remove("cluster", EmbeddedKafkaCluster.class);
        // The finally block stops the cluster even when closing a service throws.
        try {
            // the caches close the AdminClient they share
            ((TopicManagementService) resolvable.get(TopicManagementService.class)).close();
            ((BrokerManagementService) resolvable.get(BrokerManagementService.class)).close();
        } finally {
            cluster.stop();
        }
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
        // Lookups from a method-level context also see the class-level store. The null check
        // answers false when beforeAll stored nothing.
        Map<?, ?> resolvable = extensionContext.getStore(NAMESPACE).get("resolvable", Map.class);
        return resolvable != null && resolvable.containsKey(parameterContext.getParameter().getType());
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
        // No null check is needed here: JUnit calls resolveParameter only after supportsParameter
        // returned true for the same parameter.
        return extensionContext.getStore(NAMESPACE).get("resolvable", Map.class).get(parameterContext.getParameter().getType());
    }

    @Override
    public boolean supportsTestTemplate(ExtensionContext context) {
        // Claims every @TestTemplate in the class.
        return true;
    }

    @Override
    public Stream<TestTemplateInvocationContext> provideTestTemplateInvocationContexts(ExtensionContext context) {
        // A single anonymous context with default display name and no extra extensions, so each
        // template method runs once.
        return Stream.of(new TestTemplateInvocationContext() {
        });
    }
}

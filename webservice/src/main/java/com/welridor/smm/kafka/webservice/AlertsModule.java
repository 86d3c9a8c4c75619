package com.welridor.smm.kafka.webservice;

import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.welridor.smm.kafka.alerts.attribute.registry.ResourceAttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.BrokerAttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.ClusterAttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.ClusterReplicationAttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.ConsumerAttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.LatencyAttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.ProducerAttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.TopicAttributeRegistry;
import com.welridor.smm.kafka.alerts.bundle.PolicyComponentBundleRegistry;
import com.welridor.smm.kafka.alerts.bundle.impl.v1.PolicyComponentBundleImpl;

import javax.inject.Singleton;

/**
 * Guice bindings of the alert policies: the attribute registries of all resource types in one registry, and the
 * policy component bundles by version (version 1), registered before the policy service is built.
 * The rest (scheduler, publisher, notification task, processor, alert cache) is built from their @Inject constructors.
 */
public class AlertsModule extends AbstractModule {

    @Provides
    @Singleton
    ResourceAttributeRegistry resourceAttributeRegistry(BrokerAttributeRegistry brokerAttributeRegistry,
                                                        ClusterAttributeRegistry clusterAttributeRegistry,
                                                        TopicAttributeRegistry topicAttributeRegistry,
                                                        ProducerAttributeRegistry producerAttributeRegistry,
                                                        ConsumerAttributeRegistry consumerAttributeRegistry,
                                                        ClusterReplicationAttributeRegistry clusterReplicationAttributeRegistry,
                                                        LatencyAttributeRegistry latencyAttributeRegistry) {
        return new ResourceAttributeRegistry(ImmutableSet.of(brokerAttributeRegistry, clusterAttributeRegistry,
                topicAttributeRegistry, producerAttributeRegistry, consumerAttributeRegistry,
                clusterReplicationAttributeRegistry, latencyAttributeRegistry));
    }

    @Provides
    @Singleton
    PolicyComponentBundleRegistry policyComponentBundleRegistry(PolicyComponentBundleImpl policyComponentBundleV1) {
        PolicyComponentBundleRegistry policyComponentBundleRegistry = new PolicyComponentBundleRegistry();
        policyComponentBundleRegistry.registerPolicyComponentBundle(policyComponentBundleV1);
        return policyComponentBundleRegistry;
    }
}

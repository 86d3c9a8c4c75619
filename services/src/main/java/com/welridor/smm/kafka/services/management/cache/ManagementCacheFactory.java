package com.welridor.smm.kafka.services.management.cache;

import com.welridor.smm.kafka.services.management.cache.broker.BrokerManagementCache;
import com.welridor.smm.kafka.services.management.cache.topic.TopicManagementCache;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is a factory class for all the management cache. This is used for getting instance of all the kafka resource management cache, eg broker
 * {@link BrokerManagementCache}, topic {@link TopicManagementCache} etc.
 */
@Singleton
public class ManagementCacheFactory {

    private final BrokerManagementCache brokerManagementCache;
    private final TopicManagementCache topicManagementCache;

    /**
     * Both caches arrive by injection, and the getters return those same instances. This factory
     * never creates, replaces or closes them.
     */
    @Inject
    public ManagementCacheFactory(BrokerManagementCache brokerManagementCache,
                                  TopicManagementCache topicManagementCache) {
        this.brokerManagementCache = brokerManagementCache;
        this.topicManagementCache = topicManagementCache;
    }
    
    public BrokerManagementCache brokerManagementCache() {
        return brokerManagementCache;
    }

    public TopicManagementCache topicManagementCache() {
        return topicManagementCache;
    }
    
}

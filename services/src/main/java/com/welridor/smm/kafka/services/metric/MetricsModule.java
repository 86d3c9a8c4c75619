/*
 * Supplies Guice with a singleton MetricsFetcher and a singleton KafkaClusterInfoService, both
 * chosen by whether the configured fetcher class name equals that of CMMetricsFetcher.
 */
package com.welridor.smm.kafka.services.metric;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.management.cm.CmKafkaClusterInfoService;
import com.welridor.smm.kafka.services.management.cm.KafkaClusterInfoService;
import com.welridor.smm.kafka.services.metric.cm.CMApiClient;
import com.welridor.smm.kafka.services.metric.cm.CMMetricsEmitter;
import com.welridor.smm.kafka.services.metric.cm.CMMetricsFetcher;

import javax.inject.Singleton;

/**
 * Binds the {@link MetricsFetcher} named by {@code metricsFetcherClass} in the metrics settings, configured with their
 * properties; the CM fetcher talks to the Cloudera Manager given by the bound {@code CmServerClientConfig}.
 */
public class MetricsModule extends AbstractModule {

    @Provides
    @Singleton
    MetricsFetcher metricsFetcher(KafkaMetricsConfig config, Injector injector) throws ReflectiveOperationException {
        MetricsFetcher fetcher;
        // The CM fetcher is built by hand so that it and its emitter share the same CMApiClient
        // and KafkaClusterInfoService instances from the injector.
        if (CMMetricsFetcher.class.getName().equals(config.getMetricsFetcherClass())) {
            CMApiClient client = injector.getInstance(CMApiClient.class);
            KafkaClusterInfoService clusterInfo = injector.getInstance(KafkaClusterInfoService.class);
            fetcher = new CMMetricsFetcher(client, new CMMetricsEmitter(client, config, clusterInfo), clusterInfo);
        } else {
            // Any other class needs a no-argument constructor reachable by reflection; an unknown
            // class or an inaccessible constructor surfaces as a ReflectiveOperationException, and
            // a class that is not a MetricsFetcher fails the cast.
            fetcher = (MetricsFetcher) Class.forName(config.getMetricsFetcherClass()).getDeclaredConstructor().newInstance();
        }
        // Both paths configure the fetcher with the settings' properties before it is handed out.
        fetcher.configure(config.getConfig());
        return fetcher;
    }

    @Provides
    @Singleton
    KafkaClusterInfoService kafkaClusterInfoService(KafkaMetricsConfig config, Injector injector) {
        // Fetchers other than CM get the NO_OP cluster info service.
        return CMMetricsFetcher.class.getName().equals(config.getMetricsFetcherClass())
                ? injector.getInstance(CmKafkaClusterInfoService.class) : KafkaClusterInfoService.NO_OP;
    }
}

/*
 * Metrics fetcher for benchmarks that skips the real fetcher's collaborators, passing nulls and
 * the no-op cluster info service to its parent, and answers descriptor-supplier requests with the
 * supplier given at construction, so cache code builds the same descriptors as the benchmark data.
 */
package com.welridor.smm.kafka.benchmark;

import com.welridor.smm.kafka.services.clients.ConsumerGroupsService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.cm.KafkaClusterInfoService;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.cm.CMMetricsFetcher;

public class CMMetricsFetcherForBenchmark extends CMMetricsFetcher {

  private MetricDescriptorSupplier supplier;

  public CMMetricsFetcherForBenchmark(TopicManagementService topicManagementService,
                                      ConsumerGroupsService consumerGroupsService,
                                      MetricDescriptorSupplier supplier) {
    super(null, null, KafkaClusterInfoService.NO_OP);
    this.supplier = supplier;
  }

  @Override
  public MetricDescriptorSupplier getMetricDescriptorSupplier() {
    return supplier;
  }
}

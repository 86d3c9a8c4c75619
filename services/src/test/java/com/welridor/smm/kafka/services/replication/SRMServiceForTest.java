/*
 * Test double of the replication manager service that resolves the colocated cluster's alias on
 * first use, then asks the replication manager REST API for colocated replication stats filtered
 * to that alias. An alias lookup first reads the Kafka cluster id through the admin client, then
 * requests cluster info for that id, and caches the returned alias in a field that later calls
 * reuse. Stats are fetched from the colocated-replications path through the inherited fetch helper
 * and wrapped into a DTO tagged with the cached alias.
 */
package com.welridor.smm.kafka.services.replication;

import com.welridor.smm.kafka.common.config.StreamsReplicationManagerConfig;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.replication.core.ClusterReplicationStats;
import com.welridor.smm.kafka.services.replication.core.ClusterReplicationStatsEntry;
import com.welridor.smm.kafka.services.replication.dtos.ClusterInfoDTO;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsDTO;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.GenericType;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.jetbrains.annotations.Nullable;

public class SRMServiceForTest extends StreamsReplicationManagerService {
  /**
   * Cached alias reported by the replication manager for the cluster the admin client talks to;
   * null or empty means not yet resolved, so the next lookup fetches it again.
   */
  private String colocatedClusterAlias;

  public SRMServiceForTest(@Nullable StreamsReplicationManagerConfig streamsReplicationManagerConfig, AdminClient adminClient) {
    super(streamsReplicationManagerConfig, adminClient);
  }

  public SRMServiceForTest(StreamsReplicationManagerConfig streamsReplicationManagerConfig, Client client, AdminClient adminClient) {
    super(streamsReplicationManagerConfig, client, adminClient);
  }

  @Override
  public ClusterReplicationStatsDTO clusterReplicationStatsForColocatedCluster(TimeSpan timeSpan) throws InvalidConfigException {
    // Despite the variable name, this holds the alias returned by the replication manager, not the
    // raw Kafka cluster id.
    String kafkaClusterId = getOrFetchColocatedClusterAlias();
    return clusterReplicationStats(kafkaClusterId, timeSpan);
  }

  private ClusterReplicationStatsDTO clusterReplicationStats(String targetCluster, TimeSpan timeSpan) throws InvalidConfigException {
    GenericType<HashMap<String, ClusterReplicationStatsEntry>> clusterReplicationStatsType =
      new GenericType<HashMap<String, ClusterReplicationStatsEntry>>() {
      };

    // A null target, possible when the service reported a null alias, drops the filter and
    // requests stats for every colocated replication.
    String path = (targetCluster != null)
      ? "/colocatedReplications?targets=" + targetCluster
      : "/colocatedReplications";

    Map<String, ClusterReplicationStatsEntry> clusterReplicationStatsEntryMap =
      fetchFromSrmService(path, timeSpan, clusterReplicationStatsType);

    return ClusterReplicationStatsDTO.from(new ClusterReplicationStats(clusterReplicationStatsEntryMap), colocatedClusterAlias);
  }

  protected ClusterInfoDTO clusterInfo(String kafkaClusterId) throws InvalidConfigException {
    GenericType<ClusterInfoDTO> clusterInfoType = new GenericType<ClusterInfoDTO>() {
    };
    return fetchFromSrmService(String.format("/cluster-info/%s", kafkaClusterId), clusterInfoType);
  }

  private String getOrFetchColocatedClusterAlias() {
    // Reading the field once into a local keeps the returned value consistent even if another
    // thread writes the field during this call.
    String colocatedClusterAliasTemp = colocatedClusterAlias;

    if (StringUtils.isEmpty(colocatedClusterAliasTemp)) {
      // No locks: another thread may populate colocatedClusterAlias concurrently, in which case
      // the worst case is that the SRM APIs are called again.
      try {
        // Blocks up to 15 seconds for the cluster id; a slower broker surfaces through the
        // TimeoutException branch below.
        String kafkaClusterId = adminClient.describeCluster(DESCRIBE_CLUSTER_OPTIONS)
          .clusterId().get(15, TimeUnit.SECONDS);
        final ClusterInfoDTO clusterInfoDTO = clusterInfo(kafkaClusterId);

        if (clusterInfoDTO == null) {
          throw new RuntimeException("Failed to fetch kafkaClusterId from SRMServicce!" +
            " Null response received when fetching clusterInfo from SRM API!");
        }
        String clusterAliasFromSRM = clusterInfoDTO.getClusterAlias();
        // An empty or null alias is stored as is, so it does not count as cached and the next call
        // repeats both requests.
        colocatedClusterAlias = clusterAliasFromSRM;
        colocatedClusterAliasTemp = clusterAliasFromSRM;
      } catch (InterruptedException e) {
        // Restores the interrupt flag before converting to an unchecked exception.
        Thread.currentThread().interrupt();
        throw new RuntimeException("Failed to fetch kafkaClusterId from SRMServicce!", e);
      } catch (InvalidConfigException e) {
        throw new RuntimeException("Streams Replication Manager (SRM) is not configured", e);
      } catch (ExecutionException e) {
        // Passes on the underlying cause rather than the ExecutionException wrapper.
        throw new RuntimeException("Failed to fetch kafkaClusterId from SRMServicce!", e.getCause());
      } catch (TimeoutException e) {
        throw new RuntimeException("Failed to fetch kafkaClusterId from SRMServicce!", e);
      }
    }
    return colocatedClusterAliasTemp;
  }
}

/*
 * Deprecated v1 REST endpoints that return replication statistics for the colocated cluster:
 * cluster-wide stats, per-topic stats for one source cluster, and timeline metrics for one topic.
 * Every handler follows the same path. It turns the duration query string into a TimeSpan with no
 * explicit bounds, calls the matching ForColocatedCluster service method, and rewraps an
 * InvalidConfigException as a ServiceUnavailableException. Unlike the v2 resource, callers cannot
 * name a target cluster or pass timestamps, so the window is chosen by duration alone.
 */
package com.welridor.smm.kafka.webservice.resources.replication;

import com.codahale.metrics.annotation.Timed;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.replication.StreamsReplicationManagerService;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicTimelineMetricsDTO;
import com.welridor.smm.kafka.webservice.errors.ServiceUnavailableException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Deprecated
@Path("/api/v1/admin/replication-stats")
@Api(description = "End point for streams replication manager monitoring operations", tags = "Streams replication manager monitoring operations")
@Produces(MediaType.APPLICATION_JSON)
public class StreamsReplicationManagerResource {
  /**
   * Swagger tag shared by all three operations; it must be a compile-time constant to be usable in
   * annotation attributes.
   */
  private static final String DESCRIPTION = "Streams replication manager monitoring operations";
  /**
   * Injected once through the constructor and shared by every handler; the class holds no other
   * state.
   */
  private StreamsReplicationManagerService streamsReplicationManagerService;

  @Inject
  public StreamsReplicationManagerResource(StreamsReplicationManagerService streamsReplicationManagerService) {
    this.streamsReplicationManagerService = streamsReplicationManagerService;
  }

  @GET
  @Path("/")
  @ApiOperation(
      value = "Get replication stats for all the streams that are being replicated",
      response = ClusterReplicationStatsDTO.class,
      tags = DESCRIPTION
  )
  @Timed
  public ClusterReplicationStatsDTO clusterReplicationStats(@ApiParam(
                                                                allowableValues = "LAST_THIRTY_MINUTES, LAST_ONE_HOUR, LAST_SIX_HOURS, LAST_ONE_DAY, LAST_TWO_DAYS, LAST_ONE_WEEK, LAST_THIRTY_DAYS",
                                                                value = "Time span")
                                                            @QueryParam("duration") String timeSpan) {
    // Passes null for from and to, so only the duration name, such as LAST_ONE_HOUR, selects the
    // window. This call sits outside the try, so anything TimeSpan.from throws escapes without
    // conversion.
    TimeSpan span = TimeSpan.from(timeSpan, null, null);
    try {
      // No cluster names are passed; the colocated variant of the service call decides which
      // cluster the stats describe.
      return streamsReplicationManagerService.clusterReplicationStatsForColocatedCluster(span);
    } catch (InvalidConfigException e) {
      // A service configuration error becomes a ServiceUnavailableException carrying the original
      // as its cause; other runtime exceptions propagate unchanged.
      throw new ServiceUnavailableException(e);
    }
  }

  @GET
  @Path("/{source}/topics")
  @ApiOperation(
      value = "Get all the topic replication stats for a given source cluster",
      response = TopicReplicationStatsDTO.class,
      tags = DESCRIPTION
  )
  @Timed
  public TopicReplicationStatsDTO topicReplicationStats(@ApiParam(
                                                            value = "Source name")
                                                        @PathParam("source") String sourceClusterName,
                                                        @ApiParam(
                                                            allowableValues = "LAST_THIRTY_MINUTES, LAST_ONE_HOUR, LAST_SIX_HOURS, LAST_ONE_DAY, LAST_TWO_DAYS, LAST_ONE_WEEK, LAST_THIRTY_DAYS",
                                                            value = "Time span")
                                                        @QueryParam("duration")
                                                        String timeSpan) {
    // Same window rule as the cluster-wide handler: the duration alone, with null bounds.
    TimeSpan span = TimeSpan.from(timeSpan, null, null);
    try {
      // The source name comes from the path as given, with no check here; the target is implied by
      // the colocated call.
      return streamsReplicationManagerService.topicReplicationStatsForColocatedCluster(sourceClusterName, span);
    } catch (InvalidConfigException e) {
      throw new ServiceUnavailableException(e);
    }
  }

  @GET
  @Path("/topics/{topic}")
  @ApiOperation(
      value = "Get all the timeline metrics for a given topic",
      response = TopicTimelineMetricsDTO.class,
      tags = DESCRIPTION
  )
  @Timed
  public TopicTimelineMetricsDTO topicTimelineMetrics(@ApiParam(
                                                          value = "Topic name")
                                                      @PathParam("topic") String topicName,
                                                      @ApiParam(
                                                          allowableValues = "LAST_THIRTY_MINUTES, LAST_ONE_HOUR, LAST_SIX_HOURS, LAST_ONE_DAY, LAST_TWO_DAYS, LAST_ONE_WEEK, LAST_THIRTY_DAYS",
                                                          value = "Time span")
                                                      @QueryParam("duration")
                                                      String timeSpan) {
    // Built outside the try like the other handlers, so errors from parsing the duration are not
    // rewrapped.
    TimeSpan span = TimeSpan.from(timeSpan, null, null);
    try {
      // Only the topic name is sent, with no source or target cluster, so it is resolved against
      // the colocated cluster.
      return streamsReplicationManagerService.topicTimelineMetricsForColocatedCluster(topicName, span);
    } catch (InvalidConfigException e) {
      // Same conversion as the other handlers, which keeps error responses uniform across this
      // resource.
      throw new ServiceUnavailableException(e);
    }
  }
}

/*
 * v2 REST endpoints for replication statistics. Callers can name the source and target clusters
 * explicitly and can bound the window with from and to timestamps as well as a named duration.
 * Each of the four GET handlers builds a TimeSpan from duration, from and to, calls the matching
 * service method, and turns an InvalidConfigException into a ServiceUnavailableException. Under
 * /topics the handlers are told apart by segment count: one segment is a downstream topic on the
 * colocated cluster, two are a source/target pair, and three add an upstream topic. The only state
 * is the service reference, set once at construction.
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

@Path("/api/v2/admin/replication-stats")
@Api(description = "End point for streams replication manager monitoring operations using v2 SRM API", tags = "Streams replication manager monitoring operations using v2 SRM API")
@Produces(MediaType.APPLICATION_JSON)
public class StreamsReplicationManagerResourceV2 {
  /**
   * Swagger tag shared by every operation here; it must be a compile-time constant to appear in
   * annotation attributes.
   */
  private static final String DESCRIPTION = "Streams replication manager monitoring operations using v2 SRM API";
  /**
   * Injected once through the constructor and used by all four handlers; the class keeps nothing
   * else between requests.
   */
  private StreamsReplicationManagerService streamsReplicationManagerService;

  @Inject
  public StreamsReplicationManagerResourceV2(StreamsReplicationManagerService streamsReplicationManagerService) {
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
                                                            @QueryParam("duration") String timeSpan,
                                                            @ApiParam(
                                                                value = "Beginning of the time period. Provide '-1' to fetch the latest value")
                                                            @QueryParam("from") Long from,
                                                            @ApiParam(
                                                                value = "End of the time period. Provide '-1' to fetch the latest value")
                                                            @QueryParam("to") Long to) {
    // All three query values go to TimeSpan.from. from and to are boxed Long, so an absent
    // parameter arrives as null: ?duration=LAST_ONE_HOUR yields duration plus two nulls, which is
    // exactly what v1 always passes. The API docs describe -1 as fetching the latest value, but
    // that meaning is applied outside this method. This call is outside the try, so its errors are
    // not converted.
    TimeSpan span = TimeSpan.from(timeSpan, from, to);
    try {
      // No cluster arguments: unlike the v1 resource, this calls the general
      // clusterReplicationStats rather than the colocated-only variant.
      return streamsReplicationManagerService.clusterReplicationStats(span);
    } catch (InvalidConfigException e) {
      // Only InvalidConfigException is rewrapped, keeping it as the cause; any other exception
      // passes through as thrown.
      throw new ServiceUnavailableException(e);
    }
  }

  /**
   * Exactly two segments after /topics route here. A JAX-RS template variable matches a single
   * segment by default, so /topics/a/b cannot reach the one-segment downstream handler, and
   * /topics/a/b/c goes to the timeline handler.
   */
  @GET
  @Path("/topics/{source}/{target}")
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
                                                            value = "Target name")
                                                        @PathParam("target") String targetClusterName,
                                                        @ApiParam(
                                                            allowableValues = "LAST_THIRTY_MINUTES, LAST_ONE_HOUR, LAST_SIX_HOURS, LAST_ONE_DAY, LAST_TWO_DAYS, LAST_ONE_WEEK, LAST_THIRTY_DAYS",
                                                            value = "Time span")
                                                        @QueryParam("duration")
                                                        String timeSpan,
                                                        @ApiParam(
                                                            value = "Beginning of the time period. Provide '-1' to fetch the latest value")
                                                        @QueryParam("from")
                                                        Long from,
                                                        @ApiParam(
                                                            value = "End of the time period. Provide '-1' to fetch the latest value")
                                                        @QueryParam("to") Long to) {
    // Same window construction as the cluster-wide handler; a request with none of the three query
    // parameters passes three nulls.
    TimeSpan span = TimeSpan.from(timeSpan, from, to);
    try {
      // Source and target are forwarded by position in path order, so the first segment is always
      // treated as the source.
      return streamsReplicationManagerService.topicReplicationStats(sourceClusterName, targetClusterName, span);
    } catch (InvalidConfigException e) {
      // Same conversion as every handler in this class.
      throw new ServiceUnavailableException(e);
    }
  }

  @GET
  @Path("/topics/{source}/{target}/{upstreamtopic}")
  @ApiOperation(
      value = "Get all the timeline metrics for a given topic",
      response = TopicTimelineMetricsDTO.class,
      tags = DESCRIPTION
  )
  @Timed
  public TopicTimelineMetricsDTO topicTimelineMetrics(@ApiParam(
      value = "Source name")
                                                      @PathParam("source") String sourceCluster,
                                                      @ApiParam(
                                                          value = "Target name")
                                                      @PathParam("target") String targetCluster,
                                                      @ApiParam(
                                                          value = "Upstream topic name")
                                                      @PathParam("upstreamtopic") String upstreamTopicName,
                                                      @ApiParam(
                                                          allowableValues = "LAST_THIRTY_MINUTES, LAST_ONE_HOUR, LAST_SIX_HOURS, LAST_ONE_DAY, LAST_TWO_DAYS, LAST_ONE_WEEK, LAST_THIRTY_DAYS",
                                                          value = "Time span")
                                                      @QueryParam("duration")
                                                      String timeSpan,
                                                      @ApiParam(
                                                          value = "Beginning of the time period. Provide '-1' to fetch the latest value")
                                                      @QueryParam("from")
                                                      Long from,
                                                      @ApiParam(
                                                          value = "End of the time period. Provide '-1' to fetch the latest value")
                                                      @QueryParam("to") Long to) {

    // Window built from duration, from and to as in the other v2 handlers.
    TimeSpan span = TimeSpan.from(timeSpan, from, to);
    try {
      // Uses the four-argument service overload that names both clusters and the upstream topic;
      // the downstream handler below calls a two-argument overload of the same name.
      return streamsReplicationManagerService.topicTimelineMetrics(sourceCluster, targetCluster, upstreamTopicName, span);
    } catch (InvalidConfigException e) {
      // Service configuration errors become ServiceUnavailableException here too.
      throw new ServiceUnavailableException(e);
    }
  }

  /**
   * Matches only /topics/<name> with no further segments, so it never collides with the two- and
   * three-segment routes above. Its argument is a downstream topic name, not the upstream name
   * used by the three-segment route.
   */
  @GET
  @Path("/topics/{downstreamTopic}")
  @ApiOperation(
      value = "Get topic metrics from colocated SRM Service for a specific (downstream) topic",
      response = TopicTimelineMetricsDTO.class,
      tags = DESCRIPTION
  )
  @Timed
  public TopicTimelineMetricsDTO downstreamTopicMetricsForColocatedCluster(@ApiParam(value = "Downstream topic name")
                                                      @PathParam("downstreamTopic") String downstreamTopicName,
                                                      @ApiParam(
                                                          allowableValues = "LAST_THIRTY_MINUTES, LAST_ONE_HOUR, LAST_SIX_HOURS, LAST_ONE_DAY, LAST_TWO_DAYS, LAST_ONE_WEEK, LAST_THIRTY_DAYS",
                                                          value = "Time span")
                                                      @QueryParam("duration")
                                                      String timeSpan,
                                                      @ApiParam(
                                                          value = "Beginning of the time period. Provide '-1' to fetch the latest value")
                                                      @QueryParam("from")
                                                      Long from,
                                                      @ApiParam(
                                                          value = "End of the time period. Provide '-1' to fetch the latest value")
                                                      @QueryParam("to") Long to) {
    // Same TimeSpan construction; absent from or to values arrive as null because the parameters
    // are boxed.
    TimeSpan span = TimeSpan.from(timeSpan, from, to);
    try {
      // Only the downstream topic name is given, with no cluster names, so the two-argument
      // overload resolves it against the colocated cluster, as the endpoint description states.
      return streamsReplicationManagerService.topicTimelineMetrics(downstreamTopicName, span);
    } catch (InvalidConfigException e) {
      // Same conversion as the other handlers; errors from TimeSpan.from above are outside the try
      // and propagate unconverted.
      throw new ServiceUnavailableException(e);
    }
  }
}

/*
 * Exposes one read-only GET endpoint under the v1 replication-stats prefix. It returns, as a JSON
 * boolean, whether the replication manager is configured, taking the answer straight from the
 * injected service with no caching or change. The class is marked @Deprecated, and a v2 class with
 * the same shape differs only in its path prefix.
 */
package com.welridor.smm.kafka.webservice.resources.replication;

import com.codahale.metrics.annotation.Timed;
import com.welridor.smm.kafka.services.replication.StreamsReplicationManagerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Deprecated
@Path("/api/v1/admin/replication-stats")
@Api(description = "End point for streams replication manager config operations", tags = "Streams replication manager config operations")
@Produces(MediaType.APPLICATION_JSON)
public class StreamsReplicationManagerConfigResource {
  /**
   * Used as the Swagger tag on the operation so it is listed under this heading; it must be a
   * compile-time constant to appear inside an annotation attribute.
   */
  private static final String DESCRIPTION = "Streams replication manager config operations";
  private StreamsReplicationManagerService streamsReplicationManagerService;

  @Inject
  public StreamsReplicationManagerConfigResource(StreamsReplicationManagerService streamsReplicationManagerService) {
    this.streamsReplicationManagerService = streamsReplicationManagerService;
  }

  @GET
  @Path("/is-configured")
  @ApiOperation(
          value = "Check if streams replication manager is configured",
          response = Boolean.class,
          tags = DESCRIPTION
  )
  @Timed
  public Boolean isStreamsReplicationManagerConfigured() {
    // The service is asked again on every request, so the answer follows its current state.
    return streamsReplicationManagerService.isStreamsReplicationManagerConfigured();
  }
}

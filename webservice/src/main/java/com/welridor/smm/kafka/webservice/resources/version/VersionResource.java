/*
 * Serves a JAX-RS GET endpoint at /api/v1/admin/version that returns the SMMVersion object given
 * to the constructor as JSON, with Swagger annotations describing it.
 */
package com.welridor.smm.kafka.webservice.resources.version;

import com.welridor.smm.kafka.webservice.dtos.SMMVersion;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/api/v1/admin")
@Api(description = "End point for about application context", tags = {"Application context related operations"})
@Produces(MediaType.APPLICATION_JSON)
public class VersionResource {

    private final SMMVersion smmVersion;

    // The caller supplies the version object once, and every request gets this same instance back.
    public VersionResource(SMMVersion smmVersion) {
        this.smmVersion = smmVersion;
    }

    @GET
    @Path("/version")
    @ApiOperation(value = "Returns version of SMM service",
            response = SMMVersion.class
    )
    public SMMVersion getSMMVersion() {
        return smmVersion;
    }
}

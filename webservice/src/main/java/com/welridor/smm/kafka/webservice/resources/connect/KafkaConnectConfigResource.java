/*
 * Exposes a single timed GET that reports whether Kafka Connect is configured, passing the answer
 * straight from KafkaConnectService. It shares its base path with KafkaConnectResource but uses
 * its own Swagger tag.
 */
package com.welridor.smm.kafka.webservice.resources.connect;

import com.codahale.metrics.annotation.Timed;
import com.welridor.smm.kafka.services.connect.KafkaConnectService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/api/v1/admin/kafka-connect")
@Api(description = KafkaConnectConfigResource.DESCRIPTION,
     tags = KafkaConnectConfigResource.DESCRIPTION)
@Produces({MediaType.APPLICATION_JSON})
public class KafkaConnectConfigResource {

  // Serves as the Api description, the class tag and the operation tag, so it must stay a
  // compile-time constant.
  static final String DESCRIPTION = "Kafka Connect Config operations";

  private final KafkaConnectService kafkaConnectService;

  @Inject
  public KafkaConnectConfigResource(KafkaConnectService kafkaConnectService) {
    this.kafkaConnectService = kafkaConnectService;
  }

  @GET
  @Path("/is-configured")
  @ApiOperation(value = "Check if Kafka Connect is configured",
                response = Boolean.class,
                tags = DESCRIPTION)
  @Timed
  public Boolean isKafkaConnectConfigured() {
    // No principal is passed, so the answer does not depend on the caller.
    return kafkaConnectService.isConfigured();
  }
}

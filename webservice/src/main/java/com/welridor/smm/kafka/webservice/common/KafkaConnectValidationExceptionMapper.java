/*
 * Turns a Kafka Connect configuration validation exception into a JSON ErrorResponse whose HTTP
 * status is the status code carried by the exception itself, rather than one fixed status.
 */
package com.welridor.smm.kafka.webservice.common;

import com.welridor.smm.kafka.common.errors.KafkaConnectConfigValidationException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Map the {@link KafkaConnectConfigValidationException} to ErrorResponse with corresponding status code and message
 */
public class KafkaConnectValidationExceptionMapper implements ExceptionMapper<KafkaConnectConfigValidationException> {
    @Override
    public Response toResponse(KafkaConnectConfigValidationException exception) {
        // Response.Status.fromStatusCode only resolves codes that exist in the JAX-RS enum, so the
        // exception's status code must be a standard HTTP status for the builder to accept it.
        return Response.status(Response.Status.fromStatusCode(exception.getStatusCode()))
                                              .entity(ErrorResponse.of(exception))
                                              .type(MediaType.APPLICATION_JSON).build();
    }
}

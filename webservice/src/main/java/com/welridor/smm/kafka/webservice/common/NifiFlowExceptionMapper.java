/*
 * Converts any NiFi flow exception raised by a resource into a JSON ErrorResponse. toResponse asks
 * statusFor for the HTTP status, then builds the body from the same exception. The status depends
 * only on the exception's concrete subtype.
 */
package com.welridor.smm.kafka.webservice.common;

import com.welridor.smm.kafka.common.errors.NifiFlowConfigValidationException;
import com.welridor.smm.kafka.common.errors.NifiFlowException;
import com.welridor.smm.kafka.common.errors.NifiFlowNotFoundException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Map the {@link NifiFlowException} to ErrorResponse with corresponding status code and message
 */
public class NifiFlowExceptionMapper implements ExceptionMapper<NifiFlowException> {
    @Override
    public Response toResponse(NifiFlowException exception) {
        Response.Status status = statusFor(exception);
        return Response.status(status).entity(ErrorResponse.of(exception))
                                              .type(MediaType.APPLICATION_JSON)
                                              .build();
    }
    /**
     * Subtypes are tested in order. Config validation gives 400 and not-found gives 404. Every
     * other NifiFlowException, including the base type, falls back to 500.
     */
    private Response.Status statusFor(NifiFlowException exception) {
        if (exception instanceof NifiFlowConfigValidationException) {
            return Response.Status.BAD_REQUEST;
        } else if (exception instanceof NifiFlowNotFoundException) {
            return Response.Status.NOT_FOUND;
        } else {
            return Response.Status.INTERNAL_SERVER_ERROR;
        }

    }
}

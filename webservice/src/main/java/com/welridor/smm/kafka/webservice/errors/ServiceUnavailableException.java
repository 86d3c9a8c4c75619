/*
 * Wraps any exception as a web-service error with HTTP 503, reusing the cause's message and
 * keeping the cause attached.
 */
package com.welridor.smm.kafka.webservice.errors;

import com.welridor.smm.storage.common.exceptions.exception.WebServiceException;

import javax.ws.rs.core.Response;

public class ServiceUnavailableException extends WebServiceException {

    public ServiceUnavailableException(Exception exception) {
        super(Response.Status.SERVICE_UNAVAILABLE, exception.getMessage(), exception);
    }
}

package com.welridor.smm.storage.common.exceptions.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * An error of a web service call, answered with the given HTTP status.
 */
public class WebServiceException extends WebApplicationException {

    /**
     * The status becomes the HTTP status of the response that is sent for this exception.
     */
    protected WebServiceException(Response.Status status, String message, Throwable cause) {
        super(message, cause, status);
    }
}

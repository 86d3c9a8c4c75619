/*
 * Web service error answered with HTTP 400; the constructor is private, so instances come only
 * from the message factory, which keeps the given cause.
 */
package com.welridor.smm.storage.common.exceptions.exception.request;

import com.welridor.smm.storage.common.exceptions.exception.WebServiceException;

import javax.ws.rs.core.Response;

public class BadRequestException extends WebServiceException {

    private BadRequestException(String message, Throwable cause) {
        super(Response.Status.BAD_REQUEST, message, cause);
    }

    public static BadRequestException message(String message, Throwable cause) {
        return new BadRequestException(message, cause);
    }
}

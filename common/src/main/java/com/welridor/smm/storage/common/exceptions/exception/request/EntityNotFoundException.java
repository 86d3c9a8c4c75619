/*
 * Web service error answered with HTTP 404 and no cause, made only through byId; byId("42") gives
 * the message "Entity with id [42] not found."
 */
package com.welridor.smm.storage.common.exceptions.exception.request;

import com.welridor.smm.storage.common.exceptions.exception.WebServiceException;

import javax.ws.rs.core.Response;

public class EntityNotFoundException extends WebServiceException {

    private EntityNotFoundException(String message) {
        super(Response.Status.NOT_FOUND, message, null);
    }

    public static EntityNotFoundException byId(String id) {
        return new EntityNotFoundException("Entity with id [" + id + "] not found.");
    }
}

/*
 * The JSON error body: one responseMessage field holding the exception's message, which may be
 * null.
 */
package com.welridor.smm.kafka.webservice.common;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorResponse {
    @JsonProperty
    private final String responseMessage;

    private ErrorResponse(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public static ErrorResponse of(RuntimeException e) {
        return new ErrorResponse(e.getMessage());
    }
}

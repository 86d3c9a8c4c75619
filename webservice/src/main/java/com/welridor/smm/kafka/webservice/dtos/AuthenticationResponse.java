/*
 * JSON body that reports whether authentication succeeded and for which user. The two static
 * factories pick the "success" or "fail" string and keep the default user "anonymous" when the
 * given name is null or empty. Jackson writes the two private fields directly through their
 * annotations.
 */
package com.welridor.smm.kafka.webservice.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.directory.api.util.Strings;

/**
 * Unknown fields in incoming JSON are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationResponse {
    public static final String SUCCESSFUL_AUTH_RESPONSE = "success";
    public static final String UNSUCCESSFUL_AUTH_RESPONSE = "fail";

    @JsonProperty
    private String response;
    /**
     * The one-argument constructor leaves this default in place, so a response built without a
     * user reports "anonymous".
     */
    @JsonProperty
    private String user = "anonymous";

    public AuthenticationResponse(String response) {
        this.response = response;
    }

    /**
     * Unlike the factories, this constructor stores whatever it is given, including null or an
     * empty string, as the user.
     */
    public AuthenticationResponse(String response, String user) {
        this.response = response;
        this.user = user;
    }

    /**
     * An empty user string such as "" falls through to the one-argument constructor, so the
     * response carries "anonymous".
     */
    public static AuthenticationResponse successfulAuthResponse(String user) {
        if (!Strings.isEmpty(user)) {
            return new AuthenticationResponse(SUCCESSFUL_AUTH_RESPONSE, user);
        } else {
            return new AuthenticationResponse(SUCCESSFUL_AUTH_RESPONSE);
        }
    }

    public static AuthenticationResponse unsuccessfulAuthResponse(String user) {
        if (!Strings.isEmpty(user)) {
            return new AuthenticationResponse(UNSUCCESSFUL_AUTH_RESPONSE, user);
        } else {
            return new AuthenticationResponse(UNSUCCESSFUL_AUTH_RESPONSE);
        }
    }

    public String getResponse() {
        return this.response;
    }

    public String getUser() {
        return this.user;
    }
}

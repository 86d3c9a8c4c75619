package com.welridor.smm.kafka.services.security;

import java.security.Principal;

/**
 * Who makes a request: the principal, null when the request is not authenticated.
 */
public class AuthenticationContext {
    private final Principal principal;

    private AuthenticationContext(Principal principal) {
        this.principal = principal;
    }

    /**
     * The principal may be null for an unauthenticated request. SecurityUtil then maps a null
     * principal to "anonymous".
     */
    public static AuthenticationContext fromPrincipal(Principal principal) {
        return new AuthenticationContext(principal);
    }

    public Principal getPrincipal() {
        return principal;
    }

    @Override
    public String toString() {
        return "AuthenticationContext{principal=" + principal + '}';
    }
}

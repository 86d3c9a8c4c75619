/*
 * A fixed JAX-RS SecurityContext built from a principal and two scheme strings. It returns them
 * unchanged, grants no roles and derives isSecure from the request scheme.
 */
package com.welridor.smm.kafka.services.security.auth;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

public class SMMSecurityContext implements SecurityContext {
    private final Principal principal;
    private final String scheme;
    private final String authenticationScheme;

    public SMMSecurityContext(Principal principal, String scheme, String authenticationScheme) {
        this.principal = principal;
        this.scheme = scheme;
        this.authenticationScheme = authenticationScheme;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    @Override
    public boolean isUserInRole(String role) {
        // Every role check fails, whatever role is asked for.
        return false;
    }

    @Override
    public boolean isSecure() {
        // Case is ignored, so "HTTPS" counts. A null scheme gives false because the call is made
        // on the literal.
        return "https".equalsIgnoreCase(scheme);
    }

    @Override
    public String getAuthenticationScheme() {
        return authenticationScheme;
    }
}

/*
 * Unchecked exception signalling a refused permission; callers need not declare it.
 */
package com.welridor.smm.kafka.services.security;

public class AuthorizationException extends RuntimeException {

    public AuthorizationException(String message) {
        super(message);
    }
}

package com.welridor.smm.kafka.services.security;

/**
 * Tells whether the authenticated user has the given permission on the given resource.
 */
public interface SMMAuthorizer {

    /**
     * May be called once per listed resource, so implementations should be cheap or cached.
     */
    boolean authorize(AuthenticationContext authenticationContext, ResourceType resourceType, String resourceName,
                      Permission permission);
}

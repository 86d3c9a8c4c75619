/*
 * Implements SMMAuthorizer with no checks: every call answers true whatever the user, resource or
 * permission. Unlike DefaultSMMAuthorizer, nothing has to be initialized first.
 */
package com.welridor.smm.kafka.services.security.impl;

import com.welridor.smm.kafka.services.security.AuthenticationContext;
import com.welridor.smm.kafka.services.security.Permission;
import com.welridor.smm.kafka.services.security.ResourceType;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;

/**
 * Allows everything: the authorizer of an unsecured deployment.
 */
public class NoopAuthorizer implements SMMAuthorizer {

    @Override
    public boolean authorize(AuthenticationContext authenticationContext, ResourceType resourceType, String resourceName,
                             Permission permission) {
        // No argument is read, so nulls are accepted.
        return true;
    }
}

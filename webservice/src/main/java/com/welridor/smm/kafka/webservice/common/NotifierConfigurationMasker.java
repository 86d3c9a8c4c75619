/*
 * Builds a copy of a notifier configuration whose config map lacks its password entry, so the copy
 * can be handed out without the secret. The public method rebuilds the configuration from the
 * original's other fields and passes the map to a private helper. The helper copies the map, then
 * removes the key. Both methods return null for null input.
 */
package com.welridor.smm.kafka.webservice.common;

import com.welridor.smm.kafka.notification.api.NotifierConfiguration;

import java.util.HashMap;
import java.util.Map;

public final class NotifierConfigurationMasker {
    /**
     * Removal matches this exact key through the map's equals, so a key such as "Password" would
     * be kept.
     */
    private static final String PASSWORD_KEY = "password";

    private NotifierConfigurationMasker() {
        //NOP
    }

    public static NotifierConfiguration maskNotifierConfiguration(NotifierConfiguration original) {
        if (original == null) {
            return null;
        }
        return new NotifierConfiguration(original.id(),
                                         original.notifierProviderId(),
                                         original.name(),
                                         original.description(),
                                         maskNotifierConfigurationConfigMap(original.config()),
                                         original.rateLimiterConfig());
    }

    private static Map<String, Object> maskNotifierConfigurationConfigMap(Map<String, Object> original) {
        if (original == null) {
            return null;
        }
        // Copying first leaves the caller's map unchanged. Removing a key that is absent does
        // nothing.
        Map<String, Object> masked = new HashMap<>(original);
        masked.remove(PASSWORD_KEY);
        return masked;
    }
}

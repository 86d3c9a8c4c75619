/*
 * Creates notifiers for one provider id and supplies the config template used to check their
 * configurations.
 */
package com.welridor.smm.kafka.notification.api;

import com.welridor.smm.kafka.common.errors.ConfigValidationException;

public interface NotifierProvider extends AutoCloseable {
    String id();

    Notifier createNotifier();

    /**
     * Validates by handing the configuration to the provider's template, so any config key outside
     * that template, or failing its validator, throws ConfigValidationException.
     */
    default void validateNotifier(NotifierConfiguration notifierConfiguration) throws ConfigValidationException {
        this.<NotifierConfigTemplate>notifierConfigTemplate().validate(notifierConfiguration);
    }

    <T extends NotifierConfigTemplate> T notifierConfigTemplate();
}

/*
 * Passes a notifier's configuration, together with the template describing its config keys, to
 * Notifier.init. Both values are stored as given, without null checks.
 */
package com.welridor.smm.kafka.notification.api;

/**
 * T lets a provider pass its own template subclass through, so init code can read it without a
 * cast.
 */
public class NotifierContext<T extends NotifierConfigTemplate> {

    private final NotifierConfiguration notifierConfiguration;
    private final T notifierConfigTemplate;

    public NotifierContext(NotifierConfiguration notifierConfiguration, T notifierConfigTemplate) {
        this.notifierConfiguration = notifierConfiguration;
        this.notifierConfigTemplate = notifierConfigTemplate;
    }

    public NotifierConfiguration notifierConfiguration() {
        return notifierConfiguration;
    }

    public T notifierConfigTemplate() {
        return notifierConfigTemplate;
    }

    @Override
    public String toString() {
        return "NotifierContext{" +
                "notifierConfiguration=" + notifierConfiguration +
                ", notifierConfigTemplate=" + notifierConfigTemplate +
                '}';
    }
}

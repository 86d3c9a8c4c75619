/*
 * Declares the notification operations: registering notifier provider classes, listing providers,
 * notifier configurations and each provider's template fields, creating, fetching, updating and
 * deleting notifiers, and dispatching an alert. Extending AutoCloseable lets a caller release the
 * service with try-with-resources.
 */
package com.welridor.smm.kafka.services.notification;

import com.welridor.smm.kafka.common.config.ConfigField;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierProvidersConfig;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface NotificationService extends AutoCloseable {

    /**
     * Takes a class name, which DefaultNotificationService loads and instantiates.
     */
    void registerNotifierProvider(String notifierProvider);

    Map<String, List<ConfigField>> notifierConfigTemplateFields();

    NotifierProvidersConfig allNotifierProviders();

    Collection<NotifierConfiguration> allNotifiers();

    void notify(AlertNotificationContext alertNotificationContext);

    Notifier createNotifier(NotifierConfiguration notifierConfiguration);

    Notifier getNotifier(Long notifierId);

    Notifier updateNotifier(NotifierConfiguration notifierConfiguration);

    void deleteNotifier(Long notifierId);
}

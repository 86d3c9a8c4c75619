package com.welridor.smm.kafka.services.management;

import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierProvidersConfig;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.core.AlertPolicyNotifierMappingStorable;
import com.welridor.smm.kafka.services.management.dtos.NotifierConfigTemplates;
import com.welridor.smm.kafka.services.notification.DefaultNotificationService;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.common.query.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Owns a DefaultNotificationService, started in the constructor and closed in close().
 */
@Singleton
public class NotifierManagementService implements Service {

    private final DefaultNotificationService notificationService;
    private final StorageManager storageManager;

    @Inject
    public NotifierManagementService(NotifierProvidersConfig notifierProvidersConfigs, StorageManager storageManager) {
        this.storageManager = storageManager;
        notificationService = new DefaultNotificationService(notifierProvidersConfigs, storageManager);
        notificationService.start();
    }

    /**
     * Returns null when no notifier has this id.
     */
    public NotifierConfiguration getNotifierConfig(Long notifierId) {
        Notifier notifier = notificationService.getNotifier(notifierId);
        return notifier != null ? notifier.config() : null;
    }

    public NotifierConfigTemplates notifierConfigTemplateFields() {
        return new NotifierConfigTemplates(notificationService.notifierConfigTemplateFields());
    }

    public Collection<NotifierConfiguration> allNotifierConfigs() {
        return notificationService.allNotifiers();
    }

    public Long createNotifier(NotifierConfiguration notifierConfiguration) {
        Notifier notifier = notificationService.createNotifier(notifierConfiguration);
        return notifier.id();
    }

    public void updateNotifier(NotifierConfiguration notifierConfiguration) {
        notificationService.updateNotifier(notifierConfiguration);
    }

    /**
     * Deletion is refused while any alert policy mapping still references the notifier. The error
     * lists the linked alert ids and the notifier name.
     */
    public void deleteNotifier(Long notifierId) {
        Objects.requireNonNull(notifierId, "notifierId can not be null");
        Collection<Long> dependentAlertIds = alertIdsForNotifier(notifierId);
        if(dependentAlertIds.isEmpty()) {
            notificationService.deleteNotifier(notifierId);
        } else {
            throw new IllegalArgumentException("Alerts with ids [" + dependentAlertIds +
                    "] are linked" + " with notifier [" + notificationService.getNotifier(notifierId).config().name() + "]");
        }
    }

    public void notify(AlertNotificationContext alertNotificationContext) {
        notificationService.notify(alertNotificationContext);
    }

    /**
     * The id is matched as a string. A null or empty result gives an empty list. One id is added
     * per mapping row, so duplicates are kept.
     */
    private Collection<Long> alertIdsForNotifier(Long notifierId) {
        Collection<AlertPolicyNotifierMappingStorable> storables = storageManager.find("alert_policy_notifier_mapping",
                                                                                       Collections.singletonList(new QueryParam("notifierId",
                                                                                                                                 notifierId.toString())));
        if (storables == null || storables.isEmpty()) {
            return Collections.emptyList();
        } else {
            ArrayList<Long> alertsIds = new ArrayList<>(storables.size());
            for (AlertPolicyNotifierMappingStorable storable : storables) {
                alertsIds.add(storable.getAlertPolicyId());
            }
            return alertsIds;
        }
    }

    @Override
    public void close() {
        notificationService.close();
    }
}

/*
 * Forwards alert contexts to NotifierManagementService with a cluster.id header added. The
 * allowAllAlertNotifications flag picks which callback is active: when it is false only onAlert
 * sends, and when it is true only onPunctuateAlert sends, so each processed alert is sent at most
 * once. Send failures are logged here and never reach the caller.
 */
package com.welridor.smm.kafka.alerts.publish;

import com.welridor.smm.kafka.alerts.processor.AlertListener;
import com.welridor.smm.kafka.common.config.AlertConfig;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.NotifierManagementService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AlertNotificationReceiverTask implements AlertListener {
    private static final Logger LOG = LoggerFactory.getLogger(AlertNotificationReceiverTask.class);
    private final NotifierManagementService notifierManagementService;
    private final Boolean allowAllAlertNotifications;
    private final String clusterId;

    @Inject
    public AlertNotificationReceiverTask(NotifierManagementService notifierManagementService,
                                         BrokerManagementService brokerManagementService,
                                         AlertConfig alertConfig) {
        this.notifierManagementService = notifierManagementService;
        allowAllAlertNotifications = alertConfig.allowAllAlertNotifications();
        // The cluster id is fetched once at construction and reused for every notification.
        clusterId = brokerManagementService.describeCluster().clusterId();
    }

    @Override
    public void onAlert(AlertNotificationContext notificationContext) {
        // With the flag off, DefaultAlertProcessor triggers sends only for new, changed and
        // cleared alerts.
        if (!allowAllAlertNotifications) {
            notify(notificationContext);
        }
    }

    @Override
    public void onPunctuateAlert(AlertNotificationContext notificationContext) {
        if (allowAllAlertNotifications) {
            notify(notificationContext);
        }
    }

    private void notify(AlertNotificationContext notificationContext) {
        try {
            // Headers are copied so the incoming context's map is left unchanged; a cluster.id key
            // already present in the copy is overwritten.
            Map<String, Object> headers = new HashMap<>(notificationContext.headers());
            headers.put("cluster.id", clusterId);
            notifierManagementService.notify(AlertNotificationContext.from(notificationContext, headers));
        } catch (Exception ex) {
            LOG.error("Error while notifying the alert context : {}", notificationContext, ex);
        }
    }

    @Override
    public void close() {

    }
}

/*
 * Contract for accepting alert contexts, registering listeners that receive them, clearing an
 * alert by policy id, and shutting down.
 */
package com.welridor.smm.kafka.alerts.processor;

import com.welridor.smm.kafka.notification.api.AlertNotificationContext;

public interface AlertProcessor {
    public void processAlert(AlertNotificationContext notificationContext);

    public void addAlertListener(AlertListener alertListener);

    public void clearAlert(long alertPolicyId);

    public void close();
}

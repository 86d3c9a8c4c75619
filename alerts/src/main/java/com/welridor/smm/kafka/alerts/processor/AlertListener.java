/*
 * Closable receiver of alert contexts, with a change callback and an every-alert callback.
 */
package com.welridor.smm.kafka.alerts.processor;

import com.welridor.smm.kafka.notification.api.AlertNotificationContext;

public interface AlertListener extends AutoCloseable {

    void onAlert(AlertNotificationContext notificationContext);

    void onPunctuateAlert(AlertNotificationContext notificationContext);
}

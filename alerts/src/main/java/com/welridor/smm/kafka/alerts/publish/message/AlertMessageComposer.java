/*
 * Declares how an alert policy and its execution result are turned into the notification context
 * sent out for an alert.
 */
package com.welridor.smm.kafka.alerts.publish.message;

import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutionResult;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;

public interface AlertMessageComposer {

  AlertNotificationContext compose(AlertPolicy alertPolicy, PolicyExecutionResult policyExecutionResult);

}

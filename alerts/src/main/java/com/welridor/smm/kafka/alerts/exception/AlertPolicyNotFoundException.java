/*
 * Checked exception for an alert policy id that has no matching policy; a null id prints as
 * 'null'.
 */
package com.welridor.smm.kafka.alerts.exception;

public class AlertPolicyNotFoundException extends Exception {
    public AlertPolicyNotFoundException(Long alertPolicyId) {
        super(String.format("Given alert policy with id '%s' not found", alertPolicyId));
    }
}

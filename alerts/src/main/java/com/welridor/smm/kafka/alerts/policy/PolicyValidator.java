/*
 * Validates an AlertPolicy into a result holding its executable form and hints, throwing checked
 * PolicyValidationException on failure.
 */
package com.welridor.smm.kafka.alerts.policy;

import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.exception.PolicyValidationException;

public interface PolicyValidator {
    PolicyValidationResult validate(AlertPolicy alertPolicy) throws PolicyValidationException;
}

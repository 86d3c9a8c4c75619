/*
 * Condition hints expose their kind, relational or logical, through conditionType.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint;

public interface ConditionHint {
  ConditionType conditionType();
}

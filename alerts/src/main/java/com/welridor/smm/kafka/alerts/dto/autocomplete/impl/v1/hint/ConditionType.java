/*
 * The two kinds of condition a hint can describe: relational or logical.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint;

public enum ConditionType {
  RELATIONAL, LOGICAL
}

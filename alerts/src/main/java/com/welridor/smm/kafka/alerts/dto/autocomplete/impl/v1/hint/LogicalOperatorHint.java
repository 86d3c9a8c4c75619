/*
 * Carries the logical operator offered as a condition hint, reporting ConditionType.LOGICAL;
 * Jackson writes both the operator field and the conditionType() result, and equality rests on the
 * operator string alone.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogicalOperatorHint implements ConditionHint {
  @JsonProperty
  private String logicalOperator;

  /**
   * No null check, so a null operator is kept and two null-operator hints compare equal.
   */
  public LogicalOperatorHint(String logicalOperator) {
    this.logicalOperator = logicalOperator;
  }

  @JsonProperty
  @Override
  public ConditionType conditionType() {
    return ConditionType.LOGICAL;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LogicalOperatorHint)) {
      return false;
    }
    LogicalOperatorHint that = (LogicalOperatorHint) o;
    return Objects.equals(logicalOperator, that.logicalOperator);
  }

  @Override
  public int hashCode() {
    return Objects.hash(logicalOperator);
  }

  @Override
  public String toString() {
    return "LogicalOperatorHint{" +
        "logicalOperator='" + logicalOperator + '\'' +
        '}';
  }
}

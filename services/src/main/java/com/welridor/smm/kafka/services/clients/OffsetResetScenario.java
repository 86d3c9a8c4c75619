/*
 * Names the ways a consumer offset can be reset, each tied to a hyphenated name that Jackson uses
 * as the JSON value in both directions through toValue and fromValue.
 */
package com.welridor.smm.kafka.services.clients;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OffsetResetScenario {
  EARLIEST("to-earliest"),
  LATEST("to-latest"),
  OFFSET("to-offset"),
  CURRENT("to-current"),
  DATETIME("to-datetime");

  private final String name;

  OffsetResetScenario(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @JsonValue
  public String toValue() {
    return this.name;
  }

  /**
   * Matches the value exactly and case-sensitively against each name. An unknown or null value
   * throws IllegalArgumentException.
   */
  @JsonCreator
  public static OffsetResetScenario fromValue(String value) {
    for (OffsetResetScenario offsetResetScenario : values()) {
      if (offsetResetScenario.getName()
          .equals(value)) {
        return offsetResetScenario;
      }
    }
    throw new IllegalArgumentException(String.format("%s is not a valid offset reset scenario", value));
  }

  /**
   * Returns true for any non-null constant, and false only for null.
   */
  public static boolean isAllowed(OffsetResetScenario scenario) {
    for (OffsetResetScenario offsetResetScenario : values()) {
      if (offsetResetScenario.equals(scenario)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Leaves a trailing ", " after the last name.
   */
  public static String allScenarioNames() {
    StringBuilder stringBuilder = new StringBuilder();
    for (OffsetResetScenario offsetResetScenario : values()) {
      stringBuilder.append(offsetResetScenario.getName()).append(", ");
    }
    return stringBuilder.toString();
  }

}

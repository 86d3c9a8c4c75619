/*
 * Pairs a resource attribute value with an optional message; the value is fixed once built, while
 * the message can be cleared later through resetMessage.
 */
package com.welridor.smm.kafka.alerts.attribute;

import java.util.Objects;

/**
 * Value of a resource attribute, with an optional message telling more about it in the alert.
 */
public class ResourceAttributeValue {
  private final Object value;
  /**
   * Left non-final so resetMessage can set it to null; the one-argument constructor also starts it
   * as null.
   */
  private String message;

  public ResourceAttributeValue(Object value) {
    this(value, null);
  }

  public ResourceAttributeValue(Object value, String message) {
    this.value = value;
    this.message = message;
  }

  public Object value() {
    return value;
  }

  public String message() {
    return message;
  }

  public void resetMessage() {
    this.message = null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ResourceAttributeValue that = (ResourceAttributeValue) o;
    return Objects.equals(value, that.value) &&
      Objects.equals(message, that.message);
  }

  /**
   * Covers the message too, so calling resetMessage on an instance kept in a hash-based collection
   * changes its hash code.
   */
  @Override
  public int hashCode() {
    return Objects.hash(value, message);
  }

  @Override
  public String toString() {
    return "ResourceAttributeValue{" +
      "value=" + value +
      ", message='" + message + '\'' +
      '}';
  }
}

/*
 * Carries a relational condition hint: the attribute it applies to, the operator and the value as
 * text, reported as ConditionType.RELATIONAL. Jackson serializes the three fields plus
 * conditionType(), and equality compares all three fields.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.ResourceAttribute;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RelationalOperatorHint implements ConditionHint {
  @JsonProperty
  private ResourceAttribute attribute;
  @JsonProperty
  private String relationalOperator;
  /**
   * Stored as text regardless of the attribute's valueType; no conversion or check against it
   * happens here.
   */
  @JsonProperty
  private String attributeValue;

  /**
   * None of the arguments is checked, so each field may be null; equals and hashCode handle nulls
   * through Objects.
   */
  public RelationalOperatorHint(ResourceAttribute attribute, String relationalOperator, String attributeValue) {
    this.attribute = attribute;
    this.relationalOperator = relationalOperator;
    this.attributeValue = attributeValue;
  }

  /**
   * Annotated so the fixed type appears in the JSON although no field stores it.
   */
  @JsonProperty
  @Override
  public ConditionType conditionType() {
    return ConditionType.RELATIONAL;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RelationalOperatorHint)) {
      return false;
    }
    RelationalOperatorHint that = (RelationalOperatorHint) o;
    return Objects.equals(attribute, that.attribute)
        && Objects.equals(relationalOperator, that.relationalOperator)
        && Objects.equals(attributeValue, that.attributeValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(attribute, relationalOperator, attributeValue);
  }

  @Override
  public String toString() {
    return "RelationalOperatorHint{" +
        "attribute=" + attribute +
        ", relationalOperator='" + relationalOperator + '\'' +
        ", attributeValue='" + attributeValue + '\'' +
        '}';
  }
}

/*
 * Holds the two outputs of validating a policy: the executable built from the parse tree and the
 * hint collected during semantic checks. It reports version 1, and equality and hashing compare
 * both values.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.validation;

import com.welridor.smm.kafka.alerts.dto.PolicyHint;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutable;
import com.welridor.smm.kafka.alerts.policy.PolicyValidationResult;

import java.util.Objects;

public class PolicyValidationResultImpl implements PolicyValidationResult {
  private PolicyExecutable policyExecutable;
  private PolicyHint policyHint;

  public PolicyValidationResultImpl(PolicyExecutable policyExecutable, PolicyHint policyHint) {
    this.policyExecutable = policyExecutable;
    this.policyHint = policyHint;
  }

  @Override
  public Integer getVersion() {
    // This is fixed at 1 for every instance, whatever it holds.
    return 1;
  }

  @Override
  public PolicyExecutable policyExecutable() {
    return this.policyExecutable;
  }

  @Override
  public PolicyHint policyHint() {
    return this.policyHint;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof also rejects null and accepts subclasses.
    if(!(o instanceof PolicyValidationResultImpl)) return false;
    PolicyValidationResultImpl that = (PolicyValidationResultImpl) o;
    // Objects.equals tolerates null fields, so two results whose fields are both null compare
    // equal.
    return Objects.equals(policyExecutable, that.policyExecutable) && Objects.equals(policyHint, that.policyHint);
  }

  @Override
  public int hashCode() {
    return Objects.hash(policyExecutable, policyHint);
  }

  @Override
  public String toString() {
    return "PolicyValidationResultImpl{" + "policyExecutable=" + policyExecutable + ", policyHint=" + policyHint + '}';
  }
}

/*
 * Carries a collection of alert policies together with hints keyed by a Long. Jackson serialises
 * both to and from JSON through the annotated fields.
 */
package com.welridor.smm.kafka.alerts.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Unknown JSON properties are skipped rather than causing a deserialisation error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertPolicies {
    @JsonProperty
    private Collection<AlertPolicy> alertPolicies;

    @JsonProperty
    private Map<Long, PolicyHint> policyHints;

    /**
     * No null or emptiness checks are done; both fields store the given references as they are.
     */
    public AlertPolicies(Collection<AlertPolicy> alertPolicies, Map<Long, PolicyHint> policyHints) {
        this.alertPolicies = alertPolicies;
        this.policyHints = policyHints;
    }

	public Collection<AlertPolicy> alertPolicies() {
		return alertPolicies;
	}

	public Map<Long, PolicyHint> policyHints() {
    	return policyHints;
	}

	/**
	 * Equality and hash both use the two fields, and accept nulls through Objects.equals and
	 * Objects.hash.
	 */
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlertPolicies)) return false;
        AlertPolicies alertPolicies1 = (AlertPolicies) o;
        return Objects.equals(alertPolicies, alertPolicies1.alertPolicies) &&
                Objects.equals(policyHints, alertPolicies1.policyHints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertPolicies, policyHints);
    }

    @Override
    public String toString() {
        return "Alerts{" +
                "alertPolicies=" + alertPolicies +
                ", policyHints=" + policyHints +
                '}';
    }
}

/*
 * Version 1 bundle that groups the v1 auto-complete provider, validator, executor and alert
 * message composer under the fixed version number 1. The injector supplies the four concrete
 * components through the constructor, which rejects nulls, so this bundle passes the registry's
 * non-null checks. The interface accessors then return those same instances.
 */
package com.welridor.smm.kafka.alerts.bundle.impl.v1;

import com.welridor.smm.kafka.alerts.bundle.PolicyComponentBundle;
import com.welridor.smm.kafka.alerts.policy.PolicyAutoCompleteAutomataProvider;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutor;
import com.welridor.smm.kafka.alerts.policy.PolicyValidator;
import com.welridor.smm.kafka.alerts.policy.impl.v1.autocomplete.PolicyAutoCompleteAutomataProviderImpl;
import com.welridor.smm.kafka.alerts.policy.impl.v1.execution.PolicyExecutorImpl;
import com.welridor.smm.kafka.alerts.policy.impl.v1.validation.PolicyValidatorImpl;
import com.welridor.smm.kafka.alerts.publish.message.AlertMessageComposer;
import com.welridor.smm.kafka.alerts.publish.message.impl.v1.AlertMessageComposerImpl;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Version specific implementation for {@link PolicyComponentBundle}
 */
@Singleton
public class PolicyComponentBundleImpl implements PolicyComponentBundle {
	/**
	 * The fields hold the concrete v1 types, while the accessors expose them through the shared
	 * interfaces.
	 */
	private PolicyAutoCompleteAutomataProviderImpl policyAutoCompleteAutomataProvider;
    private PolicyValidatorImpl policyValidator;
    private PolicyExecutorImpl policyExecutor;
    private AlertMessageComposerImpl alertMessageComposer;

    /**
     * All four components are resolved by the injector and passed in. Each is kept for the life of
     * this singleton.
     */
    @Inject
    public PolicyComponentBundleImpl(PolicyAutoCompleteAutomataProviderImpl policyAutoCompleteAutomataProvider,
									 PolicyValidatorImpl policyValidator,
                                     PolicyExecutorImpl policyExecutor,
									 AlertMessageComposerImpl alertMessageComposer) {
        // Every component is checked before assignment, so none of the accessors below can return
        // null. A null argument throws NullPointerException with its message.
        Objects.requireNonNull(policyAutoCompleteAutomataProvider, "PolicyAutoCompleteAutomataProvider can't be null");
        Objects.requireNonNull(policyValidator, "PolicyValidator can't be null");
        Objects.requireNonNull(policyExecutor, "PolicyExecutor can't be null");
        Objects.requireNonNull(alertMessageComposer, "AlertMessageComposer can't be null");
        this.policyAutoCompleteAutomataProvider = policyAutoCompleteAutomataProvider;
		this.policyValidator = policyValidator;
        this.policyExecutor = policyExecutor;
        this.alertMessageComposer = alertMessageComposer;
    }

    /**
     * Fixed at 1. The registry uses this value as its map key, so any other bundle that also
     * returns 1 would replace this one when registered.
     */
    @Override
    public Integer version() {
        return 1;
    }

    /**
     * Returns the injected provider itself, with no copy or wrapper.
     */
    @Override
    public PolicyAutoCompleteAutomataProvider policyAutoCompleteAutomataBuilder() {
        return policyAutoCompleteAutomataProvider;
    }

    @Override
    public PolicyValidator policyValidator() {
        return policyValidator;
    }

    @Override
    public PolicyExecutor policyExecutor() {
        return policyExecutor;
    }

	@Override
	public AlertMessageComposer alertMessageComposer() {
		return alertMessageComposer;
	}

	/**
	 * Two bundles are equal only when all four components are equal by their own equals. The
	 * version is not compared because it is always 1.
	 */
	@Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyComponentBundleImpl)) return false;
        PolicyComponentBundleImpl that = (PolicyComponentBundleImpl) o;
        return Objects.equals(policyAutoCompleteAutomataProvider, that.policyAutoCompleteAutomataProvider) &&
                Objects.equals(policyValidator(), that.policyValidator()) &&
                Objects.equals(policyExecutor(), that.policyExecutor()) &&
				Objects.equals(alertMessageComposer(), that.alertMessageComposer());
    }

    /**
     * Hashes the same four components that equals compares, which keeps hashCode consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(policyAutoCompleteAutomataProvider, policyValidator(), policyExecutor(), alertMessageComposer());
    }

    @Override
    public String toString() {
        return "PolicyComponentBundleImpl{" +
                "policyAutoCompleteAutomataProvider=" + policyAutoCompleteAutomataProvider +
                ", policyValidator=" + policyValidator +
                ", policyExecutor=" + policyExecutor +
                ", alertMessageComposer=" + alertMessageComposer +
                '}';
    }
}

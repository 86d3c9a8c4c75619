/*
 * Keeps one policy component bundle per policy version and hands it back on lookup. Callers
 * register bundles one at a time or as a collection. Each bundle is checked for a non-null version
 * and non-null components before it is stored in a concurrent map keyed by version. Later lookups
 * by version return that bundle, or fail with a registry exception.
 */
package com.welridor.smm.kafka.alerts.bundle;

import com.google.common.base.Preconditions;
import com.welridor.smm.kafka.alerts.exception.PolicyComponentBundleRegistryException;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of {@link PolicyComponentBundle} for each version of the supported policy.
 */
@Singleton
public class PolicyComponentBundleRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(PolicyComponentBundleRegistry.class);
    /**
     * Maps each version to its bundle. A ConcurrentHashMap rejects null keys and values, and
     * validateBundle rules both out before each put.
     */
    private Map<Integer, PolicyComponentBundle> policyComponentBundleMap;

    public PolicyComponentBundleRegistry() {
	    policyComponentBundleMap = new ConcurrentHashMap<>();
    }

	public void registerPolicyComponentBundles(Collection<PolicyComponentBundle> policyComponentBundles) {
    	// Null and empty collections are both rejected with IllegalArgumentException, so a call
    	// registers at least one bundle or throws.
    	Preconditions.checkArgument(policyComponentBundles != null, "Invalid policy component bundle collection");
    	Preconditions.checkArgument(!policyComponentBundles.isEmpty(), "Invalid policy component bundle collection");

    	// Bundles are stored one by one. If one fails validation, the bundles before it stay
    	// registered and the ones after it are not.
    	for (PolicyComponentBundle policyComponentBundle: policyComponentBundles) {
    		registerPolicyComponentBundle(policyComponentBundle);
	    }
    }

	public void registerPolicyComponentBundle(PolicyComponentBundle policyComponentBundle) {
        validateBundle(policyComponentBundle);
        // A second bundle with the same version replaces the first, so the last one registered
        // wins.
        policyComponentBundleMap.put(policyComponentBundle.version(), policyComponentBundle);
        LOG.info("Registered policy component bundle for version : {}", policyComponentBundle.version());
    }

    public PolicyComponentBundle policyComponentBundle(Integer version) {
        // A null version makes containsKey throw NullPointerException rather than the registry
        // exception. An unregistered version, for example 2 when only version 1 is present, throws
        // with that number in the message.
        if (policyComponentBundleMap.containsKey(version)) {
            return policyComponentBundleMap.get(version);
        } else {
            throw new PolicyComponentBundleRegistryException(String.format("No policy component bundle was registered for version : %s", version));
        }
    }

    /**
     * The bundle itself is checked first, so the accessor calls below never run on a null
     * reference. Each check throws NullPointerException with its own message.
     */
    private void validateBundle(PolicyComponentBundle policyComponentBundle) {
        Objects.requireNonNull(policyComponentBundle, "policyComponentBundle can't be null");
        Objects.requireNonNull(policyComponentBundle.version(), "Policy version can't be null");
        Objects.requireNonNull(policyComponentBundle.policyAutoCompleteAutomataBuilder(), "PolicyAutoCompleteAutomataBuilder can't be null");
        Objects.requireNonNull(policyComponentBundle.policyValidator(), "PolicyValidator can't be null");
        Objects.requireNonNull(policyComponentBundle.policyExecutor(), "PolicyExecutor can't be null");
        Objects.requireNonNull(policyComponentBundle.alertMessageComposer(), "Alert message composer can't be null");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyComponentBundleRegistry)) return false;
        PolicyComponentBundleRegistry that = (PolicyComponentBundleRegistry) o;
        return Objects.equals(policyComponentBundleMap, that.policyComponentBundleMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(policyComponentBundleMap);
    }

    @Override
    public String toString() {
        return "PolicyComponentBundleRegistry{" +
                "policyComponentBundleMap=" + policyComponentBundleMap +
                '}';
    }
}

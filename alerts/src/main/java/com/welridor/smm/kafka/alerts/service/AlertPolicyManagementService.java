/*
 * Manages alert policies: it stores them and their notifier links through StorageManager, checks
 * them with a validator chosen by policy version, and keeps the AlertScheduler in step with which
 * policies are enabled. Construction loads every stored policy and registers the enabled ones, so
 * the scheduler is filled before any request is served. Each read builds an AlertPolicy from its
 * alert_policy row plus the notifier ids found in alert_policy_notifier_mapping rows. Writes
 * validate first, then store the policy row, then bring the mapping rows in line, and only then
 * register or unregister the policy with the scheduler.
 */
package com.welridor.smm.kafka.alerts.service;

import com.welridor.smm.kafka.alerts.bundle.PolicyComponentBundle;
import com.welridor.smm.kafka.alerts.bundle.PolicyComponentBundleRegistry;
import com.welridor.smm.kafka.alerts.dto.AlertPolicies;
import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.dto.PolicyHint;
import com.welridor.smm.kafka.alerts.dto.autocomplete.PolicyAutoCompleteAutomata;
import com.welridor.smm.kafka.alerts.exception.AlertPolicyNotFoundException;
import com.welridor.smm.kafka.alerts.exception.PolicyValidationException;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutable;
import com.welridor.smm.kafka.alerts.scheduler.AlertScheduler;
import com.welridor.smm.kafka.alerts.storable.AlertPolicyStorable;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.core.AlertPolicyNotifierMappingStorable;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.common.query.QueryParam;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AlertPolicyManagementService implements Service {

    private static final Logger LOG = LoggerFactory.getLogger(AlertPolicyManagementService.class);
    /**
     * Gives the PolicyComponentBundle for a policy version; its validator yields both the
     * executable used for scheduling and the hint returned to callers.
     */
    private PolicyComponentBundleRegistry policyComponentBundleRegistry;
    private AlertScheduler alertScheduler;
    private StorageManager storageManager;

    @Inject
    public AlertPolicyManagementService(PolicyComponentBundleRegistry policyComponentBundleRegistry,
                                        AlertScheduler alertScheduler,
                                        StorageManager storageManager) {
        this.policyComponentBundleRegistry = policyComponentBundleRegistry;
        this.alertScheduler = alertScheduler;
        this.storageManager = storageManager;
        // Runs inside the constructor, so one invalid enabled policy in storage makes construction
        // itself fail with a RuntimeException.
        registerAllAlertPolicies();
    }

    /**
     * Only enabled policies are validated and registered; disabled ones are skipped unchecked. For
     * example, with three stored policies of which two are enabled, two are registered and the
     * count logged is 2.
     */
    private void registerAllAlertPolicies() {
        int registeredAlertPoliciesCount = 0;
        Collection<AlertPolicy> alertPolicies = getAllAlertPolicies();
        for (AlertPolicy alertPolicy : alertPolicies) {
            if (alertPolicy.enabled()) {
                PolicyExecutable policyExecutable;
                try {
                    policyExecutable = validateAlertPolicy(alertPolicy);
                } catch (PolicyValidationException e) {
                    // The checked exception is wrapped, so a bad enabled policy stops the whole
                    // startup instead of being skipped.
                    throw new RuntimeException("Invalid alert policy", e);
                }

                alertScheduler.registerOrUpdate(alertPolicy, policyExecutable);
                ++registeredAlertPoliciesCount;
                LOG.debug("Registered alert policy : {}", alertPolicy.name());
            }
        }
        LOG.info("Registered {} alertPolicies for execution", registeredAlertPoliciesCount);

    }

    /**
     * The version picks the bundle, and a fresh automata is built on every call.
     */
    public PolicyAutoCompleteAutomata getAutoCompleteAutomata(Integer version) {
        return policyComponentBundleRegistry.policyComponentBundle(version)
                .policyAutoCompleteAutomataBuilder()
                .build();
    }

    public AlertPolicy getAlertPolicy(Long alertPolicyId) throws AlertPolicyNotFoundException {
        // The lookup key comes from a storable that holds only the id.
        AlertPolicyStorable alertPolicyStorable = storageManager.get(new AlertPolicyStorable(alertPolicyId).getStorableKey());
        if (alertPolicyStorable == null) {
            throw new AlertPolicyNotFoundException(alertPolicyId);
        }

        // Throws IllegalStateException if the policy has no notifier mapping rows.
        Collection<Long> notifierIds = getAlertNotifierIds(alertPolicyId);
        AlertPolicy alertPolicy = new AlertPolicy(alertPolicyStorable, notifierIds);
        LOG.debug("Fetched the alert policy: {}", alertPolicy);
        return alertPolicy;
    }

    /**
     * Validates every policy, enabled or not, to get a hint keyed by policy id; one invalid policy
     * makes the whole call fail.
     */
    public AlertPolicies getAlertPolicies() {
        Map<Long, PolicyHint> policyHintMap = new HashMap<>();
        Collection<AlertPolicy> alertPolicies = getAllAlertPolicies();
        for (AlertPolicy alertPolicy : alertPolicies) {
            try {
                PolicyComponentBundle policyComponentBundle = policyComponentBundleRegistry.policyComponentBundle(alertPolicy.version());
                policyHintMap.put(alertPolicy.id(), policyComponentBundle.policyValidator().validate(alertPolicy).policyHint());
            } catch (PolicyValidationException e) {
                throw new RuntimeException("Invalid alert policy", e);
            }
        }

        return new AlertPolicies(alertPolicies, policyHintMap);
    }

    public Collection<AlertPolicy> getAllAlertPolicies() {
        // Runs one mapping query per policy row, and casts each row to AlertPolicyStorable.
        List<AlertPolicy> alertPolicies =  storageManager.list("alert_policy")
                .stream()
                .map(storable -> {
                    Collection<Long> notifierIds = getAlertNotifierIds(storable.getId());
                    return new AlertPolicy((AlertPolicyStorable) storable, notifierIds);
                })
                .collect(Collectors.toList());

        LOG.debug("Fetched alert policies : {}", Arrays.toString(alertPolicies.toArray()));
        return alertPolicies;
    }

    /**
     * Order matters: reject a preset id, require notifiers, validate, and only then take an id and
     * write. A policy that fails validation therefore uses up no id and writes nothing.
     */
    public Long addAlertPolicy(AlertPolicy alertPolicy) throws PolicyValidationException {
        if (alertPolicy.id() != null) {
            throw new IllegalArgumentException("Create operation is not allowed with alert poicy having id as non null.");
        }
        validateAlertPolicyNotifiers(alertPolicy);

        //its valid alert policy. Otherwise PolicyValidationException
        PolicyExecutable policyExecutable = validateAlertPolicy(alertPolicy);

        alertPolicy.setId(storageManager.nextId("alert_policy"));
        alertPolicy.timestamp(System.currentTimeMillis());
        AlertPolicyStorable alertPolicyStorable = new AlertPolicyStorable(alertPolicy);
        storageManager.add(alertPolicyStorable);
        Long persistedId = alertPolicyStorable.getId();
        // Copies the stored id back onto the policy, so the scheduler registers it under the
        // persisted id.
        alertPolicy.setId(alertPolicyStorable.getId());

        // Adds one mapping row for each entry in notifierIds, so a repeated id leads to a repeated
        // add.
        for (Long notifierId : alertPolicy.notifierIds()) {
            AlertPolicyNotifierMappingStorable alertPolicyNotifierMappingStorable =
                    new AlertPolicyNotifierMappingStorable(persistedId, notifierId);
            storageManager.add(alertPolicyNotifierMappingStorable);
        }
        LOG.debug("Persisted all the notifier for the alert policy : {}", alertPolicy);

        // A disabled policy is stored but not scheduled.
        if (alertPolicy.enabled()) {
            alertScheduler.registerOrUpdate(alertPolicy, policyExecutable);
        }
        return persistedId;
    }

    /**
     * A null or empty notifier collection is rejected with IllegalArgumentException before any
     * validation or storage happens.
     */
    private void validateAlertPolicyNotifiers(AlertPolicy alertPolicy) {
        Collection<Long> updatedNotifierIds = alertPolicy.notifierIds();
        if (updatedNotifierIds == null || updatedNotifierIds.isEmpty()) {
            throw new IllegalArgumentException("Notifiers should not be empty for an alert policy");
        }
    }

    /**
     * Goes through the full update, so validation still applies. The notifier ids come from the
     * stored mappings, so the update leaves them unchanged.
     */
    public void enableAlertPolicy(Long alertPolicyId) throws AlertPolicyNotFoundException, PolicyValidationException {
        AlertPolicy alertPolicy = getAlertPolicy(alertPolicyId);
        alertPolicy.enabled(true);
        updateAlertPolicy(alertPolicyId, alertPolicy);
    }

    public void disableAlertPolicy(Long alertPolicyId) throws AlertPolicyNotFoundException, PolicyValidationException {
        AlertPolicy alertPolicy = getAlertPolicy(alertPolicyId);
        alertPolicy.enabled(false);
        updateAlertPolicy(alertPolicyId, alertPolicy);
    }

    /**
     * All checks run before any write: the notifier check, the existence check, which can throw
     * AlertPolicyNotFoundException, and policy validation.
     */
    public void updateAlertPolicy(Long alertPolicyId, AlertPolicy newAlertPolicy) throws AlertPolicyNotFoundException, PolicyValidationException {
        Collection<Long> updatedNotifierIds = newAlertPolicy.notifierIds();
        validateAlertPolicyNotifiers(newAlertPolicy);

        AlertPolicy existingAlertPolicy = getAlertPolicy(alertPolicyId);
        PolicyExecutable policyExecutable = validateAlertPolicy(newAlertPolicy);
        // Whatever id the caller set is replaced with the stored one.
        newAlertPolicy.setId(existingAlertPolicy.id());
        storageManager.update(new AlertPolicyStorable(newAlertPolicy));
        LOG.debug("Updated the alert policy : {}", newAlertPolicy);

        //removing old notifiers
        Collection<Long> existingNotifierIds = getAlertNotifierIds(alertPolicyId);
        HashSet<Long> notifierIdsToRemove = new HashSet<>(existingNotifierIds);
        notifierIdsToRemove.removeAll(updatedNotifierIds);
        LOG.debug("Notifier ids to be removed [{}]", notifierIdsToRemove);

        notifierIdsToRemove.forEach(notifierId -> {
            AlertPolicyNotifierMappingStorable alertPolicyNotifierMappingStorable =
                    new AlertPolicyNotifierMappingStorable(alertPolicyId, notifierId);
            storageManager.remove(alertPolicyNotifierMappingStorable.getStorableKey());
        });

        //adding new notifiers
        HashSet<Long> notifierIdsToBeAdded = new HashSet<>(updatedNotifierIds);
        notifierIdsToBeAdded.removeAll(existingNotifierIds);
        LOG.debug("Notifier ids to be added [{}]", notifierIdsToBeAdded);

        notifierIdsToBeAdded.forEach(notifierId -> {
            AlertPolicyNotifierMappingStorable alertPolicyNotifierMappingStorable =
                    new AlertPolicyNotifierMappingStorable(alertPolicyId, notifierId);
            storageManager.add(alertPolicyNotifierMappingStorable);
        });

        // Scheduler transitions: enabled to disabled unregisters, disabled to enabled registers,
        // and enabled to enabled re-registers with the new executable. Disabled to disabled leaves
        // the scheduler alone.
        if (existingAlertPolicy.enabled() && !newAlertPolicy.enabled()) {
            alertScheduler.unregister(alertPolicyId);
            LOG.debug("Disabled the alert policy : {}", newAlertPolicy);
        } else if (!existingAlertPolicy.enabled() && newAlertPolicy.enabled()) {
            alertScheduler.registerOrUpdate(newAlertPolicy, policyExecutable);
            LOG.debug("Enabled the alert policy : {}", newAlertPolicy);
        } else if (existingAlertPolicy.enabled() && newAlertPolicy.enabled()) {
            alertScheduler.registerOrUpdate(newAlertPolicy, policyExecutable);
            LOG.debug("Updated the alert policy : {} for execution", newAlertPolicy);
        }
    }

    /**
     * Throws AlertPolicyNotFoundException before removing anything. Otherwise the mapping rows go
     * first, then the policy row, and the scheduler is unregistered last.
     */
    public void deleteAlertPolicy(Long alertPolicyId) throws AlertPolicyNotFoundException {
        AlertPolicy existingAlertPolicy = getAlertPolicy(alertPolicyId);
        AlertPolicyStorable alertPolicyStorable = new AlertPolicyStorable(existingAlertPolicy.id());
        // the policy's notifier mappings go with it, else its notifiers can never be deleted
        existingAlertPolicy.notifierIds().forEach(notifierId -> storageManager.remove(
                new AlertPolicyNotifierMappingStorable(alertPolicyId, notifierId).getStorableKey()));
        storageManager.remove(alertPolicyStorable.getStorableKey());
        LOG.debug("Successfully removed the alert policy : {}", existingAlertPolicy);
        alertScheduler.unregister(alertPolicyId);
    }

    /**
     * Picks the bundle by the policy's own version and keeps only the executable, dropping the
     * hint.
     */
    private com.welridor.smm.kafka.alerts.policy.PolicyExecutable validateAlertPolicy(AlertPolicy alertPolicy) throws PolicyValidationException {
        PolicyComponentBundle policyComponentBundle = policyComponentBundleRegistry.policyComponentBundle(alertPolicy.version());
        return policyComponentBundle.policyValidator().validate(alertPolicy).policyExecutable();
    }

    private Collection<Long> getAlertNotifierIds(Long alertPolicyId) {
        // The query matches on alertPolicyId given as a string.
        List<QueryParam> queryParams = Collections.singletonList(new QueryParam("alertPolicyId", alertPolicyId.toString()));
        Collection<Long> notifierIds = storageManager.find("alert_policy_notifier_mapping", queryParams)
                    .stream()
                    .map(storable -> ((AlertPolicyNotifierMappingStorable) storable).getNotifierId())
                    .collect(Collectors.toList());

        // Because of this check, every read of a policy with no mapping rows fails with
        // IllegalStateException.
        if (notifierIds.size() == 0) {
            throw new IllegalStateException("No notifiers were registered for alert policy with id : " + alertPolicyId);
        }
        return notifierIds;
    }

    @Override
    public void close() throws Exception {
        // Closing the service shuts down the scheduler it was given.
        alertScheduler.close();
    }
}

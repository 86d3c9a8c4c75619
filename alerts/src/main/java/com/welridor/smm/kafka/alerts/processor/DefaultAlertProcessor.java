/*
 * Decides whether each incoming alert context is new, changed or a repeat by comparing it with the
 * cached context for the same policy id. It keeps AlertCache in step and fans the context out to
 * every registered listener. New and changed alerts reach both listener callbacks, while repeats
 * reach only onPunctuateAlert. Clearing marks the cached context CLEARED, notifies listeners, then
 * drops it from the cache, and closing closes each listener.
 */
package com.welridor.smm.kafka.alerts.processor;

import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Resource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAlertProcessor implements AlertProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultAlertProcessor.class);
    /**
     * Copy-on-write list: each notify loop iterates a snapshot, so a listener added
     * mid-notification is not seen until the next call.
     */
    private List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private AlertCache alertCache;

    @Inject
    public DefaultAlertProcessor(AlertCache alertCache) {
        this.alertCache = alertCache;
    }

    @Override
    public void processAlert(AlertNotificationContext notificationContext) {

        if (alertCache.isExists(notificationContext.alertPolicyId())) {
            AlertNotificationContext oldNotificationContext = alertCache.getAlert(notificationContext.alertPolicyId());
            // Sets compare resources ignoring order and repeats, so old [A, B] and new [B, A, A]
            // count as unchanged.
            Set<Resource> oldResolvedResources = new HashSet<>(oldNotificationContext.resolvedResources());
            Set<Resource> newResolvedResources = new HashSet<>(notificationContext.resolvedResources());
            // The new context inherits the first-raise timestamp, so an alert keeps its original
            // creation time across updates and repeats.
            notificationContext.setCreateTimestamp(oldNotificationContext.createTimestamp());
            if (!oldResolvedResources.equals(newResolvedResources)) {
                LOG.debug("Updating alert for policy: {}", notificationContext.alertPolicyId());
                alertCache.updateAlert(notificationContext);
                notifyListeners(notificationContext, false);
            } else {
                LOG.debug("There is no change in resolvedResources alert for policy: {}", notificationContext.alertPolicyId());
                // Unchanged repeats leave the cache holding the older context object.
                notifyListeners(notificationContext, true);
            }
        } else {
            LOG.debug("Raising new alert for policy: {}", notificationContext.alertPolicyId());
            alertCache.addAlert(notificationContext);
            notifyListeners(notificationContext, false);
        }
    }

    @Override
    public void addAlertListener(AlertListener alertListener) {
        listeners.add(alertListener);
    }

    @Override
    public void clearAlert(long alertPolicyId) {
        if (alertCache.isExists(alertPolicyId)) {
            LOG.debug("Clearing alert for policy: {}", alertPolicyId);
            AlertNotificationContext notificationContext = alertCache.getAlert(alertPolicyId);
            // getAlert returns the stored instance, so these setters change the cached context;
            // listeners see the CLEARED state before the entry is removed.
            notificationContext.setUpdateTimestamp(System.currentTimeMillis());
            notificationContext.setState(AlertNotificationContext.State.CLEARED);
            notifyListeners(notificationContext, false);
            alertCache.removeAlert(alertPolicyId);

        }
    }

    @Override
    public void close() {
        closeListeners();
    }

    private void closeListeners() {
        for(AlertListener listener : listeners) {
            try {
                listener.close();
            } catch (Exception e) {
                LOG.error("Error while closing listener : {}", listener);
            }
        }
    }

    /**
     * Each listener gets its own try block, so a throwing listener is logged and the rest still
     * receive the alert.
     */
    private void notifyListeners(AlertNotificationContext notificationContext, boolean isDuplicate) {
        for(AlertListener listener : listeners) {
            try {
                if (!isDuplicate)
                    listener.onAlert(notificationContext);
                listener.onPunctuateAlert(notificationContext);
            } catch (Exception e) {
                LOG.error("Error while pushing notification : {} to listener : {}", notificationContext, listener);
            }
        }
    }

    @Override
    public String toString() {
        return "DefaultAlertProcessor{}";
    }
}

/*
 * Holds the current alert for each alert policy id, plus an index from resource type to resource
 * to the alerts whose resolved resources include that resource. Every method is synchronized on
 * the instance, so the two maps always change together. addAlert writes both maps, removeAlert
 * unwinds the index from the stored context before dropping it, and updateAlert chains the two.
 * Reads by resource return fresh unmodifiable copies, while getAlert hands back the stored context
 * object itself.
 */
package com.welridor.smm.kafka.alerts.processor;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Resource;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class AlertCache {
    private Map<Long, AlertNotificationContext> alertCache = new HashMap<>();
    /**
     * Index keyed first by resource type, then by resource; a context appears in a list once for
     * each time that resource occurs in its resolved resources.
     */
    private Map<ResourceType, Map<Resource, List<AlertNotificationContext>>> resourceAlertCache = new HashMap<>();


    public synchronized boolean isExists(long alertPolicyId) {
        return alertCache.containsKey(alertPolicyId);
    }

    public synchronized AlertNotificationContext getAlert(long alertPolicyId) {
        return alertCache.get(alertPolicyId);
    }

    public synchronized void removeAlert(long alertPolicyId) {
        AlertNotificationContext notificationContext = alertCache.get(alertPolicyId);
        if (notificationContext != null) {
            // Walks the stored context's resources rather than a caller's, so exactly the entries
            // that addAlert indexed are removed.
            for(Resource resource : notificationContext.resolvedResources()) {
                Map<Resource, List<AlertNotificationContext>> resourceListMap = resourceAlertCache.get(resource.type());
                if (resourceListMap != null) {
                    List<AlertNotificationContext> alertList = resourceListMap.get(resource);
                    if (alertList != null) {
                        alertList.remove(notificationContext);
                        // Empty lists are dropped so getAlerts(ResourceType) does not report a
                        // resource that has no alerts left.
                        if (alertList.isEmpty()) {
                            resourceListMap.remove(resource);
                        }
                    }
                }
            }
        }
        alertCache.remove(alertPolicyId);
    }

    public synchronized void updateAlert(AlertNotificationContext notificationContext) {
        // Removing first clears index entries for resources the new context no longer resolves;
        // calling addAlert alone would leave them in the index.
        removeAlert(notificationContext.alertPolicyId());
        addAlert(notificationContext);
    }

    public synchronized void addAlert(AlertNotificationContext notificationContext) {
        alertCache.put(notificationContext.alertPolicyId(), notificationContext);
        for(Resource resource : notificationContext.resolvedResources()) {
            resourceAlertCache.computeIfAbsent(resource.type(), x -> new HashMap<>()).
                    computeIfAbsent(resource, y -> new LinkedList<>()).add(notificationContext);
        }
    }

    public synchronized Map<Resource, List<AlertNotificationContext>> getAlerts(ResourceType entity) {
        Map<Resource, List<AlertNotificationContext>> copy = new HashMap<>();
        // Each list is copied, so later adds and removes do not change what the caller holds; an
        // unknown type yields an empty map.
        resourceAlertCache.getOrDefault(entity, Collections.emptyMap())
                .forEach((resource, alerts) -> copy.put(resource, Collections.unmodifiableList(new LinkedList<>(alerts))));
        return Collections.unmodifiableMap(copy);
    }

    public synchronized List<AlertNotificationContext> getAlerts(Resource resource) {
        // Empty when either the type or the resource is unknown; the copy keeps the result
        // detached from later cache changes.
        return Collections.unmodifiableList(new LinkedList<>(resourceAlertCache.getOrDefault(resource.type(), Collections.emptyMap())
                .getOrDefault(resource, Collections.emptyList())));
    }
}

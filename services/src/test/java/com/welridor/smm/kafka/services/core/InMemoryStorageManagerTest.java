/*
 * Exercises InMemoryStorageManager with the storables this module defines: notifiers, alert policy
 * notifier mappings and user notification statuses. One manager instance carries state through the
 * whole test, so each step depends on the ones before it. The steps cover id generation per
 * namespace, the add and update rules, finding by query parameter, searching with typed where
 * clauses, and removal by a key rebuilt from fresh objects.
 */
package com.welridor.smm.kafka.services.core;

import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.services.notification.storable.UserNotificationStatus;
import com.welridor.smm.storage.Storable;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.common.query.QueryParam;
import com.welridor.smm.storage.exception.StorageException;
import com.welridor.smm.storage.impl.memory.InMemoryStorageManager;
import com.welridor.smm.storage.search.SearchQuery;
import com.welridor.smm.storage.search.WhereClause;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InMemoryStorageManagerTest {

    @Test
    void storesFindsSearchesUpdatesAndRemovesTheServicesStorables() {
        StorageManager storageManager = new InMemoryStorageManager();

        // ids: unique per namespace, also past the stored ones
        Long first = storageManager.nextId("notifier");
        // Two calls in a row give different ids for the same namespace.
        assertNotEquals(first, storageManager.nextId("notifier"));
        NotifierStorable notifier = NotifierStorable.fromConfig(
                new NotifierConfiguration(41L, "http", "ops", null, Collections.emptyMap()));
        storageManager.add(notifier);
        // After id 41 is stored, the next id moves past it to 42.
        assertEquals(42L, storageManager.nextId("notifier"));
        // Another namespace's counter is untouched and starts at 1.
        assertEquals(1L, storageManager.nextId("alert_policy"));

        // Adding a key that is already stored throws, and so does updating id 7, which was never
        // stored.
        assertThrows(StorageException.class, () -> storageManager.add(notifier));
        assertThrows(StorageException.class, () -> storageManager.update(NotifierStorable.fromConfig(
                new NotifierConfiguration(7L, "http", "ops", null, Collections.emptyMap()))));
        NotifierConfiguration renamed = new NotifierConfiguration(41L, "http", "ops2", null, Collections.emptyMap());
        storageManager.update(NotifierStorable.fromConfig(renamed));
        // A key rebuilt from id 41 fetches the updated notifier.
        assertEquals(renamed, storageManager.<NotifierStorable>get(NotifierStorable.storableKey(41L)).toNotifierConfiguration());

        storageManager.add(new AlertPolicyNotifierMappingStorable(1L, 41L));
        storageManager.add(new AlertPolicyNotifierMappingStorable(2L, 41L));
        storageManager.add(new AlertPolicyNotifierMappingStorable(2L, 43L));
        Collection<AlertPolicyNotifierMappingStorable> mappings = storageManager.find("alert_policy_notifier_mapping",
                List.of(new QueryParam("notifierId", "41")));
        assertEquals(Set.of(1L, 2L), mappings.stream().map(AlertPolicyNotifierMappingStorable::getAlertPolicyId).collect(Collectors.toSet()));

        // the status cleaner's search: partition (an int) equal and offset (a Long) below
        storageManager.addOrUpdate(new UserNotificationStatus("alice", 0, 3L));
        // A second addOrUpdate with the same values replaces the entry instead of adding one,
        // which leaves three statuses.
        storageManager.addOrUpdate(new UserNotificationStatus("alice", 0, 3L));
        storageManager.addOrUpdate(new UserNotificationStatus("bob", 0, 8L));
        storageManager.addOrUpdate(new UserNotificationStatus("bob", 1, 2L));
        Collection<Storable> expired = storageManager.search(SearchQuery.searchFrom("user_notification_status")
                .where(WhereClause.begin().eq("topicPartition", 0).and().lt("offset", 5L).combine()));
        // Of the three statuses, only alice's has partition 0 and an offset under 5; bob's
        // partition 0 entry has offset 8 and his other entry is on partition 1.
        assertEquals(List.of(new UserNotificationStatus("alice", 0, 3L)), List.copyOf(expired));

        // removal by a key built afresh
        storageManager.remove(new UserNotificationStatus("alice", 0, 3L).getStorableKey());
        storageManager.remove(new AlertPolicyNotifierMappingStorable(2L, 41L).getStorableKey());
        // Removing a key that was already removed returns null.
        assertNull(storageManager.remove(new AlertPolicyNotifierMappingStorable(2L, 41L).getStorableKey()));
        // bob's two statuses remain, along with mappings (1, 41) and (2, 43).
        assertEquals(2, storageManager.list("user_notification_status").size());
        assertEquals(2, storageManager.list("alert_policy_notifier_mapping").size());
        assertNull(storageManager.get(NotifierStorable.storableKey(7L)));
    }
}

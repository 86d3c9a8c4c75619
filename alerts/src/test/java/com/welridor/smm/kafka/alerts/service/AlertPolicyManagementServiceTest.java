/*
 * Stores two policies with the same text, timing and notifier 7, of which only id 2 is enabled. It
 * then constructs the service over in-memory storage and checks that construction alone registers
 * exactly the enabled policy with the scheduler.
 */
package com.welridor.smm.kafka.alerts.service;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.welridor.smm.kafka.alerts.bundle.PolicyComponentBundleRegistry;
import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.scheduler.AlertScheduler;
import com.welridor.smm.kafka.alerts.storable.AlertPolicyStorable;
import com.welridor.smm.kafka.services.core.AlertPolicyNotifierMappingStorable;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.impl.memory.InMemoryStorageManager;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.Answers;

class AlertPolicyManagementServiceTest {

    @Test
    void theStoredEnabledPoliciesAreScheduledAtStart() {
        StorageManager storage = new InMemoryStorageManager();
        // id == 2 makes policy 1 disabled and policy 2 enabled.
        for (long id = 1; id <= 2; id++) {
            storage.add(new AlertPolicyStorable(new AlertPolicy(id, "policy " + id, null, id == 2, 1,
                    "ALERT IF ( TOPIC BYTES_IN_PER_SEC > 1 )", 1000L, 1000L, List.of(7L), 0L)));
            // Each policy also gets a mapping to notifier 7, matching the List.of(7L) in its
            // AlertPolicy.
            storage.add(new AlertPolicyNotifierMappingStorable(id, 7L));
        }
        AlertScheduler scheduler = mock(AlertScheduler.class);
        // Deep stubs keep chained calls on the registry from returning null; the service itself is
        // discarded, so the check rests on what the constructor does.
        new AlertPolicyManagementService(mock(PolicyComponentBundleRegistry.class, Answers.RETURNS_DEEP_STUBS), scheduler, storage);

        verify(scheduler).registerOrUpdate(argThat(policy -> policy.id() == 2L && policy.enabled()), any());
        // Fails if disabled policy 1 was also registered or if the scheduler received any other
        // call.
        verifyNoMoreInteractions(scheduler);
    }
}

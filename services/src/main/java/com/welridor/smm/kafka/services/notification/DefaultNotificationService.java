/*
 * Keeps an in-memory registry of notifier providers keyed by provider id and of live notifiers
 * keyed by notifier id, with notifier records held in the storage manager. start must run first:
 * it builds the executor used by rate-limited notifiers, instantiates each configured provider
 * class, then rebuilds a notifier from every stored record. Create and update build the live
 * notifier through loadNotifier before writing storage, so storage is written only once loading
 * has returned. notify sends an alert to each notifier id listed in the context, and close drains
 * the executor before closing every notifier.
 */
package com.welridor.smm.kafka.services.notification;

import com.google.common.collect.Maps;
import com.welridor.smm.kafka.common.config.ConfigField;
import com.welridor.smm.kafka.common.utils.ThreadUtils;
import com.welridor.smm.kafka.notification.NotifierWithRateLimiter;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfigTemplate;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierContext;
import com.welridor.smm.kafka.notification.api.NotifierProvider;
import com.welridor.smm.kafka.notification.api.NotifierProvidersConfig;
import com.welridor.smm.kafka.services.core.NotifierStorable;
import com.welridor.smm.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNotificationService implements NotificationService {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultNotificationService.class);

    /**
     * Provider id to provider; putIfAbsent on this map rejects a second provider with an id
     * already present.
     */
    private final ConcurrentMap<String, NotifierProvider> notifierProviders = new ConcurrentHashMap<>();
    /**
     * Live notifiers by id; loadNotifier closes and replaces any earlier entry with the same id.
     */
    private final ConcurrentMap<Long, Notifier> notifiers = new ConcurrentHashMap<>();
    private final NotifierProvidersConfig notifierProvidersConfig;
    private final StorageManager storageManager;
    /**
     * Configurations of the loaded notifiers, added in loadNotifier and removed in
     * mayBeRemoveNotifier by matching the notifier's config().
     */
    private final Collection<NotifierConfiguration> notifierConfigurations = new ArrayList<>();
    /**
     * Assigned only in start, so it is null before then; close checks for that.
     */
    private ExecutorService notifierTasksExecutor;

    public DefaultNotificationService(NotifierProvidersConfig notifierProvidersConfig,
                                      StorageManager storageManager) {
        this.notifierProvidersConfig = notifierProvidersConfig;
        this.storageManager = storageManager;
    }

    public void start() {
        // Must exist before any notifier is loaded, since loadNotifier hands it to each
        // rate-limited wrapper.
        notifierTasksExecutor =
                ThreadUtils.createFixedPoolExecutorService(
                        notifierProvidersConfig.executorThreadPoolSize(), "notifier-task-%d", true);

        // register available notifier providers.
        for (String notifierProviderClass : notifierProvidersConfig.providerClasses()) {
            // Providers are registered before stored notifiers are loaded, because loadNotifier
            // throws when a notifier's provider id has no registered provider.
            registerNotifierProvider(notifierProviderClass);
        }

        // load the stored notifiers in the storage
        Collection<NotifierStorable> notifiers = storageManager.list("notifier");
        for (NotifierStorable notifier : notifiers) {
            // Any exception here propagates out of start, leaving the remaining stored records
            // unloaded.
            loadNotifier(notifier.toNotifierConfiguration());
        }
    }

    @Override
    public Map<String, List<ConfigField>> notifierConfigTemplateFields() {
        // Maps.transformEntries returns a view that applies the lambda on each access, so
        // providers registered later appear and each provider's field list is rebuilt every time
        // it is read.
        return Maps.transformEntries(
                notifierProviders,
                (String key, NotifierProvider value) -> {
                    List<NotifierConfigTemplate.Entry> entries =
                                    value.notifierConfigTemplate().entries();
                    ArrayList<ConfigField> configFields = new ArrayList<>(entries.size());
                    for (NotifierConfigTemplate.Entry entry : entries) {
                        configFields.add(entry.configField());
                    }

                    return configFields;
                });
    }

    /**
     * The given notifier provider is loaded and registered with its id.
     */
    @Override
    public void registerNotifierProvider(String notifierProviderClassName) {
        // The provider is instantiated before its id is checked; on a duplicate id the new
        // instance is dropped and the exception below is thrown.
        NotifierProvider notifierProvider = loadAndInitNotifierProvider(notifierProviderClassName);

        String id = notifierProvider.id();

        NotifierProvider oldNotifierProvider = notifierProviders.putIfAbsent(id, notifierProvider);
        if (oldNotifierProvider != null) {
            throw new IllegalStateException("Notifier with id " + id + " is already registered.");
        }
    }

    @Override
    public NotifierProvidersConfig allNotifierProviders() {
        return notifierProvidersConfig;
    }

    @Override
    public Collection<NotifierConfiguration> allNotifiers() {
        return Collections.unmodifiableCollection(notifierConfigurations);
    }

    private Notifier loadNotifier(NotifierConfiguration notifierConfiguration) {
        String providerId = notifierConfiguration.notifierProviderId();

        NotifierProvider notifierProvider = notifierProviders.get(providerId);
        if (notifierProvider == null) {
            throw new IllegalArgumentException("NotifierProvider for the given provider id: " + providerId + " is not registered.");
        }

        // validate the notifier configuration
        notifierProvider.validateNotifier(notifierConfiguration);
        // The notifier is created only after validation returns, then initialised with both its
        // configuration and the provider's config template.
        Notifier notifier = notifierProvider.createNotifier();
        notifier.init(new NotifierContext(notifierConfiguration, notifierProvider.notifierConfigTemplate()));
        // Only configurations with a rate limiter config are wrapped, and the id below is read
        // from the wrapper.
        if (notifierConfiguration.rateLimiterConfig() != null) {
            notifier = new NotifierWithRateLimiter(notifier, notifierTasksExecutor);
        }

        Long notifierId = notifier.id();
        // Closes and removes any notifier already holding this id without failing when there is
        // none, so an update replaces the entry instead of adding a second one.
        mayBeRemoveNotifier(notifierId, false);
        notifiers.put(notifierId, notifier);
        notifierConfigurations.add(notifierConfiguration);

        return notifier;
    }

    @Override
    public Notifier createNotifier(NotifierConfiguration notifierConfiguration) {
        // New notifiers must not carry an id, because one is assigned from storageManager.nextId
        // below.
        if (notifierConfiguration.id() != null) {
            throw new IllegalArgumentException("Create operation is not allowed with notifierConfiguration containing id as non null");
        }

        // create notifier configuration in storage.
        NotifierStorable notifierStorable = NotifierStorable.fromConfig(notifierConfiguration);
        notifierStorable.setId(storageManager.nextId("notifier"));
        // The notifier is loaded from a copy of the configuration that carries the assigned id,
        // and the storable is added to storage only after loading returns.
        Notifier notifier = loadNotifier(NotifierConfiguration.with(notifierStorable.getId(), notifierConfiguration));
        storageManager.add(notifierStorable);

        return notifier;
    }

    @Override
    public Notifier getNotifier(Long notifierId) {
        Objects.requireNonNull(notifierId, "notifierId can not be null");

        // Returns null when no notifier is loaded under this id.
        return notifiers.get(notifierId);
    }

    /**
     * This action creates or replaces the notifierConfiguration for the given notifierId.
     */
    @Override
    public Notifier updateNotifier(NotifierConfiguration notifierConfiguration) {
        // There is no existence check, so an unknown id loads a new notifier and addOrUpdate
        // inserts its record.
        Objects.requireNonNull(notifierConfiguration.id(), "notifierId can not be null in the given notifierConfiguration");

        NotifierStorable notifierStorable = NotifierStorable.fromConfig(notifierConfiguration);
        Notifier notifier = loadNotifier(notifierConfiguration);
        storageManager.addOrUpdate(notifierStorable);

        return notifier;
    }

    @Override
    public void deleteNotifier(Long notifierId) {
        // The stored record is removed first, so it is already gone when mayBeRemoveNotifier
        // throws for an id with no live notifier.
        storageManager.remove(NotifierStorable.storableKey(notifierId));

        mayBeRemoveNotifier(notifierId, true);
    }

    /**
     * Callers pass true from deleteNotifier, where a missing id is an error, and false from
     * loadNotifier, where there may be nothing to replace.
     */
    private void mayBeRemoveNotifier(Long notifierId, boolean throwErrorIfNotExists) {
        Objects.requireNonNull(notifierId, "notifierId must not be null");

        Notifier notifier = notifiers.remove(notifierId);
        if (notifier == null) {
            if (throwErrorIfNotExists) {
                throw new IllegalArgumentException("Notifier with id: " + notifierId + " does not exist.");
            }
        } else {
            notifierConfigurations.remove(notifier.config());

            try {
                // A failure to close is logged without the exception; the notifier has already
                // been removed from both collections.
                notifier.close();
            } catch (Exception e) {
                LOG.warn("Error occurred while closing notifier with id: "+notifierId);
            }
        }
    }

    /**
     * Loads the class through the thread's context class loader and needs a public no-argument
     * constructor. A class that is not a NotifierProvider fails with ClassCastException at the
     * assignment, and that, like every other failure here, is rethrown wrapped in
     * RuntimeException.
     */
    private NotifierProvider loadAndInitNotifierProvider(String className) {
        try {
            Class<NotifierProvider> clazz =
                    (Class<NotifierProvider>)
                            Thread.currentThread()
                                    .getContextClassLoader()
                                    .loadClass(className);

            NotifierProvider notifierProvider = clazz.getDeclaredConstructor().newInstance();

            return notifierProvider;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void notify(AlertNotificationContext alertNotificationContext) {
        Collection<Long> notifierIds = alertNotificationContext.notifierInstanceIds();
        // Stops at the first unknown id, so notifiers earlier in the list have already been called
        // when the exception is thrown.
        for (Long notifierId : notifierIds) {
            Notifier notifier = notifiers.get(notifierId);
            if (notifier == null) {
                throw new IllegalStateException("No notifier exists with id: " + notifierId);
            }

            notifier.notify(alertNotificationContext);
        }
    }

    @Override
    public void close() {
        if (notifierTasksExecutor != null) {
            try {
                notifierTasksExecutor.shutdown();
                // Waits up to 300 seconds for queued notifier tasks; an interrupt ends the wait
                // and closing continues with the notifiers.
                notifierTasksExecutor.awaitTermination(300, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                //ignore
            }
        }

        for (Notifier notifier : notifiers.values()) {
            try {
                // Each notifier is closed on its own, so one failure, logged at debug level, does
                // not stop the rest.
                notifier.close();
            } catch (Exception e) {
                LOG.debug("Error occurred while closing notifier", e);
            }
        }
    }
}

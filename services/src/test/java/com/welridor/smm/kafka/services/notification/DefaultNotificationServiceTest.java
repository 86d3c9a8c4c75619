/*
 * Tests the create and update paths of DefaultNotificationService against an in-memory storage
 * manager. One service and one store are built for the whole class. A dummy provider is registered
 * whose config template has a single username string field checked by a non-empty validator; the
 * dummy notifier just keeps the configuration handed to init. The tests check that creation
 * rejects a configuration that already carries an id. They also use an empty username to trigger
 * ConfigValidationException, then check that neither the store nor the service's view of the
 * notifier changed. The service is closed after all tests.
 */
package com.welridor.smm.kafka.services.notification;

import com.welridor.smm.kafka.common.config.AlertConfig;
import com.welridor.smm.kafka.common.config.ConfigField;
import com.welridor.smm.kafka.common.errors.ConfigValidationException;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfigTemplate;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierContext;
import com.welridor.smm.kafka.notification.api.NotifierProvider;
import com.welridor.smm.kafka.notification.api.NotifierProvidersConfig;
import com.welridor.smm.kafka.services.core.NotifierStorable;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.impl.memory.InMemoryStorageManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DefaultNotificationServiceTest {

  /**
   * Provider id named by every test configuration, tying each configuration to
   * DummyNotifierProvider.
   */
  private static final String DUMMY_PROVIDER_ID = "dummyProvider";


  /**
   * Static and built once in setUp, so notifiers created by one test stay visible to the others;
   * the assertions look things up by name or id, so they do not depend on test order.
   */
  private static DefaultNotificationService defaultNotificationService;
  private static StorageManager manager;

  @BeforeAll
  static void setUp() {
    // No providers come from configuration; the dummy provider is added by
    // registerNotifierProvider below.
    NotifierProvidersConfig providersConfig = new NotifierProvidersConfig(Collections.emptyList(),1);
    manager = new InMemoryStorageManager();
    Map<String, String> clientConfig = new HashMap<>();
    clientConfig.put("bootstrap.servers", "dummy:1234");
    clientConfig.put("poll.timeout.ms", "1000");
    AlertConfig alertConfig = new AlertConfig(2,
                                              "alertsTopic",
                                              true,
                                              false,
                                              clientConfig,
                                              clientConfig);
    defaultNotificationService = new DefaultNotificationService(providersConfig,
                                                                manager);
    // Registered by its fully qualified class name here, so that every test can name
    // DUMMY_PROVIDER_ID in its configurations.
    defaultNotificationService.registerNotifierProvider(DummyNotifierProvider.class.getName());
  }

  @AfterAll
  static void tearDown() {
    defaultNotificationService.close();
  }

  @Test
  void testCreateNotifierWithId() {
    // The five-argument form takes an id first, and here the current time fills it; creation is
    // expected to refuse any configuration that already has an id by raising
    // IllegalArgumentException.
    NotifierConfiguration notifierConfiguration = new NotifierConfiguration(System.currentTimeMillis(),
                                                                            DUMMY_PROVIDER_ID,
                                                                            "dummy",
                                                                            "dummy",
                                                                            Collections.singletonMap("username", "admin")
                                                                           );

    Assertions.assertThrows(IllegalArgumentException.class,
                            () -> defaultNotificationService.createNotifier(notifierConfiguration));
  }

  @Test
  void testCreateInvalidNotifierIsNotStored() {
    // The four-argument form carries no id; the empty username fails the template's
    // NonEmptyStringValidator.
    NotifierConfiguration invalidNotifierConfiguration = new NotifierConfiguration(DUMMY_PROVIDER_ID,
                                                                                   "invalid",
                                                                                   "invalid",
                                                                                   Collections.singletonMap("username", "")
    );

    Assertions.assertThrows(ConfigValidationException.class,
                            () -> defaultNotificationService.createNotifier(invalidNotifierConfiguration));
    // After the failed create, the store must not hold a notifier named invalid, so validation has
    // to happen before anything is persisted.
    Collection<NotifierStorable> stored = manager.list(NotifierStorable.NAMESPACE);
    Assertions.assertTrue(stored.stream().noneMatch(notifier -> "invalid".equals(notifier.toNotifierConfiguration().name())));
  }

  @Test
  void testUpdateNotifier() {
    Map<String, Object> userConfigs = new HashMap<>();
    userConfigs.put("username", "admin");
    NotifierConfiguration notifierConfiguration = new NotifierConfiguration(DUMMY_PROVIDER_ID,
                                                                            "dummy",
                                                                            "dummy",
                                                                            userConfigs
    );
    // Creation assigns the id, and the returned config is expected to equal the request with that
    // id attached through NotifierConfiguration.with.
    Notifier notifier = defaultNotificationService.createNotifier(notifierConfiguration);
    Long notifierId = notifier.id();
    Assertions.assertNotNull(notifierId);
    Assertions.assertEquals(NotifierConfiguration.with(notifierId, notifierConfiguration), notifier.config());

    // valid notifier configuration
    userConfigs.put("username", "local");
    // Same id with a new name, a new description and username local, all of which pass validation.
    NotifierConfiguration validNotifierConfiguration = new NotifierConfiguration(notifierId,
                                                                            DUMMY_PROVIDER_ID,
                                                                            "local",
                                                                            "local",
                                                                            userConfigs
    );
    // The update keeps the id, and the notifier must now report exactly the new configuration.
    Notifier validNotifier = defaultNotificationService.updateNotifier(validNotifierConfiguration);
    Assertions.assertEquals(notifierId, validNotifier.id());
    Assertions.assertEquals(validNotifierConfiguration, validNotifier.config());

    // invalid notifier configuration
    NotifierConfiguration invalidNotifierConfiguration = new NotifierConfiguration(notifierId,
                                                                                   DUMMY_PROVIDER_ID,
                                                                                   "local",
                                                                                   "local",
                                                                                   Collections.singletonMap("username", "")
    );
    // expect config validation exception
    try {
      // An empty username must make updateNotifier throw; reaching the next line fails the test.
      defaultNotificationService.updateNotifier(invalidNotifierConfiguration);
      Assertions.fail("Should throw config validation exception");
    } catch (ConfigValidationException e) {
      // ignore
    }

    // A rejected update must leave the service's notifier equal to the last valid one and the
    // stored record unchanged, so validation has to come before both the in-memory replacement and
    // the write.
    Assertions.assertEquals(validNotifier, defaultNotificationService.getNotifier(notifierId));
    NotifierStorable stored = manager.get(NotifierStorable.storableKey(notifierId));
    Assertions.assertEquals(validNotifierConfiguration, stored.toNotifierConfiguration());
  }

  /**
   * Test provider whose template holds one string field, username, checked by
   * NonEmptyStringValidator; each createNotifier call returns a fresh DummyNotifier, and close has
   * nothing to release.
   */
  static class DummyNotifierProvider implements NotifierProvider {

    @Override
    public String id() {
      return DUMMY_PROVIDER_ID;
    }

    @Override
    public Notifier createNotifier() {
      return new DummyNotifier();
    }

    @Override
    public NotifierConfigTemplate notifierConfigTemplate() {
      NotifierConfigTemplate.Entry usernameEntry = new NotifierConfigTemplate.Entry(new ConfigField("username",
                                                                                                    ConfigField.Type.STRING,
                                                                                                    "Username",
                                                                                                    true,
                                                                                                    false,
                                                                                                    "Name of the user",
                                                                                                    null),
                                                                                    ConfigField.NonEmptyStringValidator.instance);
      return new NotifierConfigTemplate(Collections.singletonList(usernameEntry));
    }

    @Override
    public void close() {

    }
  }

  /**
   * Notifier that only records the configuration passed to init; id and config read that field, so
   * they are only meaningful after init, and id throws NullPointerException before it. notify
   * sends nothing.
   */
  static class DummyNotifier implements Notifier {

    private NotifierConfiguration configuration;

    @Override
    public Long id() {
      return this.configuration.id();
    }

    @Override
    public NotifierConfiguration config() {
      return this.configuration;
    }

    @Override
    public void init(NotifierContext<? extends NotifierConfigTemplate> notifierContext) {
      // The id and config assertions in the tests read through this field, so the configuration
      // from the context is what they compare against.
      this.configuration = notifierContext.notifierConfiguration();
    }

    @Override
    public void notify(AlertNotificationContext alertNotificationContext) {

    }

    @Override
    public void close() {

    }
  }
}

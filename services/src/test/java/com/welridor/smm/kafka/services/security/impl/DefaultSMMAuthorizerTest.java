/*
 * Tests that DefaultSMMAuthorizer caches authorization decisions in front of the Kafka authorizer
 * it is configured with. Each test inits the authorizer with a configuration naming
 * MockRangerAuthorizer, then sends requests for user "joe" through the helper methods. After each
 * request it compares how many calls reached the mock with the size of the authorizer's cache. A
 * repeated request for the same resource and permission is expected to be served without reaching
 * the mock. The second test also checks that the expiration and maximum-size properties change how
 * the cache behaves.
 */
package com.welridor.smm.kafka.services.security.impl;

import com.google.common.collect.ImmutableList;
import com.welridor.registries.auth.util.AuthToken;
import com.welridor.smm.kafka.services.security.AuthenticationContext;
import com.welridor.smm.kafka.services.security.AuthorizerConfiguration;
import com.welridor.smm.kafka.services.security.KafkaAuthorizerConfiguration;
import com.welridor.smm.kafka.services.security.Permission;
import com.welridor.smm.kafka.services.security.ResourceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.jupiter.api.Assertions;

public class DefaultSMMAuthorizerTest {
  DefaultSMMAuthorizer authorizer;

  @Before
  public void init() {
    authorizer = new DefaultSMMAuthorizer();
  }

  @Test
  public void cacheIsUsedByDefault() {
    AuthorizerConfiguration authCfg = authConfig();

    // init must run before getKafkaAuthorizer is read; the cast assumes the returned authorizer is
    // the class named in authConfig.
    authorizer.init(authCfg);
    MockRangerAuthorizer rangerAuthorizer = (MockRangerAuthorizer) authorizer.getKafkaAuthorizer();

    authorizeTopic("testTopic");
    Assertions.assertEquals(1, rangerAuthorizer.authRequests.size());
    Assertions.assertEquals(1, authorizer.getAuthCache().size());

    authorizeTopic("testTopic");
    Assertions.assertEquals(1, rangerAuthorizer.authRequests.size());
    Assertions.assertEquals(1, authorizer.getAuthCache().size());

    // A different resource type and permission count as a new cache key, so both the mock's
    // request count and the cache size rise to 2.
    authorizeGroup("testGroup");
    Assertions.assertEquals(2, rangerAuthorizer.authRequests.size());
    Assertions.assertEquals(2, authorizer.getAuthCache().size());

    authorizeGroup("testGroup");
    Assertions.assertEquals(2, rangerAuthorizer.authRequests.size());
    Assertions.assertEquals(2, authorizer.getAuthCache().size());

    Assertions.assertEquals(ImmutableList.of(
        ImmutableList.of("joe", "TOPIC:LITERAL:testTopic", "DESCRIBE"),
        ImmutableList.of("joe", "GROUP:LITERAL:testGroup", "READ")),
        rangerAuthorizer.authRequests);
  }

  @Test
  public void cacheConfigurationIsRespected() throws Exception {
    AuthorizerConfiguration authCfg = authConfig();
    // These property names are the keys the authorizer reads during init, so they must be set
    // before init is called.
    authCfg.getProperties().put("auth.cache.expiration.ms", 100);
    authCfg.getProperties().put("auth.cache.maximum.size", 20);

    authorizer.init(authCfg);
    MockRangerAuthorizer rangerAuthorizer = (MockRangerAuthorizer) authorizer.getKafkaAuthorizer();

    authorizeTopic("testTopic");
    Assertions.assertEquals(1, rangerAuthorizer.authRequests.size());
    Assertions.assertEquals(1, authorizer.getAuthCache().size());

    authorizeTopic("testTopic");
    Assertions.assertEquals(1, rangerAuthorizer.authRequests.size());
    Assertions.assertEquals(1, authorizer.getAuthCache().size());

    // Sleeping 150 ms outlasts the 100 ms expiration, so the next identical request misses the
    // cache and reaches the mock again.
    Thread.sleep(150);

    authorizeTopic("testTopic");
    Assertions.assertEquals(2, rangerAuthorizer.authRequests.size());
    // The cache size stays 1 because the fresh decision takes the place of the expired entry for
    // the same key.
    Assertions.assertEquals(1, authorizer.getAuthCache().size());

    Assertions.assertEquals(ImmutableList.of(ImmutableList.of("joe", "TOPIC:LITERAL:testTopic", "DESCRIBE"),
        ImmutableList.of("joe", "TOPIC:LITERAL:testTopic", "DESCRIBE")),
        rangerAuthorizer.authRequests);

    // 300 distinct topic names far exceed the maximum size of 20, so eviction has to hold the
    // cache at exactly 20 entries.
    for (int i = 0; i < 300; i++) {
      authorizeTopic("topic" + i);
    }
    Assertions.assertEquals(20, authorizer.getAuthCache().size());
  }

  private void authorizeTopic(String topicName) {
    authorizer.authorize(authContext(), ResourceType.TOPIC, topicName, Permission.DESCRIBE);
  }

  private void authorizeGroup(String groupName) {
    authorizer.authorize(authContext(), ResourceType.GROUP, groupName, Permission.READ);
  }

  /**
   * Each call builds a new context, so the expected cache hits require entries to match by
   * principal rather than by context object.
   */
  private AuthenticationContext authContext() {
    AuthToken authToken = new AuthToken("joe", "joe_principal", "kerberos");
    return AuthenticationContext.fromPrincipal(authToken);
  }

  /**
   * This configuration has no cache properties, which is why cacheIsUsedByDefault exercises the
   * built-in cache settings.
   */
  private AuthorizerConfiguration authConfig() {
    AuthorizerConfiguration authCfg = new AuthorizerConfiguration();
    KafkaAuthorizerConfiguration kafkaAuthConf = new KafkaAuthorizerConfiguration();
    kafkaAuthConf.setClassName(MockRangerAuthorizer.class.getName());
    authCfg.setKafkaAuthorizerConfiguration(kafkaAuthConf);
    return authCfg;
  }

}

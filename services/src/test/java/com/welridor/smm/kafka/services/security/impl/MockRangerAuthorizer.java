/*
 * Test double for the Kafka Authorizer interface that records each authorization request and
 * allows it. authorize reads only the first action and appends the principal name, a
 * "TYPE:PATTERN:name" resource string and the operation name to authRequests. Tests compare these
 * entries against expected lists to count which requests got past the cache. The lifecycle and ACL
 * methods either do nothing or return null.
 */
package com.welridor.smm.kafka.services.security.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.Action;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.Authorizer;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

public class MockRangerAuthorizer implements Authorizer {

  @VisibleForTesting
  List<List<String>> authRequests = new ArrayList<>();

  @Override
  public List<AuthorizationResult> authorize(AuthorizableRequestContext requestContext, List<Action> actions) {
    Action action = actions.get(0);

    // For example, joe describing testTopic with a literal pattern is recorded as "joe",
    // "TOPIC:LITERAL:testTopic", "DESCRIBE".
    authRequests.add(ImmutableList.of(requestContext.principal().getName(),
        "" + action.resourcePattern().resourceType() + ":" +
            action.resourcePattern().patternType().name() + ":" +
            action.resourcePattern().name(), action.operation().name()));

    // Every request is answered with a single ALLOWED result, whatever the resource or operation.
    return Collections.singletonList(AuthorizationResult.ALLOWED);
  }

  @Override
  public void close() {
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo serverInfo) {
    return null;
  }

  @Override
  public List<? extends CompletionStage<AclCreateResult>> createAcls(AuthorizableRequestContext requestContext, List<AclBinding> aclBindings) {
    return null;
  }

  @Override
  public List<? extends CompletionStage<AclDeleteResult>> deleteAcls(AuthorizableRequestContext requestContext, List<AclBindingFilter> aclBindingFilters) {
    return null;
  }

  @Override
  public Iterable<AclBinding> acls(AclBindingFilter filter) {
    return null;
  }
}

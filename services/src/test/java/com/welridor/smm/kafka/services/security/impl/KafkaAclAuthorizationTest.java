/*
 * Loads a Kafka StandardAuthorizer through DefaultSMMAuthorizer by class name and adds ACLs to it
 * directly. It checks that the SMM authorizer's answers follow those ACLs for a Kerberos-style
 * principal and a plain one, and that NoopAuthorizer allows a request no ACL covers.
 */
package com.welridor.smm.kafka.services.security.impl;

import com.welridor.smm.kafka.services.security.AuthenticationContext;
import com.welridor.smm.kafka.services.security.AuthorizerConfiguration;
import com.welridor.smm.kafka.services.security.KafkaAuthorizerConfiguration;
import com.welridor.smm.kafka.services.security.Permission;
import com.welridor.smm.kafka.services.security.ResourceType;
import com.welridor.smm.kafka.services.security.SMMPrincipal;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.metadata.authorizer.StandardAcl;
import org.apache.kafka.metadata.authorizer.StandardAuthorizer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaAclAuthorizationTest {

    @Test
    void answersFromTheAclsOfTheLoadedKafkaAuthorizer() {
        KafkaAuthorizerConfiguration kafkaAuthorizerConfiguration = new KafkaAuthorizerConfiguration();
        kafkaAuthorizerConfiguration.setClassName(StandardAuthorizer.class.getName());
        // These properties go to the Kafka authorizer that init creates from the class name. The
        // cast below holds only while that class is StandardAuthorizer.
        kafkaAuthorizerConfiguration.getProperties().put("node.id", 1);
        AuthorizerConfiguration authorizerConfiguration = new AuthorizerConfiguration();
        authorizerConfiguration.setKafkaAuthorizerConfiguration(kafkaAuthorizerConfiguration);

        DefaultSMMAuthorizer authorizer = new DefaultSMMAuthorizer();
        authorizer.init(authorizerConfiguration);
        StandardAuthorizer kafkaAuthorizer = (StandardAuthorizer) authorizer.getKafkaAuthorizer();
        allow("User:alice", org.apache.kafka.common.resource.ResourceType.TOPIC, "orders", AclOperation.DESCRIBE, kafkaAuthorizer);
        allow("User:alice", org.apache.kafka.common.resource.ResourceType.GROUP, "billing", AclOperation.READ, kafkaAuthorizer);
        // ACLs are added first, because StandardAuthorizer does not give normal answers until
        // completeInitialLoad is called.
        kafkaAuthorizer.completeInitialLoad();

        // a Kerberos principal is authorized by its short name
        AuthenticationContext alice = AuthenticationContext.fromPrincipal(new SMMPrincipal("alice/host@EXAMPLE.COM"));
        AuthenticationContext bob = AuthenticationContext.fromPrincipal(new SMMPrincipal("bob"));
        assertTrue(authorizer.authorize(alice, ResourceType.TOPIC, "orders", Permission.DESCRIBE));
        // No ACL names payments, and when no ACL matches, StandardAuthorizer denies.
        assertFalse(authorizer.authorize(alice, ResourceType.TOPIC, "payments", Permission.DESCRIBE));
        assertFalse(authorizer.authorize(bob, ResourceType.TOPIC, "orders", Permission.DESCRIBE));
        // Only READ was granted on billing; Kafka counts a READ ACL as also allowing DESCRIBE.
        assertTrue(authorizer.authorize(alice, ResourceType.GROUP, "billing", Permission.DESCRIBE));
        // bob matches no ACL, so he is denied even where alice may read.
        assertFalse(authorizer.authorize(bob, ResourceType.GROUP, "billing", Permission.READ));

        // NoopAuthorizer allows a principal that has no ACL at all.
        assertTrue(new NoopAuthorizer().authorize(bob, ResourceType.TOPIC, "payments", Permission.READ));
    }

    /**
     * Adds one ALLOW ACL for an exact resource name (LITERAL) from any host ("*"). Each ACL gets a
     * fresh random id, so no two share one.
     */
    private static void allow(String principal, org.apache.kafka.common.resource.ResourceType type, String name,
                              AclOperation operation, StandardAuthorizer kafkaAuthorizer) {
        kafkaAuthorizer.addAcl(Uuid.randomUuid(), StandardAcl.fromAclBinding(new AclBinding(
                new ResourcePattern(type, name, PatternType.LITERAL),
                new AccessControlEntry(principal, "*", operation, AclPermissionType.ALLOW))));
    }
}

/*
 * Looks up consumer groups through ConsumerGroupManagementService and keeps only those the
 * request's principal may describe, asking SMMAuthorizer once per group for DESCRIBE on the GROUP
 * resource. The two list methods drop refused groups silently, while the single-group lookup
 * throws AuthorizationException instead. All three paths share authorizeGroupDescribe, so changing
 * the permission check there changes every result.
 */
package com.welridor.smm.kafka.services.security;

import com.welridor.smm.kafka.services.clients.ClientState;
import com.welridor.smm.kafka.services.clients.ConsumerGroupManagementService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.SecurityContext;

/**
 * The consumer groups that the requesting user may describe.
 */
@Singleton
public class AuthorizedGroupService {
    private final ConsumerGroupManagementService consumerGroupManagementService;
    private final SMMAuthorizer authorizer;

    @Inject
    public AuthorizedGroupService(ConsumerGroupManagementService consumerGroupManagementService, SMMAuthorizer authorizer) {
        this.consumerGroupManagementService = consumerGroupManagementService;
        this.authorizer = authorizer;
    }

    public Collection<ConsumerGroupInfo> groupsWithDescribePermission(SecurityContext securityContext, ClientState state) {
        return withDescribePermission(securityContext, consumerGroupManagementService.consumerGroups(state));
    }

    public Collection<ConsumerGroupInfo> groupsWithDescribePermission(SecurityContext securityContext, ClientState state,
                                                                      String topic) {
        return withDescribePermission(securityContext, consumerGroupManagementService.consumerGroups(state, topic));
    }

    /**
     * @return the group, or null when there is no such group.
     * @throws AuthorizationException when the user may not describe the group.
     */
    public ConsumerGroupInfo groupWithDescribePermission(SecurityContext securityContext, String groupId) {
        ConsumerGroupInfo consumerGroupInfo = consumerGroupManagementService.consumerGroup(groupId);
        // A missing group returns null without consulting the authorizer. An existing group that
        // fails the check throws rather than returning null, so callers can tell refusal from
        // absence.
        if (consumerGroupInfo != null && !authorizeGroupDescribe(securityContext, groupId)) {
            throw new AuthorizationException("User is not authorized to describe the consumer group: " + groupId);
        }
        return consumerGroupInfo;
    }

    private Collection<ConsumerGroupInfo> withDescribePermission(SecurityContext securityContext,
                                                                 Collection<ConsumerGroupInfo> consumerGroups) {
        // Each group costs one authorizer call; the result is a new list, and an empty input
        // yields an empty list.
        return consumerGroups.stream()
                .filter(group -> authorizeGroupDescribe(securityContext, group.id()))
                .collect(Collectors.toList());
    }

    private boolean authorizeGroupDescribe(SecurityContext securityContext, String groupId) {
        // The principal from the JAX-RS security context may be null for an unauthenticated
        // request; it is wrapped as is and the authorizer decides.
        return authorizer.authorize(AuthenticationContext.fromPrincipal(securityContext.getUserPrincipal()),
                                    ResourceType.GROUP, groupId, Permission.DESCRIBE);
    }
}

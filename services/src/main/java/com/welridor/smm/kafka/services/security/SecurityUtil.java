/*
 * Static helpers that turn a JAX-RS request's principal into the inputs that the SMMAuthorizer and
 * Kafka ACLs expect.
 */
package com.welridor.smm.kafka.services.security;

import com.welridor.registries.auth.util.AuthToken;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

public final class SecurityUtil {
    public static final String ANONYMOUS = "anonymous";

    private SecurityUtil() {
    }

    /**
     * Asks for DESCRIBE on the named topic on behalf of the request's user principal.
     */
    public static boolean authorizeTopicDescribe(SMMAuthorizer authorizer, SecurityContext securityContext, String topic) {
        return authorizer.authorize(AuthenticationContext.fromPrincipal(securityContext.getUserPrincipal()),
                                    ResourceType.TOPIC, topic, Permission.DESCRIBE);
    }

    /**
     * @return the user's short name (a Kerberos name without its host and realm), or "anonymous" when there is none.
     */
    public static String getUserNameOrDefaultAnonymous(Principal principal) {
        // An AuthToken supplies its user name and any other principal supplies getName; a null
        // principal leaves the name null.
        String name = principal instanceof AuthToken ? ((AuthToken) principal).getUserName()
                : principal != null ? principal.getName() : null;
        if (name == null || name.isEmpty()) {
            return ANONYMOUS;
        }
        // A slash wins over an at sign: "kafka/host@REALM" gives "kafka", "alice@REALM" gives
        // "alice" and "alice" stays whole. An end of 0, from a leading separator, also keeps the
        // whole name.
        int end = name.indexOf('/') >= 0 ? name.indexOf('/') : name.indexOf('@');
        return end > 0 ? name.substring(0, end) : name;
    }
}

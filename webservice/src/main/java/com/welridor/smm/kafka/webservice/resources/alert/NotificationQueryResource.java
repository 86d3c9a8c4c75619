/*
 * REST endpoints under /api/v1/admin/alert/notifications for paging through alert notifications,
 * looking up current alerts by resource, and marking notifications read or unread. Paging and read
 * marks go through NotificationQueryService together with a user name. The per-entity lookups read
 * directly from AlertCache. The user name depends on one flag captured at construction: when
 * per-user read status is off, every caller is passed the same empty name.
 */
package com.welridor.smm.kafka.webservice.resources.alert;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.processor.AlertCache;
import com.welridor.smm.kafka.common.config.AlertConfig;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.AlertNotifications;
import com.welridor.smm.kafka.notification.api.Resource;
import com.welridor.smm.kafka.services.management.NotificationQueryService;
import com.welridor.smm.kafka.services.security.SecurityUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1/admin/alert/notifications")
@Api(value = "/v1",
        description = "Endpoint for querying Alert notifications",
        tags = { "Alert notifications" })
@Produces(MediaType.APPLICATION_JSON)
public class NotificationQueryResource {
    public static final String DESCRIPTION = "Alert notifications query related operations";
    // Passed for every caller while per-user read status is off, so the service cannot tell
    // requests apart by user.
    private static final String DEFAULT_USER_NAME = "";
    private final NotificationQueryService notificationQueryService;
    private final AlertCache alertCache;
    // Read from AlertConfig once, in the constructor. Later config changes do not reach this
    // instance.
    private final boolean saveNotificationReadStatusPerUser;

    @Inject
    public NotificationQueryResource(NotificationQueryService notificationQueryService, AlertCache alertCache, AlertConfig alertConfig) {
        // Null dependencies fail at construction rather than on the first request that uses them.
        Objects.requireNonNull(notificationQueryService, "notificationQueryService must not be null");
        Objects.requireNonNull(alertCache, "alertCache must not be null");
        Objects.requireNonNull(alertConfig, "alertConfig must not be null");
        this.notificationQueryService = notificationQueryService;
        this.alertCache = alertCache;
        this.saveNotificationReadStatusPerUser = alertConfig.saveNotificationReadStatusPerUser();
    }


    // A missing limit arrives as 0, since JAX-RS gives absent primitive query params their
    // default. startOffset defaults to -1 for the latest notifications; -2 asks for the earliest.
    // Neither value is range-checked here, and the service receives both as sent.
    @GET
    @Path("/")
    @ApiOperation(value = "Get the Alert notifications from the given `offset`, up to the given `limit`." +
            " If the offset is `-1`, it will return `limit` number of latest notifications,"  +
            " If the offset is `-2`, it will return `limit` number of earliest notifications." +
            "Default value of offset param is -1.",
            nickname = "getAlertNotifications",
            response = AlertNotifications.class)
    public AlertNotifications getAlertNotifications(@ApiParam("limit value should be greater than zero") @QueryParam("limit") int limit,
                                                    @ApiParam("start offset should be greater than or equal to -2 " +
                                                    "(-2 is to fetch earliest notifications/ " +
                                                    "-1 is to fetch latest notifications)") @DefaultValue("-1") @QueryParam("startOffset") long startOffset,
                                                    @Context SecurityContext securityContext) {
        String userName = getUserName(securityContext);
        return notificationQueryService.alertNotifications(userName, startOffset, limit);
    }

    // Returns every resource of the given type in the cache, mapped to its notification contexts.
    @GET
    @Path("/entity/{entityType}")
    @ApiOperation(value = "Get all the Alert notifications for a given entity type",
            nickname = "getAlertNotificationsByEntityType")
    public Map<Resource, List<AlertNotificationContext>> getAlertNotifications(@ApiParam(value = "Type of the entity",
                                                                                         allowableValues = "CLUSTER, " +
                                                                                                 "BROKER, " +
                                                                                                 "TOPIC, " +
                                                                                                 "PRODUCER, " +
                                                                                                 "CONSUMER, " +
                                                                                                 "CLUSTER_REPLICATION, " +
                                                                                                 "LATENCY") @PathParam("entityType") String entityType) {
        // ResourceType.valueOf is case-sensitive and throws IllegalArgumentException for any name
        // outside the enum. "TOPIC" resolves, but "topic" does not.
        return alertCache.getAlerts(ResourceType.valueOf(entityType));
    }

    // Same type lookup as above, narrowed to one resource.
    @GET
    @Path("/entity/{entityType}/{entityName}")
    @ApiOperation(value = "Get the Alert notifications for the given entity type and resource name",
            nickname = "getAlertNotificationsByEntityTypeAndName",
            response = AlertNotificationContext.class,
            responseContainer = "List")
    public Collection<AlertNotificationContext> getAlertNotifications(@ApiParam(value = "Type of the entity", allowableValues = "CLUSTER, " +
            "BROKER, " +
            "TOPIC, " +
            "PRODUCER, " +
            "CONSUMER, " +
            "CLUSTER_REPLICATION, " +
            "LATENCY" ) @PathParam("entityType") String entityType,
                                                                      @ApiParam("Name of the entity") @PathParam("entityName")  String entityName) {
        // Type and name together form the Resource key for the cache, for example TOPIC plus
        // "orders".
        return alertCache.getAlerts(new Resource(ResourceType.valueOf(entityType), entityName));
    }

    // Offsets come from repeated query params: ?offsets=5&offsets=9 yields [5, 9]. With no offsets
    // param, JAX-RS supplies an empty list, which is passed on as is.
    @PUT
    @Path("/read")
    @ApiOperation(value = "Mark the Alert notifications as read")
    public void markAlertNotifications(@ApiParam("notification offset") @QueryParam("offsets") List<Long> offsets, @Context SecurityContext securityContext) {
        String userName = getUserName(securityContext);
        notificationQueryService.markAlertNotifications(userName, offsets);
    }

    // Mirrors markAlertNotifications, with the same user resolution and offset parsing, but clears
    // the read marks.
    @PUT
    @Path("/unread")
    @ApiOperation(value = "Mark the alert notifications as unread")
    public void unmarkAlertNotifications(@ApiParam("notification offset") @QueryParam("offsets") List<Long> offsets, @Context SecurityContext securityContext) {
        String userName = getUserName(securityContext);
        notificationQueryService.unmarkAlertNotifications(userName, offsets);
    }

    // When the flag is off, the security context is never consulted and the empty default is
    // returned. When it is on, the name comes from the request's principal through SecurityUtil.
    private String getUserName(@Context SecurityContext securityContext) {
        String userName = DEFAULT_USER_NAME;
        if (saveNotificationReadStatusPerUser) {
            userName = SecurityUtil.getUserNameOrDefaultAnonymous(securityContext.getUserPrincipal());
        }
        return userName;
    }
}

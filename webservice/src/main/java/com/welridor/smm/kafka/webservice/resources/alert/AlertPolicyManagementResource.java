/*
 * REST endpoints under /api/v1/admin/alertPolicy that list, read, add, update, enable, disable and
 * delete alert policies, plus one that fetches an autocomplete automaton for writing them. Each
 * method forwards to the injected AlertPolicyManagementService. Its only own work is turning the
 * service's checked exceptions into HTTP errors: a missing policy becomes a not-found error, and a
 * policy that fails validation becomes a bad request. The resource keeps no state besides the
 * service reference.
 */
package com.welridor.smm.kafka.webservice.resources.alert;

import com.welridor.smm.kafka.alerts.dto.AlertPolicies;
import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.dto.autocomplete.PolicyAutoCompleteAutomata;
import com.welridor.smm.kafka.alerts.exception.AlertPolicyNotFoundException;
import com.welridor.smm.kafka.alerts.exception.PolicyValidationException;
import com.welridor.smm.kafka.alerts.service.AlertPolicyManagementService;
import com.welridor.smm.storage.common.exceptions.exception.request.BadRequestException;
import com.welridor.smm.storage.common.exceptions.exception.request.EntityNotFoundException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/api/v1/admin/alertPolicy")
@Api(description = "End point for configuring kafka admin alert policies", tags = {"Alert policy operations"})
@Produces(MediaType.APPLICATION_JSON)
public class AlertPolicyManagementResource {
    // Set once through the injected constructor; every endpoint delegates to it.
    private AlertPolicyManagementService alertPolicyManagementService;

    @Inject
    public AlertPolicyManagementResource(AlertPolicyManagementService alertPolicyManagementService) {
        this.alertPolicyManagementService = alertPolicyManagementService;
    }

    // The version segment is converted to Integer by JAX-RS before this runs. A non-numeric
    // segment never reaches the service.
    @GET
    @Path("/automata/{version}")
    @ApiOperation(value = "Returns Autocomplete automata for alert policy.", response = PolicyAutoCompleteAutomata.class)
    public PolicyAutoCompleteAutomata getAutoCompleteAutomata(@PathParam("version") Integer version) {
        return alertPolicyManagementService.getAutoCompleteAutomata(version);
    }

    // A missing id is reported through EntityNotFoundException.byId here and in delete. Enable,
    // disable and update throw the JAX-RS NotFoundException with a formatted message instead.
    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get the alert policy for a given id.",
            response = AlertPolicy.class)
    public AlertPolicy getAlertPolicy(@PathParam("id") Long id) {
        try {
            return alertPolicyManagementService.getAlertPolicy(id);
        } catch (AlertPolicyNotFoundException e) {
            throw EntityNotFoundException.byId(id.toString());
        }
    }

    @GET
    @Path("/")
    @ApiOperation(value = "Get all the alert policies register.",
            response = AlertPolicies.class)
    public AlertPolicies getAllAlertPolicies() {
        return alertPolicyManagementService.getAlertPolicies();
    }

    // @Valid runs bean validation on the body before the service sees it. Checks the service
    // itself makes surface as PolicyValidationException and become a bad request that keeps the
    // cause. The returned Long is the id the service assigns.
    @POST
    @Path("/")
    @ApiOperation(value = "Add an alert policy.",
            response = Long.class)
    public Long addAlertPolicy(@Valid AlertPolicy newAlert) {
        try {
            return alertPolicyManagementService.addAlertPolicy(newAlert);
        } catch (PolicyValidationException e) {
            throw BadRequestException.message("Failed to add the alert policy", e);
        }
    }

    // An unknown id gives a not-found error naming it; for id 7 the message reads "Alert policy
    // with setId : '7' not found". A validation failure from the service becomes a bad request.
    @PUT
    @Path("/{id}/enable")
    @ApiOperation(value = "Enable an existing alert policy.")
    public void enableAlertPolicy(@PathParam("id") Long id) {
        try {
            alertPolicyManagementService.enableAlertPolicy(id);
        } catch (AlertPolicyNotFoundException e) {
            throw new NotFoundException(String.format("Alert policy with setId : '%s' not found", id));
        } catch (PolicyValidationException e) {
            throw BadRequestException.message("Failed to update the alert policy", e);
        }
    }

    // Handles errors the same way as enable: an unknown id gives not found, and a validation
    // failure gives a bad request.
    @PUT
    @Path("/{id}/disable")
    @ApiOperation(value = "Disable an existing alert policy.")
    public void disableAlertPolicy(@PathParam("id") Long id) {
        try {
            alertPolicyManagementService.disableAlertPolicy(id);
        } catch (AlertPolicyNotFoundException e) {
            throw new NotFoundException(String.format("Alert policy with setId : '%s' not found", id));
        } catch (PolicyValidationException e) {
            throw BadRequestException.message("Failed to update the alert policy", e);
        }
    }

    // The policy id is taken from the path, not from the body. The body passes @Valid before the
    // service call. The service's not-found and validation errors are translated as in enable.
    @PUT
    @Path("/{id}")
    @ApiOperation(value = "Update an existing alert policy.")
    public void updateAlertPolicy(@PathParam("id") Long id, @Valid AlertPolicy newAlert) {
        try {
            alertPolicyManagementService.updateAlertPolicy(id, newAlert);
        } catch (AlertPolicyNotFoundException e) {
            throw new NotFoundException(String.format("Alert policy with setId : '%s' not found", id));
        } catch (PolicyValidationException e) {
            throw BadRequestException.message("Failed to update the alert policy", e);
        }
    }

    // Only the not-found case is translated here. Any other exception from the service propagates
    // unchanged.
    @DELETE
    @Path("/{id}")
    @ApiOperation(value = "Delete an existing alert policy.")
    public void deleteAlertPolicy(@PathParam("id") Long id) {
        try {
            alertPolicyManagementService.deleteAlertPolicy(id);
        } catch (AlertPolicyNotFoundException e) {
            throw EntityNotFoundException.byId(id.toString());
        }
    }
}

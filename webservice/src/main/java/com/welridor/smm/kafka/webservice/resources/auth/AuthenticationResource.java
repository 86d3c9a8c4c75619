/*
 * Exposes three authentication endpoints that report who the servlet container authenticated and
 * clear the authentication cookie. Both the access and login endpoints read the principal from the
 * injected SecurityContext. They differ only in how they report a missing principal.
 */
package com.welridor.smm.kafka.webservice.resources.auth;

import com.welridor.smm.kafka.webservice.dtos.AuthenticationResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * SMM Authentication Endpoint
 */
@Path("/api/v1/admin/auth")
@Api(description = "Endpoint for Authentication into SMM.",
tags = "Authentication")
@Produces({MediaType.APPLICATION_JSON})
public class AuthenticationResource {

	@GET
	@Path("/access")
	@ApiOperation(value = "Get the Authentication status.", response = AuthenticationResponse.class)
	public AuthenticationResponse getAccess(@Context SecurityContext securityContext) {
		// Both the context and its principal are checked, so an unauthenticated call falls through
		// instead of throwing.
		if (securityContext != null && securityContext.getUserPrincipal() != null) {
			return AuthenticationResponse.successfulAuthResponse(securityContext.getUserPrincipal().getName());
		}
		// The access check still reports success when no principal is present, only without a user
		// name.
		return AuthenticationResponse.successfulAuthResponse(null);
	}


	@POST
	@Path("/login")
	@ApiOperation(value = "Get the login response", response = AuthenticationResponse.class)
	public AuthenticationResponse login(@Context SecurityContext securityContext) {
		if (securityContext != null && securityContext.getUserPrincipal() != null) {
			return AuthenticationResponse.successfulAuthResponse(securityContext.getUserPrincipal().getName());
		}

		// Unlike the access check, login reports failure when no principal is present.
		return AuthenticationResponse.unsuccessfulAuthResponse(null);
	}


	@GET
	@Path("/logout")
	@ApiOperation(value = "Get the logout success", response = AuthenticationResponse.class)
	public Response logout(@Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) {
		//clear authentication token
		NewCookie newCookie = new NewCookie("hadoop.auth",
				"",
				"/",
				null,
				1, "",
				0,
				new Date(0),
				false,
				true);

		return Response.ok().cookie(newCookie).build();
	}
}

/*
 * Provides the REST API for Kafka Connect: listing, configuring, deleting, pausing and restarting
 * connectors and tasks, listing connector templates, and validating, sampling or enhancing
 * template configurations. Most handlers hand the caller's principal from the injected
 * SecurityContext to a service, so the services can apply per-user rules. Incoming connector
 * configs first go through delegateComputeConfig, which sends NiFi connector configs to
 * NifiFlowService and all others to KafkaConnectService. The resulting string map is then stored
 * or validated. KafkaConnectPresenter turns service results into response DTOs.
 */
package com.welridor.smm.kafka.webservice.resources.connect;

import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.errors.NotFoundException;
import com.welridor.smm.kafka.services.connect.EnhancedSampleConfigsService;
import com.welridor.smm.kafka.services.connect.KafkaConnectService;
import com.welridor.smm.kafka.services.connect.NifiFlowService;
import com.welridor.smm.kafka.services.connect.core.Connector;
import com.welridor.smm.kafka.services.connect.core.ConnectorOperation;
import com.welridor.smm.kafka.services.connect.core.TaskOperation;
import com.welridor.smm.kafka.services.connect.dtos.ConnectorResponse;
import com.welridor.smm.kafka.services.connect.dtos.ConnectorTemplate;
import com.welridor.smm.kafka.services.connect.dtos.ConnectorsResponse;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlow;
import com.welridor.smm.kafka.services.connect.dtos.SamplePluginConfig;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPermissions;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPluginDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1/admin/kafka-connect")
@Api(description = KafkaConnectResource.DESCRIPTION,
     tags = KafkaConnectResource.DESCRIPTION)
@Produces({MediaType.APPLICATION_JSON})
public class KafkaConnectResource {

  // Used in the Api annotation and in every ApiOperation tag, so it must remain a compile-time
  // constant.
  static final String DESCRIPTION = "Kafka Connect operations";
  public static final String ENHANCE_CONFIG_INPUT_DESC = "Provided configuration to expand with the missing parameters.";
  // Feeds the notes of the enhance operation and must stay a constant expression to be usable in
  // the annotation.
  public static final String
      ENHANCE_CONFIG_API_NOTES
      =
      "In case of a non Stateless NiFi connector it returns the configuration "
      + "from the request expanded with the missing sample configuration for a given connector. "
      + "In case of a Predefined Stateless NiFi connector it returns the configuration from the request "
      + "expanded with the sample configuration and the predefined flow parameters. "
      + "In case of a Non Predefined Stateless NiFi connector a flow.snapshot configuration should be provided, "
      + "and it returns the configuration from the request expanded with the sample configuration "
      + "and the flow parameters from the flow.snapshot.";

  private final KafkaConnectService kafkaConnectService;
  private final NifiFlowService nifiFlowService;
  private final EnhancedSampleConfigsService enhancedSampleConfigsService;

  // The presenter holds no state, so one instance per resource is shared across requests.
  private final KafkaConnectPresenter presenter = new KafkaConnectPresenter();

  @Inject
  public KafkaConnectResource(KafkaConnectService kafkaConnectService,
                              NifiFlowService nifiFlowService,
                              EnhancedSampleConfigsService enhancedSampleConfigsService) {
    this.kafkaConnectService = kafkaConnectService;
    this.nifiFlowService = nifiFlowService;
    this.enhancedSampleConfigsService = enhancedSampleConfigsService;
  }

  @GET
  @Path("/connectors")
  @ApiOperation(value = "Get info for all configured Connectors",
                response = ConnectorsResponse.class,
                tags = DESCRIPTION)
  @Timed
  public ConnectorsResponse connectors(@Context SecurityContext securityContext) {
    // The SecurityContext is dereferenced without a null check, so this relies on JAX-RS always
    // injecting it.
    List<Connector> connectors = kafkaConnectService.getConnectors(securityContext.getUserPrincipal());
    List<ConnectorResponse> updatedConnectors = connectors.stream().map(connector -> {
      // Each connector's stored config is rewritten by the NiFi flow service for display before it
      // is presented.
      Map<String, Object> transformedConfig = nifiFlowService.transformConfigToPresent(connector.getConfig());
      return presenter.presentConnector(connector, transformedConfig);
    }).collect(Collectors.toList());
    // The final response is keyed by connector name.
    return presenter.presentConnectorResponses(updatedConnectors);
  }

  @PUT
  @Path("/connectors/{connector}")
  @ApiOperation(value = "Create or reconfigure a Connector",
                tags = DESCRIPTION)
  @Timed
  public void configureConnector(@ApiParam("Connector name")
                                   @PathParam("connector")
                                     String connectorName,
                                 Map<String, Object> connectorConfig,
                                 @Context SecurityContext securityContext) {
    // Turns the raw JSON object map into the string map the service expects, using NiFi handling
    // when the config is recognised as a NiFi connector.
    Map<String, String> config = delegateComputeConfig(connectorConfig);

    kafkaConnectService.configureConnector(connectorName, config, securityContext.getUserPrincipal());
  }

  @DELETE
  @Path("/connectors/{connector}")
  @ApiOperation(value = "Delete a Connector",
                tags = DESCRIPTION)
  @Timed
  public void deleteConnector(@ApiParam("Connector name")
                                @PathParam("connector")
                                  String connectorName,
                              @Context SecurityContext securityContext) {

    kafkaConnectService.deleteConnector(connectorName, securityContext.getUserPrincipal());
  }

  @Deprecated
  @PUT
  @Path("/connector-plugins/{connector}/config/validate")
  @ApiOperation(value = "Validate Connector Configuration",
                tags = DESCRIPTION)
  @Timed
  public Response validateConfig(@ApiParam("Connector name")
                                   @PathParam("connector")
                                     String connectorName,
                                 Map<String, ?> connectorConfig,
                                 @Context SecurityContext securityContext) {

    // The raw config goes to the service unchanged; whatever Response it returns is passed back to
    // the caller as is.
    return kafkaConnectService.proxyValidateConnectorConfig(connectorName, connectorConfig, securityContext.getUserPrincipal());
  }

  @POST
  @Path("/connectors/{connector}/{operation}")
  @ApiOperation(value = "Pause, resume, or restart a Connector",
                tags = DESCRIPTION)
  @Timed
  public void connectorOperation(@ApiParam("Connector name")
                                   @PathParam("connector")
                                     String connectorName,
                                 @ApiParam("Operation")
                                   @PathParam("operation")
                                     ConnectorOperation operation,
                                 @Context SecurityContext securityContext) {
    // JAX-RS converts the path segment into a ConnectorOperation and rejects the request if the
    // conversion fails.
    kafkaConnectService.connectorOperation(connectorName, operation, securityContext.getUserPrincipal());
  }

  @POST
  @Path("/connectors/{connector}/tasks/{task}/{operation}")
  @ApiOperation(value = "Restart a Task",
                tags = DESCRIPTION)
  @Timed
  public void taskOperation(@ApiParam("Connector name")
                              @PathParam("connector")
                                String connectorName,
                            @ApiParam("Task id")
                              @PathParam("task")
                                int taskId,
                            @ApiParam("Operation")
                              @PathParam("operation")
                                TaskOperation operation,
                            @Context SecurityContext securityContext) {

    // The task id must parse as an int, or JAX-RS rejects the request before this method runs.
    kafkaConnectService.taskOperation(connectorName, taskId, operation, securityContext.getUserPrincipal());
  }

  @Deprecated
  @GET
  @Path("/connector-plugins")
  @ApiOperation(value = "Return a list of connector plugins installed in the Kafka Connect cluster",
                response = ConnectorPluginDTO.class,
                responseContainer = "List",
                tags = DESCRIPTION)
  @Timed
  public Collection<ConnectorPluginDTO> pluginConnectors(@Context SecurityContext securityContext) {
    return kafkaConnectService.getConnectorPlugins(securityContext.getUserPrincipal());
  }

  @Deprecated
  @GET
  @Path("/connector-plugins/{connector}/config/sample")
  @ApiOperation(value = "Return a sample configuration of a connector plugin",
                response = SamplePluginConfig.class,
                tags = DESCRIPTION)
  @Timed
  public SamplePluginConfig pluginConfigSample(@ApiParam("Connector name")
                                                 @PathParam("connector")
                                                   String connectorClassName,
                                               @Context SecurityContext securityContext) {
    // An empty Optional from the service becomes a NotFoundException.
    return kafkaConnectService.getSamplePluginConfig(connectorClassName, securityContext.getUserPrincipal())
                              .orElseThrow(() -> new NotFoundException("Connector does not exist"));
  }

  @GET
  @Path("/connector-templates")
  @ApiOperation(value = "Returns a list of connector templates that can be used for creating connectors",
                response = ConnectorTemplate.class,
                responseContainer = "List",
                tags = DESCRIPTION)
  @Timed
  public Set<ConnectorTemplate> connectorTemplates(@Context SecurityContext securityContext) {
    // Plugins are fetched for the caller, but the NiFi flows are fetched without a principal. The
    // presenter then drops the flows whose stateless connector plugin is absent.
    Collection<ConnectorPluginDTO> kafkaConnectPlugins = kafkaConnectService.getConnectorPlugins(securityContext.getUserPrincipal());
    Set<NifiFlow> nifiSinkTemplates = nifiFlowService.sinkFlows();
    Set<NifiFlow> nifiSourceTemplates = nifiFlowService.sourceFlows();

    return presenter.present(kafkaConnectPlugins, nifiSinkTemplates, nifiSourceTemplates);
  }

  @PUT
  @Path("/connector-templates/config/validate")
  @ApiOperation(value = "Validate Template Configuration",
                tags = DESCRIPTION)
  @Timed
  public ValidateTemplateConfigResponse validateTemplateConfig(@NotNull @Valid ValidateTemplateConfigRequest request,
                                                               @Context SecurityContext securityContext) {
    // The messages of all properties are flattened into one list, so the property each came from
    // is lost. Their order follows the map's iteration order.
    Map<String, List<String>> validationResult = enhanceAndValidateConfig(request.getConnectorConfig(), securityContext.getUserPrincipal());
    return
        new ValidateTemplateConfigResponse(
            validationResult.entrySet()
                            .stream()
                            .flatMap(e -> e.getValue()
                                           .stream())
                            .collect(Collectors.toList())
        );
  }

  // This request is not annotated @Valid, so its two required-config rules are checked by hand
  // below.
  @PUT
  @Path("/connector-templates/config/validate-detailed")
  @ApiOperation(value = "Validate Template Configuration",
                tags = DESCRIPTION)
  @Timed
  public ValidateTemplateConfigDetailedResponse validateTemplateConfigDetailed(@NotNull ValidateTemplateConfigRequest request,
                                                                               @Context SecurityContext securityContext) {
    // Returns before the service is called, so a request without connector.class reports exactly
    // one error.
    if (!request.isConnectorClassPresent()) {
      return singleErrorValidationResponse("connector.class", "The connector.class configuration is required.");
    }

    // A predefined flow name without a version is likewise reported as a single error against the
    // version key.
    if (!request.isSmmConfigsProperlySet()) {
      return singleErrorValidationResponse(
          "meta.smm.predefined.flow.version",
          "If meta.smm.predefined.flow.name is present, then meta.smm.predefined.flow.version must be present too"
      );
    }

    Map<String, List<String>> validationResult = enhanceAndValidateConfig(request.getConnectorConfig(), securityContext.getUserPrincipal());
    // Counts messages rather than properties. For example, {"a": ["x", "y"], "b": []} gives an
    // errorCount of 2, while mappedResult still holds both keys.
    int errorCount = validationResult.values().stream().mapToInt(List::size).sum();
    // The keys come from a map, so they are unique and toMap cannot hit a duplicate.
    Map<String, PropertyValidationResult> mappedResult = validationResult.entrySet().stream()
                                                                         .collect(Collectors.toMap(
                                                                             Map.Entry::getKey,
                                                                             e -> new PropertyValidationResult(e.getValue())
                                                                         ));
    return new ValidateTemplateConfigDetailedResponse(errorCount, mappedResult);
  }

  @GET
  @Path("/connector-templates/config/sample")
  @ApiOperation(value = "Template Configuration",
                tags = DESCRIPTION)
  @Timed
  public SamplePluginConfig handleGetSampleConfigForTemplate(@QueryParam("connectorPluginClass")
                                                       @NotEmpty
                                                         String connectorPluginClass,
                                                             @QueryParam("name")
                                                         String name,
                                                             @QueryParam("version")
                                                         String version,
                                                             @Context SecurityContext securityContext) {

    // Uses name when given, otherwise the text after the last dot. For example,
    // "org.x.FooConnector" gives "FooConnector". With no dot, lastIndexOf returns -1, and the +1
    // keeps the whole string. The default is computed even when name is set, so a null class
    // throws.
    String computedName = Objects.toString(name, connectorPluginClass.substring(connectorPluginClass.lastIndexOf('.') + 1));

    // The sample is built from an empty base config, so it holds only what the service supplies.
    return enhancedSampleConfigsService.createEnhancedSample(connectorPluginClass,
                                                                                  computedName,
                                                                                  version,
                                                                                  Collections.emptyMap(),
                                                                                  securityContext.getUserPrincipal());
  }

  @POST
  @Path("/connector-templates/config/enhance")
  @ApiOperation(value = "Enhance Provided Configuration",
                notes = ENHANCE_CONFIG_API_NOTES,
                response = SamplePluginConfig.class,
                tags = DESCRIPTION)
  @Timed
  public SamplePluginConfig handleEnhanceConfig(@ApiParam(ENHANCE_CONFIG_INPUT_DESC) @NotNull SamplePluginConfig configToEnhance,
                                                @QueryParam("connectorPluginClass") @NotEmpty String connectorPluginClass,
                                                @Context SecurityContext securityContext) {

    // Takes the flow name from the config, or falls back to the simple class name as in the sample
    // endpoint. A non-string value is converted with toString.
    String computedName = Objects.toString(
        configToEnhance.getConfig().get("meta.smm.predefined.flow.name"),
        connectorPluginClass.substring(connectorPluginClass.lastIndexOf('.') + 1)
    );

    // The version stays null when the config has no predefined flow version.
    String computedVersion = Objects.toString(configToEnhance.getConfig().get("meta.smm.predefined.flow.version"), null);

    // The caller's config is passed as the base for the service to fill in missing parameters.
    return enhancedSampleConfigsService.createEnhancedSample(
        connectorPluginClass,
        computedName,
                                                               computedVersion,
                                                               configToEnhance.getConfig(),
                                                               securityContext.getUserPrincipal()
    );
  }

  @GET
  @Path("/connector-permissions")
  @ApiOperation(value = "Connector Permissions",
                response = ConnectorPermissions.class,
                tags = DESCRIPTION)
  @Timed
  public ConnectorPermissions getConnectorPermissions(@Context SecurityContext securityContext) {
    // Permissions are resolved for the calling principal by the service.
    return kafkaConnectService.getConnectorPermissions(securityContext.getUserPrincipal());
  }

  // The count is fixed at 1 because exactly one message is put under the key.
  private ValidateTemplateConfigDetailedResponse singleErrorValidationResponse(String key, String message) {
    return new ValidateTemplateConfigDetailedResponse(1, ImmutableMap.of(key, new PropertyValidationResult(Collections.singletonList(message))));
  }

  // Applies the same NiFi or plain computation used when configuring, so validation sees the
  // config as it would be stored. The result maps property names to their error messages.
  private Map<String, List<String>> enhanceAndValidateConfig(Map<String, Object> inputConfig, Principal principal) {
    Map<String, String> config = delegateComputeConfig(inputConfig);

    return kafkaConnectService.validateConnectorConfig(config, principal);
  }

  private Map<String, String> delegateComputeConfig(Map<String, Object> config) {
    // NifiFlowService decides what counts as a NiFi connector configuration; everything else uses
    // the plain Kafka Connect computation.
    if (nifiFlowService.isNiFiConnectorConfiguration(config)) {
      return nifiFlowService.computeNiFiConfig(config);
    } else {
      return kafkaConnectService.computeConfig(config);
    }
  }
}

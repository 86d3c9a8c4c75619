/*
 * A request body whose connector config map is checked by Bean Validation. The map must be
 * non-null and contain the CONNECTOR_CLASS key. A META_SMM_PREDEFINED_FLOW_NAME key also requires
 * META_SMM_PREDEFINED_FLOW_VERSION.
 */
package com.welridor.smm.kafka.webservice.resources.connect;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welridor.smm.kafka.services.connect.NifiFlowService;

import java.util.Map;

import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
public final class ValidateTemplateConfigRequest {

    @NotNull
    private final Map<String, Object> connectorConfig;

    @JsonIgnore
    @AssertTrue(message = "The connector.class configuration is required.")
    public boolean isConnectorClassPresent() {
        return connectorConfig != null && connectorConfig.containsKey(NifiFlowService.CONNECTOR_CLASS);
    }

    @JsonIgnore
    @AssertTrue(message = "If meta.smm.predefined.flow.name is present, then meta.smm.predefined.flow.version must be present too")
    public boolean isSmmConfigsProperlySet() {
        // A null map passes here, leaving @NotNull to report it alone. A map with the flow name
        // but no flow version returns false, while a map with neither key returns true.
        return connectorConfig == null
               || !connectorConfig.containsKey(NifiFlowService.META_SMM_PREDEFINED_FLOW_NAME)
               || connectorConfig.containsKey(NifiFlowService.META_SMM_PREDEFINED_FLOW_VERSION);
    }
}

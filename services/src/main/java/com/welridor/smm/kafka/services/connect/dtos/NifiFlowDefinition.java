/*
 * Immutable parsed flow definition that keeps only parameter contexts, keyed by string. Every
 * other JSON property is skipped during deserialization.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;

import java.util.Map;

@Value
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NifiFlowDefinition {
    /**
     * Null rather than empty when the JSON lacks this property, because the forced constructor
     * initializes it that way.
     */
    Map<String, NifiFlowParameterContext> parameterContexts;
}

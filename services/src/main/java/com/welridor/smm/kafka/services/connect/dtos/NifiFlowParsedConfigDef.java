/*
 * Immutable pair of a config map and a set of sensitive property names. Variants can be derived
 * through toBuilder.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

@Value
@Builder(toBuilder = true)
@ToString
public class NifiFlowParsedConfigDef {
    /**
     * Gives empty, non-null collections, so callers can read both fields without null checks.
     */
    public static NifiFlowParsedConfigDef empty(){
        return NifiFlowParsedConfigDef.builder()
                .config(Collections.emptyMap())
                .sensitiveProperties(Collections.emptySet())
                .build();
    }
    Map<String, String> config;
    Set<String> sensitiveProperties;
}

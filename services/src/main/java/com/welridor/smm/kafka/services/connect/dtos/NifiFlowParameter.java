/*
 * One NiFi flow parameter, holding a name, a value and a sensitive flag, read from JSON and
 * immutable.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;

@Value
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NifiFlowParameter {
    String name;
    String value;
    /**
     * Defaults to false when the JSON omits it.
     */
    boolean sensitive;
}

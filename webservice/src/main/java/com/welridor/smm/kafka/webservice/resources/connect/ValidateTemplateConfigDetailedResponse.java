/*
 * Holds a detailed validation result: the total number of error messages and a per-property
 * validation result. Lombok generates accessors and a private no-argument constructor that sets
 * the final fields to defaults.
 */
package com.welridor.smm.kafka.webservice.resources.connect;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
public final class ValidateTemplateConfigDetailedResponse {

    private final int errorCount;
    private final Map<String, PropertyValidationResult> validations;

}

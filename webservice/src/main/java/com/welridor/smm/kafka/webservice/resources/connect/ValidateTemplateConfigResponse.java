/*
 * A Lombok data holder returning the list of template-config errors; its forced private no-arg
 * constructor serves Jackson.
 */
package com.welridor.smm.kafka.webservice.resources.connect;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
public final class ValidateTemplateConfigResponse {

    private final List<String> errors;
}

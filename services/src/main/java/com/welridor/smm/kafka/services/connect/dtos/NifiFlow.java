/*
 * Immutable holder that keeps flow metadata, the raw flow text and its parsed definition together,
 * built by builder or constructor.
 */
package com.welridor.smm.kafka.services.connect.dtos;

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
public class NifiFlow {
     NifiFlowMeta meta;
     String rawFlow;
     NifiFlowDefinition parsedFlow;
}

/*
 * Jackson-bound timestamp and value pair; the primitive timestamp defaults to 0, while the value
 * may be null.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public final class TimestampedMetric {
  private long timestamp;
  private Long value;
}

/*
 * Contract for entities that expose an Avro schema and convert themselves into a matching generic
 * record.
 */
package com.welridor.smm.kafka.monitoring.processor.entities;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

public interface AvroSerializable {
    Schema getSchema();

    GenericRecord toGenericRecord();
}

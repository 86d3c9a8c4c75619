/*
 * Acts as a map key serializer for two kinds of key. A resource relationship node becomes the JSON
 * text of a sorted map of its resource type, value and optional tag. A resource type becomes its
 * enum name.
 */
package com.welridor.smm.kafka.alerts.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource.ResourceRelationshipNode;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

public class ResourceRelationshipNodeSerializer extends JsonSerializer<Object> {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // Map key serializer for nodes (written as a JSON string) and resource types (written by name)
    @Override
    public void serialize(final Object object, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {

        if (object instanceof ResourceRelationshipNode) {
            ResourceRelationshipNode resourceRelationshipNode = (ResourceRelationshipNode) object;
            // TreeMap fixes the field order, so nodes with equal fields always produce identical
            // key strings.
            SortedMap<String, Object> valueMap = new TreeMap<>();
            valueMap.put("resourceType", resourceRelationshipNode.resourceType());
            valueMap.put("value", resourceRelationshipNode.value());
            // Only the tag is skipped when null; resource type and value are put in even if they
            // are null.
            if (resourceRelationshipNode.tag() != null) {
                valueMap.put("tag", resourceRelationshipNode.tag());
            }
            gen.writeFieldName(OBJECT_MAPPER.writeValueAsString(valueMap));
        } else if(object instanceof ResourceType){
            gen.writeFieldName(((ResourceType)object).name());
        }
    }
}

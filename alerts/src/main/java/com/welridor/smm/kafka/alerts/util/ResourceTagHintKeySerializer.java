/*
 * Writes a resource tag hint as a map key. Its resource type, name and required flag go into a
 * TreeMap, which orders the names alphabetically, and the JSON text of that map becomes the field
 * name.
 */
package com.welridor.smm.kafka.alerts.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint.ResourceTagHint;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

public class ResourceTagHintKeySerializer extends JsonSerializer<ResourceTagHint> {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    @Override
    public void serialize(final ResourceTagHint resourceTagHint, JsonGenerator jsonGenerator, SerializerProvider serializers) throws IOException {
        final SortedMap<String, Object> valueMap = new TreeMap<>();
        valueMap.put("resourceType", resourceTagHint.resourceType());
        valueMap.put("name", resourceTagHint.name());
        // No entry is skipped for null, unlike the node key serializers, so all three names always
        // appear.
        valueMap.put("isRequired", resourceTagHint.isRequired());
        jsonGenerator.writeFieldName(OBJECT_MAPPER.writeValueAsString(valueMap));
    }
}

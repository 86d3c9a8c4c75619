/*
 * Writes an automata node as a JSON object holding its key and, when present, its values.
 */
package com.welridor.smm.kafka.alerts.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.AutomataNode;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

public class AutomataNodeSerializer extends JsonSerializer<AutomataNode> {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @Override
    public void serialize(AutomataNode automataNode, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {

        SortedMap<String, Object> valueMap = new TreeMap<>();
        valueMap.put("key", automataNode.key());
        if (automataNode.values() != null) {
            // The values are nested as a single JSON text string rather than as structured JSON,
            // because a separate mapper renders them. The key, by contrast, goes through the
            // generator's own codec with the map.
            valueMap.put("values", OBJECT_MAPPER.writeValueAsString(automataNode.values()));
        }
        jsonGenerator.writeObject(valueMap);
    }
}

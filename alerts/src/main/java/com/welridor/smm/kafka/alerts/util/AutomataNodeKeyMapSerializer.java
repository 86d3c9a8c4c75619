/*
 * Turns an automata node key into a sorted map of its state, optional value and optional tags. It
 * then writes the JSON text of that map as a field name, so the key can be used as a JSON object
 * key. The plain key serializer in this package reuses the same map builder.
 */
package com.welridor.smm.kafka.alerts.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.AutomataNodeKey;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class AutomataNodeKeyMapSerializer extends JsonSerializer<AutomataNodeKey> {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // Used as a map key serializer: the key is written as a JSON string of its sorted fields
    @Override
    public void serialize(AutomataNodeKey automataNodeKey, JsonGenerator jsonGenerator, SerializerProvider serializers) throws IOException {
        jsonGenerator.writeFieldName(OBJECT_MAPPER.writeValueAsString(buildValueMap(automataNodeKey)));
    }

    /**
     * TreeMap keeps the entry names in alphabetical order and TreeSet sorts the tags, so keys with
     * equal contents but tags in a different order produce the same text.
     */
    static SortedMap<String, Object> buildValueMap(AutomataNodeKey automataNodeKey) throws JsonProcessingException {
        SortedMap<String, Object> valueMap = new TreeMap<>();
        valueMap.put("state", automataNodeKey.state());

        // A null value, and null or empty tags, are left out instead of being written as null or
        // as an empty array.
        if (automataNodeKey.value() != null)
            valueMap.put("value", automataNodeKey.value());

        if (automataNodeKey.tags() != null && !automataNodeKey.tags().isEmpty())
            valueMap.put("tags", new TreeSet<>(automataNodeKey.tags()));
        return valueMap;
    }
}

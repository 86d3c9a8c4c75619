/*
 * Writes an automata node key as an ordinary JSON object, using the same sorted state, value and
 * tags map that the map key serializer renders as a field name.
 */
package com.welridor.smm.kafka.alerts.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.AutomataNodeKey;

import java.io.IOException;

public class AutomataNodeKeySerializer extends JsonSerializer<AutomataNodeKey> {
    @Override
    public void serialize(AutomataNodeKey value, JsonGenerator jsonGenerator, SerializerProvider serializers) throws IOException {
        jsonGenerator.writeObject(AutomataNodeKeyMapSerializer.buildValueMap(value));
    }
}

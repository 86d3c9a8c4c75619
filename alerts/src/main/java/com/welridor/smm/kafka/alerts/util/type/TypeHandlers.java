/*
 * Builds one handler per type when the class loads and hands out the shared instance by Type. Each
 * handler is stored under the Type its own getType returns, so registering a handler takes only
 * its construction and a put here.
 */
package com.welridor.smm.kafka.alerts.util.type;

import java.util.HashMap;
import java.util.Map;

public final class TypeHandlers {
    /**
     * Written only in the static initializer and only read afterwards.
     */
    private static Map<Type, TypeHandler> typeHandlerMap;

    static {
        BooleanTypeHandler booleanTypeHandler = new BooleanTypeHandler();
        ShortTypeHandler shortTypeHandler = new ShortTypeHandler();
        IntegerTypeHandler integerTypeHandler = new IntegerTypeHandler();
        FloatTypeHandler floatTypeHandler = new FloatTypeHandler();
        LongTypeHandler longTypeHandler = new LongTypeHandler();
        DoubleTypeHandler doubleTypeHandler = new DoubleTypeHandler();
        StringTypeHandler stringTypeHandler = new StringTypeHandler();
        EnumTypeHandler enumTypeHandler = new EnumTypeHandler();

        typeHandlerMap = new HashMap<>();
        typeHandlerMap.put(booleanTypeHandler.getType(), booleanTypeHandler);
        typeHandlerMap.put(shortTypeHandler.getType(), shortTypeHandler);
        typeHandlerMap.put(integerTypeHandler.getType(), integerTypeHandler);
        typeHandlerMap.put(floatTypeHandler.getType(), floatTypeHandler);
        typeHandlerMap.put(longTypeHandler.getType(), longTypeHandler);
        typeHandlerMap.put(doubleTypeHandler.getType(), doubleTypeHandler);
        typeHandlerMap.put(stringTypeHandler.getType(), stringTypeHandler);
        // EnumTypeHandler reports ENUM, so it gets its own entry and does not replace the STRING
        // handler it extends.
        typeHandlerMap.put(enumTypeHandler.getType(), enumTypeHandler);
    }

    private TypeHandlers() {

    }

    /**
     * Throws RuntimeException for any Type with no registered handler, including null, since no
     * null key is ever put.
     */
    public static TypeHandler getTypeHandler(final Type type) {
        if(!typeHandlerMap.containsKey(type)){
            throw new RuntimeException("No class was configured for type : " + type);
        }
        return typeHandlerMap.get(type);
    }
}

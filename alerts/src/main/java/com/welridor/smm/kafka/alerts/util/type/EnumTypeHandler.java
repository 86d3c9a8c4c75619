/*
 * Treats enum operands exactly like strings, differing only in reporting ENUM.
 */
package com.welridor.smm.kafka.alerts.util.type;

public class EnumTypeHandler extends StringTypeHandler {
    @Override
    public Type getType() {
        return Type.ENUM;
    }
}

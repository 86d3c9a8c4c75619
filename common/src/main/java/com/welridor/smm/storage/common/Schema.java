/*
 * Describes a field by name and one of three types; Field objects are the keys inside PrimaryKey
 * maps, so their equality decides whether two primary keys match.
 */
package com.welridor.smm.storage.common;

import java.util.Objects;

public class Schema {

    public enum Type {
        STRING, INTEGER, LONG
    }

    public static class Field {
        private final String name;
        private final Type type;

        public Field(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Field field = (Field) o;
            // Name and type must both match: an id:STRING field and an id:LONG field are different
            // keys, so PrimaryKeys built with each of them are not equal.
            return Objects.equals(name, field.name) && type == field.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
        }

        @Override
        public String toString() {
            return name + ":" + type;
        }
    }
}

/*
 * Built with a fluent Builder: begin starts it, eq and lt each add a predicate, and combine
 * freezes a copy. begin().eq("name", "a").and().lt("size", 10).combine() holds two predicates,
 * both of which must hold in InMemoryStorageManager.search. The Predicate constructor is
 * package-private, so outside this package predicates come only from the builder.
 */
package com.welridor.smm.storage.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Conditions on a storable's fields, all of which must hold.
 */
public class WhereClause {

    public enum Operation {
        EQ, LT
    }

    public static class Predicate {
        private final String field;
        private final Operation operation;
        /**
         * Compared with the field value by the storage, where numbers of any boxed type compare by
         * numeric value.
         */
        private final Object value;

        Predicate(String field, Operation operation, Object value) {
            this.field = field;
            this.operation = operation;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public Operation getOperation() {
            return operation;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return field + " " + operation + " " + value;
        }
    }

    /**
     * An unmodifiable view over the list that combine copied, so a clause cannot change after it
     * is built, even if the builder keeps adding.
     */
    private final List<Predicate> predicates;

    private WhereClause(List<Predicate> predicates) {
        this.predicates = Collections.unmodifiableList(predicates);
    }

    public static Builder begin() {
        return new Builder();
    }

    public List<Predicate> getPredicates() {
        return predicates;
    }

    @Override
    public String toString() {
        return "WhereClause" + predicates;
    }

    public static class Builder {
        private final List<Predicate> predicates = new ArrayList<>();

        private Builder() {
        }

        public Builder eq(String field, Object value) {
            predicates.add(new Predicate(field, Operation.EQ, value));
            return this;
        }

        public Builder lt(String field, Object value) {
            predicates.add(new Predicate(field, Operation.LT, value));
            return this;
        }

        /**
         * Adds nothing, since all predicates must already hold together; it only makes chains read
         * well, and there is no or.
         */
        public Builder and() {
            return this;
        }

        public WhereClause combine() {
            // The copy lets one builder make several clauses: later eq or lt calls do not reach
            // clauses built before.
            return new WhereClause(new ArrayList<>(predicates));
        }
    }
}

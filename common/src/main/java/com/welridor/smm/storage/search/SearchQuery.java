/*
 * Holds a namespace and an optional where clause, built as searchFrom(ns).where(clause); where
 * changes this instance and returns it, so a second call replaces the earlier clause instead of
 * adding to it.
 */
package com.welridor.smm.storage.search;

/**
 * Storables of a namespace that match a {@link WhereClause}.
 */
public class SearchQuery {
    private final String nameSpace;
    /**
     * Null until where is called, and InMemoryStorageManager.search then returns the whole
     * namespace.
     */
    private WhereClause whereClause;

    private SearchQuery(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public static SearchQuery searchFrom(String nameSpace) {
        return new SearchQuery(nameSpace);
    }

    public SearchQuery where(WhereClause whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    @Override
    public String toString() {
        return "SearchQuery{nameSpace='" + nameSpace + "', whereClause=" + whereClause + '}';
    }
}

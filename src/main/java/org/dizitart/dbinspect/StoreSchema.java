/*
 * Describes a store's columns, each with a type label, and renders them in their given order as
 * the list of name/type objects sent to the client.
 */
package org.dizitart.dbinspect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schema of one store: its columns, each with a type label, in the order the adapter gives.
 */
public final class StoreSchema {

    private final Map<String, String> columns;

    /** Column name to type label; the given order is kept. */
    public StoreSchema(Map<String, String> columns) {
        // The LinkedHashMap copy keeps the caller's order, and later changes to the caller's map
        // do not reach this schema.
        this.columns = new LinkedHashMap<>(columns);
    }

    /** Renders the schema onto its wire shape: {@code {"columns": [{"name", "type"}, ...]}}. */
    Map<String, Object> toJson() {
        List<Object> described = new ArrayList<>();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("name", column.getKey());
            json.put("type", column.getValue());
            described.add(json);
        }
        // The columns list sits under one key, so the reply is an object and not a bare array.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("columns", described);
        return json;
    }

}

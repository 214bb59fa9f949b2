/*
 * Turns the raw parameters of an insertRow, updateRow or deleteRow call into an immutable request,
 * or rejects them with a BridgeException. Op maps each wire method name to an operation and says
 * whether it needs a row identity and a values map. fromParams checks the adapter's edit
 * capability and then both of those flags before building the request.
 */
package org.dizitart.dbinspect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The validated, engine-agnostic substance of a write RPC. */
public final class WriteRequest {

    public enum Op {
        INSERT("insertRow"), UPDATE("updateRow"), DELETE("deleteRow");

        private final String wireName;

        Op(String wireName) {
            this.wireName = wireName;
        }

        public String wireName() {
            return wireName;
        }

        /** Whether the op addresses an existing row by identity. */
        public boolean needsRowId() {
            return this != INSERT;
        }

        public boolean needsValues() {
            return this != DELETE;
        }

        /** {@code null} when the RPC names an op this side does not know. */
        static Op fromWireName(String method) {
            for (Op op : values()) {
                if (op.wireName.equals(method)) {
                    return op;
                }
            }
            return null;
        }
    }

    private final Op op;
    private final String store;
    private final Map<String, Object> values;
    private final Object rowId;

    private WriteRequest(Op op, String store, Map<String, Object> values, Object rowId) {
        this.op = op;
        this.store = store;
        this.values = values;
        this.rowId = rowId;
    }

    public static WriteRequest fromParams(Map<String, Object> params, AdapterCapabilities capabilities, Op op) {
        // This check runs first, so a disabled adapter reports FORBIDDEN even when the parameters
        // are also malformed.
        if (!capabilities.edit()) {
            throw new BridgeException(
                    BridgeErrorKind.FORBIDDEN, "writing is not enabled on this adapter");
        }
        var store = BridgeMethods.storeOf(params);
        var rowId = params.get("rowId");
        // A missing key and an explicit null both read as null here, so UPDATE and DELETE fail
        // without a string or number, while INSERT fails on any non-null rowId.
        if (op.needsRowId()) {
            if (!(rowId instanceof String) && !(rowId instanceof Number)) {
                throw new BridgeException(BridgeErrorKind.BAD_REQUEST,
                        "rowId is required and must be a string or a number",
                        "sqlite addresses a row by its primary key, Nitrite by _id, Hive by box key");
            }
        } else if (rowId != null) {
            throw new BridgeException(BridgeErrorKind.BAD_REQUEST,
                    op.wireName() + " does not take a rowId",
                    "the engine assigns the identity; put an explicit key in values if the store has one");
        }

        // DELETE skips the values check and carries this empty map.
        var values = new LinkedHashMap<String, Object>();
        if (op.needsValues()) {
            var supplied = params.get("values");
            // A non-map and an empty map are rejected alike.
            if (!(supplied instanceof Map<?, ?> s) || s.isEmpty()) {
                throw new BridgeException(BridgeErrorKind.BAD_REQUEST,
                        "values is required and must be a non-empty object");
            }
            for (var entry : s.entrySet()) {
                var value = entry.getValue();
                // Null and scalars pass, but nested maps or lists fail, and the error detail names
                // the offending key.
                if (value != null
                        && !(value instanceof Number)
                        && !(value instanceof Boolean)
                        && !(value instanceof String)) {
                    throw new BridgeException(BridgeErrorKind.BAD_REQUEST,
                            "a value must be a string, number, boolean or null",
                            "\"" + entry.getKey() + "\" is none of those");
                }
                // Keys are stringified, so two keys with the same text collapse, and the later one
                // in iteration order wins.
                values.put(String.valueOf(entry.getKey()), value);
            }
        }
        // Callers get a read-only view of the values, and rowId stays null for INSERT.
        return new WriteRequest(op, store, Collections.unmodifiableMap(values), rowId);
    }

    public Op op() {
        return op;
    }

    public String store() {
        return store;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object rowId() {
        return rowId;
    }
}

package org.dizitart.dbinspect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bridge's method set: {@code hello}, {@code listStores}, {@code getSchema}, {@code queryPage},
 * {@code rawQuery} (refused — see below), {@code fetchBlob}, and one method per guarded write
 * operation. The adapter lookup is captured in the closures.
 *
 * <p>{@code rawQuery} is refused for every caller over every adapter, because this core has no SQL
 * statement gate.
 *
 * <p>Logs each guarded write at INFO by adapter id, method, store, and outcome (never a row value).
 */
public final class BridgeMethods {

    /** Wire protocol version this build implements. */
    public static final int PROTOCOL_VERSION = 1;

    /** The library version reported in {@code hello}. */
    public static final String BRIDGE_VERSION = "0.1.0";

    private static final Logger log = LoggerFactory.getLogger("dbinspect");

    /** Default transaction idle timeout, in milliseconds. */
    public static final long DEFAULT_TRANSACTION_IDLE_MILLIS = 300_000L;

    /** One registered method. */
    @FunctionalInterface
    public interface MethodHandler {
        Object invoke(Map<String, Object> params, Object id) throws Exception;
    }

    private final String appName;
    private final String deviceModel;
    private final Map<String, BridgeAdapter> adapters = new LinkedHashMap<>();
    private final Map<String, MethodHandler> map;
    private final long transactionIdleMillis;

    public BridgeMethods(String appName, List<BridgeAdapter> adapters, String deviceModel) {
        this(appName, adapters, deviceModel, DEFAULT_TRANSACTION_IDLE_MILLIS);
    }

    public BridgeMethods(
            String appName, List<BridgeAdapter> adapters, String deviceModel, long transactionIdleMillis) {
        this.appName = appName;
        this.deviceModel = deviceModel;
        this.transactionIdleMillis = transactionIdleMillis;
        for (BridgeAdapter adapter : adapters) {
            // Adapters are keyed by id, so a second adapter with the same id would silently
            // replace the first. The LinkedHashMap keeps the given order, which is the order hello
            // lists them.
            if (this.adapters.containsKey(adapter.id())) {
                throw new IllegalArgumentException("duplicate adapter id: " + adapter.id());
            }
            this.adapters.put(adapter.id(), adapter);
        }
        // The shared map has no post-write hook. buildMap can be called again to get a map with
        // another lookup and a hook.
        this.map = buildMap(this::adapterFor, null);
    }

    /** Idle timeout for transactions, in milliseconds. */
    long transactionIdleMillis() {
        return transactionIdleMillis;
    }

    /**
     * Builds a method map with the adapter lookup and an optional post-write hook injected; the
     * hook receives the id of the adapter that was written to.
     */
    Map<String, MethodHandler> buildMap(
            Function<Map<String, Object>, BridgeAdapter> adapterFor, Consumer<String> onWrite) {
        Map<String, MethodHandler> map = new LinkedHashMap<>();
        map.put("hello", (params, id) -> hello());
        map.put("listStores", (params, id) -> {
            List<Object> stores = new ArrayList<>();
            for (StoreInfo store : adapterFor.apply(params).listStores()) {
                stores.add(store.toJson());
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("stores", stores);
            return result;
        });
        map.put("getSchema", (params, id) -> adapterFor.apply(params)
                .getSchema(storeOf(params))
                .toJson());
        map.put("queryPage", (params, id) -> {
            BridgeAdapter adapter = adapterFor.apply(params);
            return adapter.queryPage(PageRequest.fromParams(params)).toJson();
        });
        map.put("rawQuery", (params, id) -> {
            BridgeAdapter adapter = adapterFor.apply(params);
            // An adapter without SQL gets its own refusal. One with SQL still reaches the refusal
            // below, so rawQuery never runs a statement.
            if (!adapter.capabilities().sql()) {
                throw new BridgeException(BridgeErrorKind.FORBIDDEN, "rawQuery is not enabled on this adapter");
            }
            /*
             * Refuse every caller until this core has a statement gate, even when the adapter
             * advertises SQL support.
             */
            throw new BridgeException(
                    BridgeErrorKind.FORBIDDEN,
                    "this core has no SQL statement gate",
                    "an adapter advertising sql must not be served without an allow-list over a tokenizer");
        });
        map.put("fetchBlob", (params, id) -> {
            BridgeAdapter adapter = adapterFor.apply(params);
            BlobRequest request = BlobRequest.fromParams(params);
            BlobChunk chunk = adapter.fetchBlob(request);
            // A null chunk means the adapter found no such row or column. The error names column,
            // rowId and store so the client can tell which lookup missed.
            if (chunk == null) {
                throw new BridgeException(
                        BridgeErrorKind.BAD_REQUEST,
                        "no such row or column",
                        "\"" + request.column() + "\" of rowId=" + request.rowId() + " in \""
                                + request.store() + "\"");
            }
            return chunk.toJson();
        });
        // One handler per write operation, keyed by its wire name. A wire name equal to an earlier
        // key would replace that method.
        for (WriteRequest.Op op : WriteRequest.Op.values()) {
            map.put(op.wireName(), (params, id) -> {
                BridgeAdapter adapter = adapterFor.apply(params);
                // The request is parsed against this adapter's capabilities before write is
                // called.
                WriteRequest request = WriteRequest.fromParams(params, adapter.capabilities(), op);
                WriteResult result = adapter.write(request);
                // Only ids, the store name and the change count are logged, never row values. The
                // rowId and id parts appear only when non-null.
                log.info(
                        "{}: {} on \"{}\"{} changed {} row(s){}",
                        adapter.id(),
                        op.wireName(),
                        request.store(),
                        request.rowId() == null ? "" : " rowId=" + request.rowId(),
                        result.changes(),
                        result.id() == null ? "" : ", id=" + result.id());
                // The hook runs only after write returns. A throwing write skips both the log line
                // and the hook.
                if (onWrite != null) {
                    onWrite.accept(adapter.id());
                }
                return result.toJson();
            });
        }
        return map;
    }

    /** The map without per-connection state. */
    Map<String, MethodHandler> map() {
        return map;
    }

    private Map<String, Object> hello() {
        List<Object> described = new ArrayList<>();
        for (BridgeAdapter adapter : adapters.values()) {
            described.add(adapter.toJson());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("proto", PROTOCOL_VERSION);
        result.put("appName", appName);
        result.put("runtime", "jvm");
        // A null device model leaves the key out rather than sending null.
        if (deviceModel != null) {
            result.put("deviceModel", deviceModel);
        }
        result.put("bridgeVersion", BRIDGE_VERSION);
        result.put("adapters", described);
        return result;
    }

    /** Opens one socket's session state; the socket layer closes it on disconnect. */
    public BridgeConnection connect(Consumer<Map<String, Object>> push) {
        return new BridgeConnection(this, push);
    }

    BridgeAdapter adapterFor(Map<String, Object> params) {
        Object id = params.get("adapterId");
        // A missing or non-string adapterId is refused the same way as an unknown id.
        BridgeAdapter adapter = id instanceof String ? adapters.get(id) : null;
        if (adapter == null) {
            throw new BridgeException(BridgeErrorKind.BAD_REQUEST, "unknown adapter");
        }
        return adapter;
    }

    static String storeOf(Map<String, Object> params) {
        Object store = params.get("store");
        // Missing, non-string and empty store values all get the same BAD_REQUEST.
        if (!(store instanceof String) || ((String) store).isEmpty()) {
            throw new BridgeException(BridgeErrorKind.BAD_REQUEST, "store is required");
        }
        return (String) store;
    }
}

package org.dizitart.dbinspect;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Metadata about one store offered for inspection: its name, its kind, an optional approximate
 * count and an optional key.
 */
public final class StoreInfo {

    private final String name;
    private final String kind;
    private final Long approxCount;
    private final String key;

    public StoreInfo(String name, String kind) {
        this(name, kind, null, null);
    }

    public StoreInfo(String name, String kind, Long approxCount) {
        this(name, kind, approxCount, null);
    }

    /**
     * Only name and kind are expected; approxCount and key may be null.
     */
    public StoreInfo(String name, String kind, Long approxCount, String key) {
        this.name = name;
        this.kind = kind;
        this.approxCount = approxCount;
        this.key = key;
    }

    public String name() {
        return name;
    }

    public String kind() {
        return kind;
    }

    /** @return the approximate document count, or {@code null} when the adapter cannot produce one cheaply */
    public Long approxCount() {
        return approxCount;
    }

    /**
     * @return the store's {@code key}, or {@code null} when it has none
     */
    public String key() {
        return key;
    }

    /** Renders the store onto its wire shape. {@code key} and {@code approxCount} are omitted rather
     * than sent as {@code null}. */
    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("name", name);
        json.put("kind", kind);
        // Rpc's Gson writes nulls, so these checks are what keep key and approxCount out of the
        // reply. Keys go out in the order name, kind, key, approxCount.
        if (key != null) {
            json.put("key", key);
        }
        if (approxCount != null) {
            json.put("approxCount", approxCount);
        }
        return json;
    }

}

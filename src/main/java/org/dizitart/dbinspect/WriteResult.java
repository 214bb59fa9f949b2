package org.dizitart.dbinspect;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a single write changed. */
public final class WriteResult {

    private final long changes;
    private final Object id;

    public WriteResult(long changes) {
        this(changes, null);
    }

    /** {@code id} is the created row's identity, or {@code null} when there is none. */
    public WriteResult(long changes, Object id) {
        this.changes = changes;
        this.id = id;
    }

    public long changes() {
        return changes;
    }

    public Object id() {
        return id;
    }

    /**
     * When id is null the "id" key is left out rather than sent as null, while "changes" is always
     * present.
     */
    Map<String, Object> toJson() {
        var json = new LinkedHashMap<String, Object>();
        json.put("changes", changes);
        if (id != null) {
            json.put("id", id);
        }
        return json;
    }
}

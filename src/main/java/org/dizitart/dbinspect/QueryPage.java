package org.dizitart.dbinspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of rows plus the metadata the handler must report.
 *
 * <p>{@code total} is nullable: adapters that cannot count cheaply leave it unset.
 * {@code elapsedMs} is the time spent producing this page, and {@code pageSizeClamped} tells the
 * caller whether their {@code pageSize} hit the 200-row ceiling.
 */
public final class QueryPage {

    private final List<Map<String, Object>> rows;
    /**
     * Null means unknown, which the wire keeps distinct from a count of 0.
     */
    private final Long total;
    private final boolean hasMore;
    private final long elapsedMs;
    private final boolean pageSizeClamped;

    public QueryPage(
            List<Map<String, Object>> rows,
            Long total,
            boolean hasMore,
            long elapsedMs,
            boolean pageSizeClamped) {
        // The list is copied, so later changes to the caller's list do not reach the page; the row
        // maps inside are shared, not copied.
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        this.total = total;
        this.hasMore = hasMore;
        this.elapsedMs = elapsedMs;
        this.pageSizeClamped = pageSizeClamped;
    }

    /** @return the page's wire-encoded rows, in order */
    public List<Map<String, Object>> rows() {
        return rows;
    }

    /** @return the total row count, or {@code null} when the adapter cannot count cheaply */
    public Long total() {
        return total;
    }

    /** @return whether another page follows this one */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Renders the page onto its wire shape.
     *
     * <p>The rows are already wire values, so only the envelope is assembled here. {@code total} is
     * omitted rather than sent as {@code null}, so an absent count and a zero count do not look the
     * same to the client.
     */
    Map<String, Object> toJson() {
        // LinkedHashMap keeps the keys in this order when Gson writes them.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("rows", rows);
        // Rpc's Gson serialises nulls, so putting a null total would send "total": null instead of
        // leaving the key out.
        if (total != null) {
            json.put("total", total);
        }
        json.put("hasMore", hasMore);
        json.put("elapsedMs", elapsedMs);
        json.put("pageSizeClamped", pageSizeClamped);
        return json;
    }
}

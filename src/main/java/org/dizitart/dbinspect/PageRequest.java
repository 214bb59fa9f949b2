package org.dizitart.dbinspect;

import java.util.Map;

/**
 * A page query, decoded and validated from request params.
 *
 * <p>{@code pageSize} is capped at {@link #MAX_PAGE_SIZE} (200 rows per page) and {@code page} is
 * zero-based. Sorting and filtering are optional; an absent {@code sortBy} leaves the adapter free
 * to use its natural order, and an absent {@code filter} matches everything.
 */
public final class PageRequest {

    /** The hard ceiling on rows returned in a single page. */
    public static final int MAX_PAGE_SIZE = 200;

    private final String store;
    private final long page;
    private final int pageSize;
    private final boolean pageSizeClamped;
    private final Map<String, Object> filter;
    private final String sortBy;
    private final boolean desc;

    /**
     * Package-private, so every instance comes from fromParams, which has already validated and
     * clamped each field.
     */
    PageRequest(
            String store,
            long page,
            int pageSize,
            boolean pageSizeClamped,
            Map<String, Object> filter,
            String sortBy,
            boolean desc) {
        this.store = store;
        this.page = page;
        this.pageSize = pageSize;
        this.pageSizeClamped = pageSizeClamped;
        this.filter = filter;
        this.sortBy = sortBy;
        this.desc = desc;
    }

    /**
     * Builds a {@code PageRequest} from the request's {@code params} object.
     *
     * <p>An oversized {@code pageSize} is <em>clamped</em>, not rejected, and the clamping is
     * reported through {@link #pageSizeClamped()}.
     */
    public static PageRequest fromParams(Map<String, Object> params) {
        Object rawStore = params.get("store");
        // The store is checked first, so a frame with several bad fields reports the missing
        // store.
        if (!(rawStore instanceof String) || ((String) rawStore).isEmpty()) {
            throw new BridgeException(BridgeErrorKind.BAD_REQUEST, "store is required");
        }
        String store = (String) rawStore;

        // Params come from Rpc's Gson, where whole numbers arrive as Long. A fractional or quoted
        // number is not a Long, so it is rejected as out of range.
        Long rawPage = wholeNumber(params.get("page"), "page", 0);
        Long rawPageSize = wholeNumber(params.get("pageSize"), "pageSize", 1);
        // An absent pageSize means the maximum, but only an explicit oversize counts as clamped.
        // For example, 500 gives 200 and clamped, absent gives 200 and not clamped, and 0 is
        // rejected by the minimum of 1.
        int resolvedPageSize =
                rawPageSize == null || rawPageSize > MAX_PAGE_SIZE ? MAX_PAGE_SIZE : rawPageSize.intValue();
        boolean clamped = rawPageSize != null && rawPageSize > MAX_PAGE_SIZE;

        Object sortByValue = params.get("sortBy");
        if (sortByValue != null && !(sortByValue instanceof String)) {
            throw new BridgeException(BridgeErrorKind.BAD_REQUEST, "sortBy must be a name");
        }
        Object filterValue = params.get("filter");
        if (filterValue != null && !(filterValue instanceof Map)) {
            throw new BridgeException(BridgeErrorKind.BAD_REQUEST, "filter must be an object");
        }
        // desc is true only for a JSON true; "true" or 1 sort ascending. An absent filter or
        // sortBy stays null.
        return new PageRequest(
                store,
                rawPage == null ? 0 : rawPage,
                resolvedPageSize,
                clamped,
                (Map<String, Object>) filterValue,
                (String) sortByValue,
                Boolean.TRUE.equals(params.get("desc")));
    }

    /** @return the store to read from */
    public String store() {
        return store;
    }

    /** @return the zero-based page index */
    public long page() {
        return page;
    }

    /** @return the effective page size, at most {@link #MAX_PAGE_SIZE} */
    public int pageSize() {
        return pageSize;
    }

    /** @return {@code true} when the requested page size exceeded {@link #MAX_PAGE_SIZE} and was clamped */
    public boolean pageSizeClamped() {
        return pageSizeClamped;
    }

    /** @return the optional filter, or {@code null} to match every document */
    public Map<String, Object> filter() {
        return filter;
    }

    /** @return the optional sort field, or {@code null} for the adapter's natural order */
    public String sortBy() {
        return sortBy;
    }

    /** @return {@code true} to sort descending */
    public boolean desc() {
        return desc;
    }

    /** @return the number of rows to skip before the requested page */
    public long offset() {
        // Page 3 with pageSize 50 skips 150 rows.
        return page * pageSize;
    }

    /**
     * Returns null when the value is absent, so the caller picks the default. Anything that is not
     * a Long, or is below the minimum, throws BAD_REQUEST.
     */
    private static Long wholeNumber(Object raw, String name, long minimum) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Long && (Long) raw >= minimum) {
            return (Long) raw;
        }
        throw new BridgeException(BridgeErrorKind.BAD_REQUEST, name + " is out of range");
    }
}

/*
 * Keeps each store as an insertion-ordered map from row key to row map, and serves the bridge's
 * reads, writes, blob slices and watches from it under the adapter's lock. One id counter is
 * shared by both stores, so the seeded users get ids 1 to 5 and the file gets 6. A transaction
 * works on a deep copy of every store, and commit swaps the copy in whole. The copy shares the
 * listener list, so writes inside a transaction reach watchers at once.
 */
package org.dizitart.dbinspect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's part: an in-memory {@link BridgeAdapter} over two small stores, "users" and
 * "files", shared by the example and the tests. Rows are keyed by their {@code id} column.
 */
class MemoryAdapter implements BridgeAdapter {

    /**
     * Fixed column types per store; getSchema reports these, not what the rows actually hold.
     */
    private static final Map<String, Map<String, String>> SCHEMAS = Map.of(
            "users", columns("id", "INTEGER", "name", "TEXT", "age", "INTEGER", "city", "TEXT"),
            "files", columns("id", "INTEGER", "name", "TEXT", "data", "BLOB"));

    private final String id;
    /** Store name to rows by id, in insertion order. */
    private Map<String, Map<String, Map<String, Object>>> stores = new LinkedHashMap<>();
    /**
     * Each entry pairs a store name with a listener. A CopyOnWriteArrayList lets write iterate
     * outside the lock while watch and unwatch change the list.
     */
    private final List<Map.Entry<String, ChangeListener>> listeners;
    private long nextId = 1;
    /**
     * Set while a transaction is open; beginTransaction refuses another until commit or rollback
     * clears it.
     */
    private boolean transactionOpen;

    MemoryAdapter(String id) {
        this.id = id;
        this.listeners = new CopyOnWriteArrayList<>();
        stores.put("users", new LinkedHashMap<>());
        stores.put("files", new LinkedHashMap<>());
        // Seeded in this order, so Ada is id 1 and Edsger is id 5.
        Object[][] users = {{"Ada", 36L, "London"}, {"Grace", 45L, "New York"}, {"Linus", 28L, "Helsinki"},
            {"Alan", 41L, "London"}, {"Edsger", 52L, "Austin"}};
        for (Object[] user : users) {
            insert("users", Map.of("name", user[0], "age", user[1], "city", user[2]));
        }
        insert("files", Map.of("name", "hello.txt", "data", "hello, blob".getBytes(StandardCharsets.UTF_8)));
    }

    /** A copy working on its own rows, for one transaction. */
    private MemoryAdapter(MemoryAdapter from) {
        this.id = from.id;
        // Shares the listener list but copies each row map, so writes in the copy leave this
        // adapter's rows untouched until commit.
        this.listeners = from.listeners;
        this.nextId = from.nextId;
        for (Map.Entry<String, Map<String, Map<String, Object>>> store : from.stores.entrySet()) {
            Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
            store.getValue().forEach((key, row) -> rows.put(key, new LinkedHashMap<>(row)));
            stores.put(store.getKey(), rows);
        }
    }

    private static Map<String, String> columns(String... namesAndTypes) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            columns.put(namesAndTypes[i], namesAndTypes[i + 1]);
        }
        return columns;
    }

    @Override public String id() {
        return id;
    }

    @Override public String kind() {
        return "memory";
    }

    @Override public String displayName() {
        return "In-memory example";
    }

    @Override public String engine() {
        return null;
    }

    @Override public AdapterCapabilities capabilities() {
        return AdapterCapabilities.builder(AdapterCapabilities.QueryConsole.FILTER)
                .filterOps(List.of("eq"))
                .watch(true, AdapterCapabilities.WatchScope.IN_PROCESS)
                .edit(true).snapshot(true).blob(true).transactions(true)
                .build();
    }

    @Override public synchronized List<StoreInfo> listStores() {
        List<StoreInfo> infos = new ArrayList<>();
        // approxCount here is exact: the store's current row count.
        stores.forEach((name, rows) -> infos.add(new StoreInfo(name, "table", (long) rows.size(), "id")));
        return infos;
    }

    @Override public StoreSchema getSchema(String store) {
        // Called only to refuse an unknown store with badRequest.
        rows(store);
        return new StoreSchema(SCHEMAS.get(store));
    }

    @Override public synchronized QueryPage queryPage(PageRequest request) {
        long started = System.currentTimeMillis();
        List<Map<String, Object>> matched = new ArrayList<>();
        Map<String, Object> filter = request.filter();
        // Any op other than eq is refused before the scan.
        if (filter != null && !"eq".equals(filter.get("op"))) {
            throw new BridgeException(BridgeErrorKind.BAD_REQUEST, "only eq filters are offered");
        }
        for (Map<String, Object> row : rows(request.store()).values()) {
            // The filter console's one operator: {"column": ..., "op": "eq", "value": ...}.
            if (filter == null || Objects.equals(row.get(filter.get("column")), filter.get("value"))) {
                matched.add(row);
            }
        }
        if (request.sortBy() != null) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Comparator<Map<String, Object>> order = Comparator.comparing(
                    row -> (Comparable) row.get(request.sortBy()), Comparator.nullsFirst(Comparator.naturalOrder()));
            matched.sort(request.desc() ? order.reversed() : order);
        }
        List<Map<String, Object>> page = new ArrayList<>();
        // end is capped at the match count, and hasMore is end < size. For example, 2 matches with
        // offset 0 and pageSize 1 give end 1 and hasMore true; an offset past the matches gives an
        // empty page.
        long end = Math.min(matched.size(), request.offset() + request.pageSize());
        for (long i = request.offset(); i < end; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> cells = (Map<String, Object>) Values.encode(matched.get((int) i));
            page.add(cells);
        }
        return new QueryPage(page, (long) matched.size(), end < matched.size(),
                System.currentTimeMillis() - started, request.pageSizeClamped());
    }

    @Override public WriteResult write(WriteRequest request) {
        WriteResult result;
        // The store lookup and the change happen under the lock, while listeners are called only
        // after it is released.
        synchronized (this) {
            Map<String, Map<String, Object>> rows = rows(request.store());
            switch (request.op()) {
                case INSERT:
                    // insert assigns the id, and WriteResult carries it back as the new row's id.
                    result = new WriteResult(1, insert(request.store(), request.values()));
                    break;
                case UPDATE:
                    Map<String, Object> row = rows.get(key(request.rowId()));
                    if (row != null) {
                        // Only the given columns change; the others keep their values.
                        row.putAll(request.values());
                    }
                    // changes is 0 when no row has that key.
                    result = new WriteResult(row == null ? 0 : 1);
                    break;
                default:
                    result = new WriteResult(rows.remove(key(request.rowId())) == null ? 0 : 1);
            }
        }
        // Only listeners of the written store are told, each with the op's wire name.
        for (Map.Entry<String, ChangeListener> listener : listeners) {
            if (listener.getKey().equals(request.store())) {
                listener.getValue().onChange(request.op().wireName());
            }
        }
        return result;
    }

    /** One transaction at a time, as a single-writer database: a commit replaces every store. */
    @Override public synchronized AdapterTransaction beginTransaction() {
        if (transactionOpen) {
            throw new BridgeException(BridgeErrorKind.ADAPTER, "the database is locked by another transaction");
        }
        transactionOpen = true;
        // The copy is taken while the lock is held, so it sees one consistent state of every
        // store.
        MemoryAdapter copy = new MemoryAdapter(this);
        return new AdapterTransaction() {
            @Override public BridgeAdapter adapter() {
                return copy;
            }

            @Override public void commit() {
                synchronized (MemoryAdapter.this) {
                    // Swapping in the copy's maps and counter replaces every store at once.
                    stores = copy.stores;
                    nextId = copy.nextId;
                    transactionOpen = false;
                }
            }

            @Override public void rollback() {
                synchronized (MemoryAdapter.this) {
                    // Rollback only releases the lock; the copy, with its writes, is simply
                    // dropped.
                    transactionOpen = false;
                }
            }
        };
    }

    @Override public synchronized BlobChunk fetchBlob(BlobRequest request) {
        Map<String, Object> row = rows(request.store()).get(key(request.rowId()));
        Object value = row == null ? null : row.get(request.column());
        // Returns null when the row is missing or the cell is not a byte array; otherwise
        // BlobChunk.slice cuts the requested range.
        return value instanceof byte[] ? BlobChunk.slice((byte[]) value, request) : null;
    }

    @Override public Runnable watch(String store, ChangeListener onChange) {
        // Validates the store name before registering the listener.
        rows(store);
        Map.Entry<String, ChangeListener> listener = Map.entry(store, onChange);
        listeners.add(listener);
        // The returned Runnable removes this entry again, and a second call finds nothing to
        // remove.
        return () -> listeners.remove(listener);
    }

    private synchronized Map<String, Map<String, Object>> rows(String store) {
        Map<String, Map<String, Object>> rows = stores.get(store);
        if (rows == null) {
            throw new BridgeException(BridgeErrorKind.BAD_REQUEST, "no such store", store);
        }
        return rows;
    }

    private long insert(String store, Map<String, Object> values) {
        // Not synchronized itself; its callers are the constructor and write's synchronized block.
        long rowId = nextId++;
        Map<String, Object> row = new LinkedHashMap<>();
        // id leads the columns, and an id among the values cannot replace the assigned one.
        row.put("id", rowId);
        row.putAll(values);
        row.put("id", rowId);
        stores.get(store).put(key(rowId), row);
        return rowId;
    }

    private static String key(Object rowId) {
        // Turns a row id into a string key. Any Number uses its long value, so 6, 6L and 6.0 reach
        // the same row, and the string "6" does too.
        return rowId instanceof Number ? String.valueOf(((Number) rowId).longValue()) : String.valueOf(rowId);
    }
}

package org.dizitart.dbinspect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One datasource the tool can connect to. An adapter describes itself with {@link #kind()} /
 * {@link #displayName()} / {@link #engine()} and {@link #capabilities()}; optional operations
 * refuse with {@link BridgeErrorKind#FORBIDDEN} unless overridden.
 */
public interface BridgeAdapter {

  /** The id of this adapter, which calls name as {@code adapterId}. */
  String id();

  /** The kind of datasource. */
  String kind();

  /** The name the tool shows for this adapter. */
  String displayName();

  /** The database engine label, or {@code null} when the adapter names no engine. */
  String engine();

  /** What this adapter can do. */
  AdapterCapabilities capabilities();

  /** The stores of the datasource. */
  List<StoreInfo> listStores();

  /** The schema of a store. */
  StoreSchema getSchema(String store);

  /** Reads one page of a store. */
  QueryPage queryPage(PageRequest request);

  /** Writes the changes; refused unless overridden. */
  default WriteResult write(WriteRequest request) {
    throw new BridgeException(
        BridgeErrorKind.FORBIDDEN, "this adapter does not write");
  }

  /** Opens a write transaction; refused unless overridden. */
  default AdapterTransaction beginTransaction() {
    // An adapter that reports the transactions capability but does not override this method still
    // fails with FORBIDDEN when a transaction begins.
    throw new BridgeException(
        BridgeErrorKind.FORBIDDEN, "this adapter has no transaction");
  }

  /**
   * Streams every row of a store to {@code chunk}. The default reads pages of 200 rows until
   * there are no more, skipping empty pages.
   */
  default void snapshot(SnapshotRequest request, ChunkSink chunk) {
    // Pages are numbered from 0. The loop ends only when a page reports no more rows, so its
    // length follows the adapter's hasMore.
    long page = 0;
    while (true) {
      QueryPage result =
          queryPage(
              new PageRequest(
                  request.store(), page, SnapshotRequest.CHUNK_ROWS, false, null, null, false));
      // Empty pages are skipped, so the sink is never handed an empty list by this default.
      if (!result.rows().isEmpty()) {
        chunk.accept(result.rows());
      }
      if (!result.hasMore()) {
        return;
      }
      page++;
    }
  }

  /** Reads one chunk of a large cell; refused unless overridden. */
  default BlobChunk fetchBlob(BlobRequest request) {
    throw new BridgeException(BridgeErrorKind.FORBIDDEN, "this adapter cannot fetch a blob");
  }

  /**
   * Starts reporting writes to a store and returns the call that stops it; refused unless
   * overridden.
   *
   * @param onChange receives an event for each change
   */
  default Runnable watch(String store, ChangeListener onChange) {
    throw new BridgeException(
        BridgeErrorKind.FORBIDDEN, "this adapter has no change feed");
  }

  /** Receives slices of a store's rows. */
  @FunctionalInterface
  interface ChunkSink {
    void accept(List<Map<String, Object>> rows);
  }

  /** Receives one change event. */
  @FunctionalInterface
  interface ChangeListener {
    void onChange(String event);
  }

  /** The wire form of this adapter: its identity, its labels, and its capabilities. */
  default Map<String, Object> toJson() {
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    json.put("id", id());
    json.put("kind", kind());
    json.put("displayName", displayName());
    // When the engine is null the member is left out, not sent as null.
    if (engine() != null) {
      json.put("engine", engine());
    }
    json.put("capabilities", capabilities().toJson());
    return json;
  }
}

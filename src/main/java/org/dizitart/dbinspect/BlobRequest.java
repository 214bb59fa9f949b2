package org.dizitart.dbinspect;

import java.util.Map;

/**
 * A request for one chunk of a large value, parsed from the request params. The chunk length is
 * capped so no single exchange carries unbounded base64.
 */
public final class BlobRequest {

  /** The widest chunk one exchange carries. */
  public static final int MAX_CHUNK_BYTES = 1 << 20;

  private final String store;
  private final String column;
  private final Object rowId;
  private final int offset;
  private final int length;
  private final boolean lengthClamped;

  private BlobRequest(
      String store, String column, Object rowId, int offset, int length, boolean lengthClamped) {
    this.store = store;
    this.column = column;
    this.rowId = rowId;
    this.offset = offset;
    this.length = length;
    this.lengthClamped = lengthClamped;
  }

  /** Parses the request out of the request params. */
  public static BlobRequest fromParams(Map<String, Object> params) {
    String store = BridgeMethods.storeOf(params);
    Object column = params.get("column");
    // An empty column name is refused along with a missing one.
    if (!(column instanceof String) || ((String) column).isEmpty()) {
      throw new BridgeException(BridgeErrorKind.BAD_REQUEST, "column is required");
    }
    Object rowId = params.get("rowId");
    // Null and every type other than string or number are refused, so a rowId is never null.
    if (!(rowId instanceof String) && !(rowId instanceof Number)) {
      throw new BridgeException(
          BridgeErrorKind.BAD_REQUEST, "rowId is required and must be a string or a number");
    }
    // Only a Long passes. A whole number decoded as Integer, or a Double, is refused as out of
    // range.
    long offset = wholeNumber(params.get("offset"), "offset", 0, 0);
    Long requested =
        params.get("length") == null
            ? null
            : wholeNumber(params.get("length"), "length", 1, MAX_CHUNK_BYTES);
    // An oversize length is capped, not refused. For example, a request for 5,000,000 bytes gets
    // 1,048,576, with lengthClamped true.
    boolean clamped = requested != null && requested > MAX_CHUNK_BYTES;
    // A missing length also gets the full MAX_CHUNK_BYTES, but it is not reported as clamped.
    int length = requested == null || clamped ? MAX_CHUNK_BYTES : requested.intValue();
    return new BlobRequest(
        store, (String) column, rowId, (int) Math.min(offset, Integer.MAX_VALUE), length, clamped);
  }

  private static long wholeNumber(Object value, String name, long min, long fallback) {
    if (value == null) {
      return fallback;
    }
    if (value instanceof Long && (Long) value >= min) {
      return (Long) value;
    }
    throw new BridgeException(
        BridgeErrorKind.BAD_REQUEST, name + " is out of range");
  }

  /** The store the value is read from. */
  public String store() {
    return store;
  }

  /** The column the value is read from. */
  public String column() {
    return column;
  }

  /** The key of the value. */
  public Object rowId() {
    return rowId;
  }

  /** The byte offset of the chunk. */
  public int offset() {
    return offset;
  }

  /** The chunk length, already capped at {@link #MAX_CHUNK_BYTES}. */
  public int length() {
    return length;
  }

  /** Whether {@code length} was capped down. */
  public boolean lengthClamped() {
    return lengthClamped;
  }
}

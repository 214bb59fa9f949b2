package org.dizitart.dbinspect;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** One slice of a large value. The bytes travel base64-encoded. */
public final class BlobChunk {

  private final byte[] bytes;
  private final int total;
  private final int offset;
  private final boolean lengthClamped;

  public BlobChunk(byte[] bytes, int total, int offset, boolean lengthClamped) {
    this.bytes = bytes;
    this.total = total;
    this.offset = offset;
    this.lengthClamped = lengthClamped;
  }

  /** Cuts the slice {@code request} asks for out of a value that is {@code whole} in full. */
  public static BlobChunk slice(byte[] whole, BlobRequest request) {
    // An offset past the end is pulled back to the end. The slice is then empty, and the chunk
    // reports eof.
    int start = Math.min(request.offset(), whole.length);
    // The sum is taken in long because a start near Integer.MAX_VALUE plus a length of up to
    // 1,048,576 would overflow int.
    int end = (int) Math.min((long) start + request.length(), whole.length);
    byte[] slice = new byte[end - start];
    System.arraycopy(whole, start, slice, 0, slice.length);
    return new BlobChunk(slice, whole.length, start, request.lengthClamped());
  }

  /** Whether this chunk reaches the end of the value. */
  public boolean eof() {
    // When total is 0, every chunk is at eof. The long sum avoids int overflow.
    return (long) offset + bytes.length >= total;
  }

  /** The wire form, bytes as base64. */
  Map<String, Object> toJson() {
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    json.put("data", Base64.getEncoder().encodeToString(bytes));
    json.put("offset", (long) offset);
    // "len" is the length of the whole value, not of this chunk.
    json.put("len", (long) total);
    json.put("eof", eof());
    json.put("lengthClamped", lengthClamped);
    return json;
  }
}

package org.dizitart.dbinspect;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JVM values made safe, and compact, for the wire.
 */
public final class Values {

    /**
     * Bytes inlined per blob value.
     */
    public static final int MAX_INLINE_BLOB_BYTES = 64 * 1024;

    private Values() {}

    /**
     * Reduces one value to something {@link Rpc#encode} can serialise, recursively.
     *
     * <p>Numbers, booleans and strings pass through unchanged. Dates become ISO-8601 UTC.
     * Collections, arrays and maps are encoded element by element. Any other value is rendered
     * through {@code toString()}. A blob becomes a descriptor holding its base64, its full length
     * and whether it was truncated.
     */
    public static Object encode(Object value) {
        // Null passes through and is written as null.
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof byte[]) {
            return encodeBlob((byte[]) value);
        }
        if (value instanceof ByteBuffer) {
            // Duplicate before reading, so the caller's position is not moved by our encoding of it.
            ByteBuffer readOnly = ((ByteBuffer) value).asReadOnlyBuffer();
            // Only the bytes between position and limit are taken.
            byte[] bytes = new byte[readOnly.remaining()];
            readOnly.get(bytes);
            return encodeBlob(bytes);
        }
        if (value instanceof Date) {
            // java.sql.Date and java.sql.Time throw from toInstant, so they go by their milliseconds;
            // a Timestamp keeps its nanoseconds.
            Date date = (Date) value;
            Instant instant = date instanceof Timestamp ? date.toInstant() : Instant.ofEpochMilli(date.getTime());
            return DateTimeFormatter.ISO_INSTANT.format(instant);
        }
        if (value instanceof Instant) {
            return DateTimeFormatter.ISO_INSTANT.format((Instant) value);
        }
        if (value instanceof Collection) {
            // Elements keep the collection's iteration order.
            List<Object> list = new ArrayList<>(((Collection<?>) value).size());
            for (Object element : (Collection<?>) value) {
                list.add(encode(element));
            }
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Object[]) value) {
                list.add(encode(element));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through String.valueOf, so a null key becomes "null". Keys
                // with the same string form collapse, and the later entry wins.
                map.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return map;
        }
        return value.toString();
    }

    /** The blob descriptor, inlining at most {@link #MAX_INLINE_BLOB_BYTES} and saying so with a flag. */
    private static Map<String, Object> encodeBlob(byte[] bytes) {
        // Exactly 65,536 bytes are inlined whole. 100,000 bytes inline the first 65,536 (87,384
        // base64 characters), with len 100000 and truncated true.
        boolean truncated = bytes.length > MAX_INLINE_BLOB_BYTES;
        byte[] inlined = truncated ? Arrays.copyOf(bytes, MAX_INLINE_BLOB_BYTES) : bytes;

        Map<String, Object> blob = new LinkedHashMap<>();
        blob.put("__blob", Base64.getEncoder().encodeToString(inlined));
        // len is always the original length, so a client can tell how much was cut.
        blob.put("len", bytes.length);
        blob.put("truncated", truncated);
        return blob;
    }
}

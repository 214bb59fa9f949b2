package org.dizitart.dbinspect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON-RPC 2.0 framing.
 *
 * <p>A frame without an {@code id} is a notification and is answered with nothing. This class turns
 * the two failure modes of a request frame — not valid JSON, and valid JSON that is not a request —
 * into JSON-RPC error codes.
 */
public final class Rpc {

    /** The frame was not JSON at all. */
    public static final int PARSE_ERROR = -32700;

    /** The frame was JSON but not one JSON-RPC request. */
    public static final int INVALID_REQUEST = -32600;

    /** The method names nothing this server offers. */
    public static final int METHOD_NOT_FOUND = -32601;

    /** {@code params} is present but is not a JSON object. */
    public static final int INVALID_PARAMS = -32602;

    /**
     * Application failures; the error kind is carried in {@code data.kind}.
     */
    public static final int APPLICATION_ERROR = -32000;

    /**
     * Static helpers only.
     */
    private Rpc() {}

    /**
     * One decoded request: an id, a method name and its params.
     */
    public static final class Request {

        /**
         * A Long, Double or String as decoded, echoed back unchanged so the client can match the
         * reply.
         */
        private final Object id;
        private final String method;
        // An absent params becomes an empty map, so handlers never have to distinguish the two and
        // can still reject a missing field by name.
        private final Map<String, Object> params;

        Request(Object id, String method, Map<String, Object> params) {
            this.id = id;
            this.method = method;
            this.params = params;
        }

        /** @return the id to echo on the reply */
        public Object id() {
            return id;
        }

        public String method() {
            return method;
        }

        /** @return the call's arguments, empty when the frame carried none */
        public Map<String, Object> params() {
            return params;
        }
    }

    /**
     * The outcome of decoding one frame.
     *
     * <p>A frame decodes to a request, to a JSON-RPC error worth replying with, or to nothing at
     * all. The last is the notification case: a frame that carried no id is not answered. The id
     * travels with the failure so the reply can be correlated.
     */
    public static final class DecodeResult {

        private final Request request;
        private final Integer error;
        private final Object id;

        /**
         * At most one of request and error is set; both null means the frame is dropped.
         */
        private DecodeResult(Request request, Integer error, Object id) {
            this.request = request;
            this.error = error;
            this.id = id;
        }

        static DecodeResult request(Request request) {
            return new DecodeResult(request, null, request.id());
        }

        /**
         * The id is null when the frame could not be read or its id had the wrong type, and then
         * the reply cannot be correlated.
         */
        static DecodeResult failure(int error, Object id) {
            return new DecodeResult(null, error, id);
        }

        static DecodeResult dropped() {
            return new DecodeResult(null, null, null);
        }

        /** @return the decoded request, absent for a notification or a rejected frame */
        public Request request() {
            return request;
        }

        /** @return the protocol error to reply with, absent when a request was decoded */
        public Integer error() {
            return error;
        }

        /**
         * @return the id to correlate the reply with, {@code null} when it could not be determined
         */
        public Object id() {
            return id;
        }

        /** @return whether the frame is dropped without a reply */
        public boolean isDropped() {
            return request == null && error == null;
        }
    }

    /**
     * Decodes one frame.
     */
    public static DecodeResult decodeFrame(String frame) {
        Object parsed;
        try {
            // Under the Long-or-Double policy below, integral ids and params arrive as Long.
            parsed = GSON.fromJson(frame, Object.class);
        } catch (JsonSyntaxException | IllegalStateException malformed) {
            // The two ways Gson refuses a frame: it is not JSON, or it is JSON with something after it.
            return DecodeResult.failure(PARSE_ERROR, null);
        }
        if (!(parsed instanceof Map)) {
            // 1 is valid JSON and still not a request.
            return DecodeResult.failure(INVALID_REQUEST, null);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> frameObject = (Map<String, Object>) parsed;

        // A missing id marks a notification, which gets no reply.
        Object id = frameObject.get("id");
        // An explicit "id": null reads the same as a missing id, so it is also treated as a
        // notification.
        if (id == null) {
            return DecodeResult.dropped();
        }
        // Objects, arrays and booleans are not valid ids, so the offending id is not echoed.
        if (!(id instanceof Number) && !(id instanceof String)) {
            return DecodeResult.failure(INVALID_REQUEST, null);
        }

        Object method = frameObject.get("method");
        if (!(method instanceof String)) {
            // From here on the id has passed its check, so every failure carries it.
            return DecodeResult.failure(INVALID_REQUEST, id);
        }

        Object rawParams = frameObject.get("params");
        if (rawParams != null && !(rawParams instanceof Map)) {
            return DecodeResult.failure(INVALID_PARAMS, id);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> params = rawParams == null ? new LinkedHashMap<>() : (Map<String, Object>) rawParams;
        return DecodeResult.request(new Request(id, (String) method, params));
    }

    /**
     * Renders a successful reply.
     */
    public static String encodeResult(Object id, Object result) {
        Map<String, Object> frame = new LinkedHashMap<>();
        // The id is written even when null, since this Gson serialises nulls.
        frame.put("jsonrpc", "2.0");
        frame.put("id", id);
        frame.put("result", result);
        return encode(frame);
    }

    /**
     * Renders an application error (the {@link #APPLICATION_ERROR} code, {@code data.kind} set from
     * the failure).
     */
    public static String encodeError(Object id, BridgeException failure) {
        return encodeError(id, failure, APPLICATION_ERROR);
    }

    /**
     * Renders an error frame with the given code, carrying the failure's {@code data.kind} and, when
     * present, its {@code data.detail}.
     */
    public static String encodeError(Object id, BridgeException failure, int code) {
        Map<String, Object> data = new LinkedHashMap<>();
        // data.detail is left out when absent rather than sent as null.
        data.put("kind", failure.kind().wireName());
        if (failure.detail() != null) {
            data.put("detail", failure.detail());
        }

        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", failure.getMessage());
        error.put("data", data);

        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("jsonrpc", "2.0");
        frame.put("id", id);
        frame.put("error", error);
        return encode(frame);
    }

    /** Serialises any value to JSON. */
    public static String encode(Object value) {
        return GSON.toJson(value);
    }

    /** A fixed message per decode failure, so nothing the frame held can leak into the reply. */
    public static String messageFor(int code) {
        // Any other code, APPLICATION_ERROR included, falls back to "bad request".
        switch (code) {
            case PARSE_ERROR:
                return "parse error";
            case INVALID_REQUEST:
                return "invalid request";
            case METHOD_NOT_FOUND:
                return "method not found";
            case INVALID_PARAMS:
                return "invalid params";
            default:
                return "bad request";
        }
    }

    private static final Gson GSON = new GsonBuilder()
            // Without this every decoded number arrives as a double.
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            // Refuse lenient JSON.
            .setStrictness(Strictness.STRICT)
            .serializeNulls()
            .create();
}

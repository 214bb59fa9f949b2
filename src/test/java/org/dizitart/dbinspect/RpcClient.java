/*
 * A JUnit helper that starts a bridge server with a fixed pairing code and talks JSON-RPC 2.0 to
 * it over a Java-WebSocket client. Each incoming text frame is parsed with Gson and routed by
 * whether it has an "id" key: frames with one go to the reply queue, all others to the
 * notification queue. call numbers and sends a request and then takes the next reply; result and
 * refusal add success or failure assertions on top of it, and notification skips unwanted
 * notifications. Replies are taken in arrival order, not matched by id, so calls are made one at a
 * time. Every wait goes through next, which is bounded by a five-second deadline.
 */
package org.dizitart.dbinspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** A test client: sends JSON-RPC frames and keeps replies and notifications apart, every wait bounded. */
final class RpcClient extends WebSocketClient {

    static final PairingCode CODE = new PairingCode("K7QM2XR9");
    static final int WAIT_SECONDS = 5;

    /**
     * LONG_OR_DOUBLE makes whole numbers in parsed frames come back as Long rather than Double, so
     * an id of 1 reads as 1L. serializeNulls writes a null params value as an explicit "params":
     * null.
     */
    private static final Gson GSON =
            new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create();

    private final BlockingQueue<Map<String, Object>> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<Map<String, Object>> notifications = new LinkedBlockingQueue<>();
    final CompletableFuture<Integer> closed = new CompletableFuture<>();
    private long nextId = 1;

    RpcClient(URI uri) {
        super(uri);
    }

    /** Starts the bridge as an application does, on 127.0.0.1 and an ephemeral port, with {@link #CODE}. */
    static BridgeServer start(BridgeServer.Builder options) throws Exception {
        System.setProperty(DbInspect.ENABLE_PROPERTY, "true");
        // Port 0 lets the system pick a free port, which open later reads back through
        // server.port(). The pairing delay hook does nothing with the duration it is given.
        return DbInspect.start(options.port(0).pairingCode(CODE).pairingDelay(duration -> {}));
    }

    static BridgeServer start() throws Exception {
        return start(DbInspect.options("test app", List.of(new MemoryAdapter("memory")), "test device"));
    }

    static RpcClient open(BridgeServer server) throws Exception {
        RpcClient client = new RpcClient(URI.create("ws://127.0.0.1:" + server.port()));
        // connectBlocking returns false on timeout, and the assertion then fails the test instead
        // of handing back an unconnected client.
        assertTrue(client.connectBlocking(WAIT_SECONDS, TimeUnit.SECONDS), "connected");
        return client;
    }

    static RpcClient paired(BridgeServer server) throws Exception {
        RpcClient client = open(server);
        // Pairing counts as successful only if the result equals exactly {"paired": true}.
        assertEquals(Map.of("paired", true), client.result("pair", Map.of("code", CODE.value())));
        return client;
    }

    /** Sends one request and returns its whole reply frame. */
    Map<String, Object> call(String method, Map<String, ?> params) throws InterruptedException {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("jsonrpc", "2.0");
        // The id is used and then incremented, so the first request carries 1 and the next carries
        // 2.
        frame.put("id", nextId++);
        frame.put("method", method);
        frame.put("params", params);
        send(GSON.toJson(frame));
        return reply();
    }

    Map<String, Object> reply() throws InterruptedException {
        Map<String, Object> reply = next(replies, System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS));
        assertNotNull(reply, "a reply within " + WAIT_SECONDS + "s");
        return reply;
    }

    /**
     * The next frame of {@code queue}, or null at the deadline. A ping goes out after each quiet 100ms:
     * Java-WebSocket 1.6.0's server can leave a frame that one thread sends, just as its selector finishes
     * writing another, queued until its next write, and the pong is such a write.
     */
    private Map<String, Object> next(BlockingQueue<Map<String, Object>> queue, long deadline) throws InterruptedException {
        // Each poll lasts at most 100ms. For example, with 80ms left the loop polls for 80ms and
        // then returns whatever arrived, even null, because left is not above quiet.
        long quiet = TimeUnit.MILLISECONDS.toNanos(100);
        while (true) {
            long left = deadline - System.nanoTime();
            Map<String, Object> next = queue.poll(Math.min(left, quiet), TimeUnit.NANOSECONDS);
            // A closed connection ends the wait after one slice, since no reply or ping can
            // follow.
            if (next != null || left <= quiet || !isOpen()) {
                return next;
            }
            sendPing();
        }
    }

    /** The result of a call that must succeed. */
    @SuppressWarnings("unchecked")
    Map<String, Object> result(String method, Map<String, ?> params) throws InterruptedException {
        Map<String, Object> reply = call(method, params);
        // The supplier builds the failure message only when an error is present.
        assertNull(reply.get("error"), () -> method + " failed: " + reply);
        return (Map<String, Object>) reply.get("result");
    }

    /** The {@code data.kind} of a call that must be refused. */
    @SuppressWarnings("unchecked")
    String refusal(String method, Map<String, ?> params) throws InterruptedException {
        Map<String, Object> error = (Map<String, Object>) call(method, params).get("error");
        assertNotNull(error, method + " refused");
        // The kind is read from the error's data object.
        return (String) ((Map<String, Object>) error.get("data")).get("kind");
    }

    /** The params of the next notification of {@code method}; others are skipped. */
    @SuppressWarnings("unchecked")
    Map<String, Object> notification(String method) throws InterruptedException {
        // One deadline covers all skipped notifications, so the total wait stays within five
        // seconds however many are skipped.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        while (true) {
            Map<String, Object> next = next(notifications, deadline);
            assertNotNull(next, "a " + method + " notification within " + WAIT_SECONDS + "s");
            if (method.equals(next.get("method"))) {
                return (Map<String, Object>) next.get("params");
            }
        }
    }

    /**
     * This is an instant, non-blocking check, so a notification that is still in flight counts as
     * none.
     */
    boolean noNotification() {
        return notifications.isEmpty();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {}

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(String message) {
        // Error replies also carry an id and therefore land in the reply queue. Only frames
        // without an id are treated as notifications.
        Map<String, Object> frame = GSON.fromJson(message, Map.class);
        (frame.containsKey("id") ? replies : notifications).add(frame);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The close code completes the future so tests can wait on it; any completion after the
        // first is ignored.
        closed.complete(code);
    }

    @Override
    public void onError(Exception failure) {}
}

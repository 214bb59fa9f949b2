/*
 * Drives the bridge end to end. Each test starts a BridgeServer over a MemoryAdapter, connects an
 * RpcClient over a WebSocket and pairs it with the code. It then checks the replies, refusals and
 * notifications for one job. Servers go through started, so the AfterEach hook stops every one
 * even when an assertion fails midway. Numbers come back from the wire as Long, which is why the
 * expected maps hold values such as 5L and 30L.
 */
package org.dizitart.dbinspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each job of the bridge, as a client meets it over a real socket. */
class BridgeJobsTest {

    /**
     * Holds every server the current test started. JUnit makes a new instance for each test, so
     * the list never carries servers over from one test to the next.
     */
    private final List<BridgeServer> servers = new ArrayList<>();

    private BridgeServer started(BridgeServer server) {
        servers.add(server);
        return server;
    }

    /**
     * Starts a server with RpcClient's default options and registers it for cleanup.
     */
    private BridgeServer started() throws Exception {
        return started(RpcClient.start());
    }

    @AfterEach
    void stop() {
        servers.forEach(BridgeServer::stop);
    }

    /**
     * Builds the params for the users store of the memory adapter, plus the given key/value pairs.
     */
    private static Map<String, Object> users(Object... more) {
        return params("users", more);
    }

    private static Map<String, Object> params(String store, Object... more) {
        // The immutable Map.of is copied so the extra pairs can be put.
        Map<String, Object> params = new LinkedHashMap<>(Map.of("adapterId", "memory", "store", store));
        // The arguments alternate key and value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        return params;
    }

    /**
     * An eq filter on the id column, the one operator MemoryAdapter offers, used to read back a
     * single row by its id.
     */
    private static Map<String, Object> byId(Object id) {
        return Map.of("column", "id", "op", "eq", "value", id);
    }

    @Test
    void startsOnlyWhenEnabledAndStops() throws Exception {
        // With the enabling property cleared, DbInspect.start returns null and no server is
        // created.
        System.clearProperty(DbInspect.ENABLE_PROPERTY);
        assertNull(DbInspect.start(DbInspect.options("test app", List.of(new MemoryAdapter("memory")))));
        BridgeServer server = started();
        assertTrue(server.isRunning());
        assertTrue(server.port() > 0);
        // The banner carries the pairing code a user would enter in the client.
        assertTrue(server.banner().contains(RpcClient.CODE.value()));
        server.stop();
        assertFalse(server.isRunning());
    }

    @Test
    void servesTlsToAClientPinningTheFingerprint() throws Exception {
        // Binding to every interface instead of loopback is the case where the bridge serves wss
        // and puts its certificate's SHA-256 fingerprint in the banner.
        BridgeServer server = started(RpcClient.start(
                DbInspect.options("test app", List.of(new MemoryAdapter("memory"))).bindAddress("0.0.0.0")));
        Matcher banner = Pattern.compile("SHA-256: (\\S+)").matcher(server.banner());
        assertTrue(banner.find(), server.banner());
        String pinned = banner.group(1);
        // Pins the server by fingerprint instead of by a CA. The leaf certificate's DER bytes are
        // hashed with SHA-256 and formatted as upper-case hex pairs joined by colons, the banner's
        // form. Any other certificate fails the handshake.
        X509TrustManager pin = new X509TrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                byte[] digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new CertificateException(e);
                }
                if (!HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest).equals(pinned)) {
                    throw new CertificateException("not the pinned certificate");
                }
            }

            // Left empty because the client side of a handshake only asks about the server's
            // chain.
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {pin}, null);
        // Connects by IP while the server listens on all interfaces, so trust rests on the pin
        // alone.
        RpcClient client = new RpcClient(URI.create("wss://127.0.0.1:" + server.port()));
        client.setSocketFactory(context.getSocketFactory());
        assertTrue(client.connectBlocking(RpcClient.WAIT_SECONDS, TimeUnit.SECONDS));
        // pair comes before hello; an unpaired call is refused with auth, as the next test shows.
        client.result("pair", Map.of("code", RpcClient.CODE.value()));
        assertEquals("test app", client.result("hello", Map.of()).get("appName"));
        // A host given by name is named in the certificate, so a client connecting by that name can verify it.
        assertTrue(SelfSignedCertificate.generate(List.of("localhost")).certificate()
                .getSubjectAlternativeNames().contains(List.of(2, "localhost")));
    }

    @Test
    void pairsOnlyWithTheCodeUntilTheBudgetIsSpent() throws Exception {
        // A budget of two failed pairings makes the lockout reachable within two guesses.
        BridgeServer server = started(RpcClient.start(
                DbInspect.options("test app", List.of(new MemoryAdapter("memory"))).maxPairingFailures(2)));
        RpcClient client = RpcClient.open(server);
        // Before pairing, even hello is refused with auth.
        assertEquals("auth", client.refusal("hello", Map.of()));
        // The code is accepted in lower case because PairingCode matching folds case, as
        // BridgeRulesTest checks.
        client.result("pair", Map.of("code", RpcClient.CODE.value().toLowerCase()));
        client.result("hello", Map.of());

        // A second connection makes the guesses. Its two wrong codes spend the budget, so the
        // right code is refused afterwards and the socket stays unpaired.
        RpcClient guesser = RpcClient.open(server);
        assertEquals("auth", guesser.refusal("pair", Map.of("code", "WRONG111")));
        assertEquals("auth", guesser.refusal("pair", Map.of("code", "WRONG222")));
        assertEquals("auth", guesser.refusal("pair", Map.of("code", RpcClient.CODE.value())));
        assertEquals("auth", guesser.refusal("hello", Map.of()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void helloDescribesTheAppAndItsAdapters() throws Exception {
        // hello reports the protocol, the app and device facts, and one entry per adapter built
        // from MemoryAdapter.capabilities().
        Map<String, Object> hello = RpcClient.paired(started()).result("hello", Map.of());
        assertEquals(1L, hello.get("proto"));
        assertEquals("test app", hello.get("appName"));
        assertEquals("jvm", hello.get("runtime"));
        assertEquals("test device", hello.get("deviceModel"));
        assertEquals(BridgeMethods.BRIDGE_VERSION, hello.get("bridgeVersion"));
        Map<String, Object> adapter = ((List<Map<String, Object>>) hello.get("adapters")).get(0);
        assertEquals("memory", adapter.get("id"));
        // MemoryAdapter.engine() returns null, so the adapter entry leaves engine out instead of
        // sending null.
        assertFalse(adapter.containsKey("engine"));
        Map<String, Object> capabilities = (Map<String, Object>) adapter.get("capabilities");
        assertEquals("filter", capabilities.get("query"));
        assertEquals(List.of("eq"), capabilities.get("filterOps"));
        assertEquals("in-process", capabilities.get("watchScope"));
        assertEquals(true, capabilities.get("transactions"));
    }

    @Test
    void listsStoresAndTheirSchema() throws Exception {
        RpcClient client = RpcClient.paired(started());
        // The counts come from the seeded rows, five users and one file, and both stores are keyed
        // by id.
        assertEquals(
                Map.of("stores", List.of(
                        Map.of("name", "users", "kind", "table", "key", "id", "approxCount", 5L),
                        Map.of("name", "files", "kind", "table", "key", "id", "approxCount", 1L))),
                client.result("listStores", Map.of("adapterId", "memory")));
        // The columns arrive in the order of MemoryAdapter's schema map, kept through
        // StoreSchema.toJson.
        assertEquals(
                Map.of("columns", List.of(
                        Map.of("name", "id", "type", "INTEGER"), Map.of("name", "name", "type", "TEXT"),
                        Map.of("name", "age", "type", "INTEGER"), Map.of("name", "city", "type", "TEXT"))),
                client.result("getSchema", users()));
    }

    @Test
    void queriesAPageSortedAndFiltered() throws Exception {
        // Of the five users, only Ada (36) and Alan (41) live in London. Sorted by age descending,
        // Alan comes first, and page 0 of size 1 holds him alone. So total is 2, and hasMore is
        // true because the page ends at 1, short of 2.
        Map<String, Object> page = RpcClient.paired(started()).result("queryPage", users(
                "filter", Map.of("column", "city", "op", "eq", "value", "London"),
                "sortBy", "age", "desc", true, "page", 0, "pageSize", 1));
        assertEquals(List.of(Map.of("id", 4L, "name", "Alan", "age", 41L, "city", "London")), page.get("rows"));
        assertEquals(2L, page.get("total"));
        assertEquals(true, page.get("hasMore"));
        assertEquals(false, page.get("pageSizeClamped"));
    }

    @Test
    void refusesRawQuery() throws Exception {
        // The memory adapter offers the filter console, so rawQuery is refused as forbidden rather
        // than as malformed.
        assertEquals("forbidden", RpcClient.paired(started()).refusal("rawQuery", users("sql", "select 1")));
    }

    @Test
    void fetchesABlobChunk() throws Exception {
        RpcClient client = RpcClient.paired(started());
        // The five seeded users take ids 1 to 5 from the shared counter, so the one file is row 6.
        // Its data is the 11 bytes of "hello, blob", so offset 7 with length 4 reads "blob" and
        // reaches the end, which makes eof true.
        Map<String, Object> chunk =
                client.result("fetchBlob", params("files", "column", "data", "rowId", 6, "offset", 7, "length", 4));
        assertEquals("blob", new String(Base64.getDecoder().decode((String) chunk.get("data"))));
        assertEquals(11L, chunk.get("len"));
        assertEquals(true, chunk.get("eof"));
        // Row 99 does not exist, so MemoryAdapter returns no chunk and the client sees badRequest.
        assertEquals("badRequest", client.refusal("fetchBlob", params("files", "column", "data", "rowId", 99)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void insertsUpdatesAndDeletesRows() throws Exception {
        RpcClient client = RpcClient.paired(started());
        // The id returned by insertRow drives every later call. The int 30 sent as age comes back
        // as 30L.
        Object id = client.result("insertRow", users("values", Map.of("name", "Barbara", "age", 30, "city", "Paris")))
                .get("id");
        assertEquals(List.of(Map.of("id", id, "name", "Barbara", "age", 30L, "city", "Paris")),
                client.result("queryPage", users("filter", byId(id))).get("rows"));
        // changes counts the rows touched, here 1 for an existing id.
        assertEquals(1L, client.result("updateRow", users("rowId", id, "values", Map.of("city", "Rome"))).get("changes"));
        assertEquals("Rome", ((List<Map<String, Object>>) client.result("queryPage", users("filter", byId(id)))
                .get("rows")).get(0).get("city"));
        assertEquals(1L, client.result("deleteRow", users("rowId", id)).get("changes"));
        // After the delete the id filter matches nothing, so total is 0.
        assertEquals(0L, client.result("queryPage", users("filter", byId(id))).get("total"));
    }

    @Test
    void transactionsCommitRollBackExpireAndEndWithTheSocket() throws Exception {
        // Built from BridgeMethods directly instead of DbInspect options; with these arguments an
        // idle transaction is ended within the test's wait, as the third round shows.
        BridgeServer server = started(RpcClient.start(BridgeServer.builder(
                new BridgeMethods("test app", List.of(new MemoryAdapter("memory")), null, 500))));
        RpcClient client = RpcClient.paired(server);
        Map<String, Object> adapter = Map.of("adapterId", "memory");
        Map<String, Object> barbara = users("values", Map.of("name", "Barbara"));

        // Round one: the rolled-back insert reports one write and leaves only the five seeded
        // users.
        client.result("beginTransaction", adapter);
        client.result("insertRow", barbara);
        assertEquals(1L, client.result("rollbackTransaction", adapter).get("writes"));
        assertEquals(5L, client.result("queryPage", users()).get("total"));

        // Round two: the committed insert stays, giving six rows.
        client.result("beginTransaction", adapter);
        client.result("insertRow", barbara);
        assertEquals(true, client.result("commitTransaction", adapter).get("committed"));
        assertEquals(6L, client.result("queryPage", users()).get("total"));

        // Round three: the transaction is left idle until the server ends it with a
        // transactionEnded notification. Its insert is discarded, so the total stays six.
        Object txId = client.result("beginTransaction", adapter).get("txId");
        client.result("insertRow", barbara);
        Map<String, Object> ended = client.notification("transactionEnded");
        assertEquals(txId, ended.get("txId"));
        assertEquals("idleTimeout", ended.get("reason"));
        assertEquals(6L, client.result("queryPage", users()).get("total"));

        // Round four: closing the socket mid-transaction loses the insert. The store is freed only
        // once the server ends that transaction, so the next client retries its begin.
        client.result("beginTransaction", adapter);
        client.result("insertRow", barbara);
        client.closeBlocking();
        RpcClient next = beginsOnceReleased(server);
        assertEquals(6L, next.result("queryPage", users()).get("total"));
    }

    /** A new client whose beginTransaction has succeeded once the store's earlier transaction was rolled back. */
    private static RpcClient beginsOnceReleased(BridgeServer server) throws Exception {
        RpcClient next = RpcClient.paired(server);
        // The loop retries with no sleep until begin succeeds, failing the test once WAIT_SECONDS
        // have passed.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(RpcClient.WAIT_SECONDS);
        // The server ends the earlier transaction on its own thread; until then the store stays locked.
        while (next.call("beginTransaction", Map.of("adapterId", "memory")).containsKey("error")) {
            assertTrue(System.nanoTime() < deadline, "the earlier transaction was rolled back");
        }
        return next;
    }

    @Test
    void aTransactionStillBeginningIsNeitherEndedNorLost() throws Exception {
        // The latch holds beginTransaction open, so the request outlives its 200 ms deadline.
        CountDownLatch slow = new CountDownLatch(1);
        MemoryAdapter adapter = new MemoryAdapter("memory") {
            @Override public AdapterTransaction beginTransaction() {
                try {
                    slow.await(RpcClient.WAIT_SECONDS, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.beginTransaction();
            }
        };
        BridgeServer server = started(RpcClient.start(BridgeServer.builder(
                new BridgeMethods("test app", List.of(adapter), null, 500)).requestDeadline(Duration.ofMillis(200))));
        RpcClient client = RpcClient.paired(server);
        Map<String, Object> memory = Map.of("adapterId", "memory");
        assertEquals("adapter", client.refusal("beginTransaction", memory)); // past the deadline, still running
        // The begin has not returned, so no transaction is open to roll back, and the request is
        // refused as badRequest.
        assertEquals("badRequest", client.refusal("rollbackTransaction", memory));
        // The socket is closed before the begin finishes, so the transaction it later opens has no
        // client left to end it.
        client.closeBlocking();
        slow.countDown();
        // Once begun, the closed socket's transaction is rolled back when it has been idle too long.
        beginsOnceReleased(server);
    }

    @Test
    void watchesWritesUntilUnwatched() throws Exception {
        RpcClient client = RpcClient.paired(started());
        // watch answers watching true. From then on, each write to users sends a change
        // notification naming the store and the write's wire name.
        assertEquals(true, client.result("watch", users()).get("watching"));
        client.result("insertRow", users("values", Map.of("name", "Barbara")));
        Map<String, Object> change = client.notification("change");
        assertEquals("users", change.get("store"));
        assertEquals("insertRow", change.get("event"));
        // After unwatch the listener is gone, so the second insert sends nothing.
        assertEquals(false, client.result("unwatch", users()).get("watching"));
        client.result("insertRow", users("values", Map.of("name", "Barbara")));
        assertTrue(client.noNotification());
    }

    @Test
    @SuppressWarnings("unchecked")
    void streamsASnapshot() throws Exception {
        RpcClient client = RpcClient.paired(started());
        // The reply is only an acknowledgement. The rows arrive as snapshotChunk notifications
        // carrying its requestId, and the last one has done set to true.
        Map<String, Object> acknowledgement = client.result("snapshot", users());
        assertEquals("users", acknowledgement.get("store"));
        long rows = 0;
        Map<String, Object> chunk;
        do {
            chunk = client.notification("snapshotChunk");
            assertEquals(acknowledgement.get("requestId"), chunk.get("requestId"));
            rows += ((List<Object>) chunk.get("rows")).size();
        } while (!Boolean.TRUE.equals(chunk.get("done")));
        // All five users arrive in total however the rows are split into chunks, and the final
        // chunk carries no error.
        assertEquals(5, rows);
        assertNull(chunk.get("error"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void answersFramingErrors() throws Exception {
        RpcClient client = RpcClient.paired(started());
        // Each case pairs a frame with its JSON-RPC 2.0 error code: parse error, invalid request
        // for a non-object, method not found, and invalid params for a positional array.
        String[][] cases = {
            {"not json", "-32700"},
            {"[1]", "-32600"},
            {"{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"nope\"}", "-32601"},
            {"{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"hello\",\"params\":[1]}", "-32602"},
        };
        for (String[] frame : cases) {
            client.send(frame[0]);
            Map<String, Object> error = (Map<String, Object>) client.reply().get("error");
            assertEquals(Long.valueOf(frame[1]), error.get("code"), frame[0]);
        }
        // A frame without an id is a notification and gets no reply, so the next reply read
        // belongs to id 9.
        client.send("{\"jsonrpc\":\"2.0\",\"method\":\"hello\"}");
        client.send("{\"jsonrpc\":\"2.0\",\"id\":9,\"method\":\"hello\"}");
        assertEquals(9L, client.reply().get("id"));

        // A binary frame closes the socket with 1003, the WebSocket code for data an endpoint
        // cannot accept.
        client.send(ByteBuffer.wrap(new byte[] {1, 2}));
        assertEquals(1003, client.closed.get(RpcClient.WAIT_SECONDS, TimeUnit.SECONDS));
    }
}

/*
 * Checks without any socket the request parsers, the capability builder, the pairing gate, the
 * pairing code and the value encoder. The two helpers assert that a call throws BridgeException
 * and return its kind or its message, so each check shows how a bad input is refused.
 */
package org.dizitart.dbinspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The rules that the bridge's jobs rest on. */
class BridgeRulesTest {

    private static BridgeErrorKind refusal(Executable call) {
        return assertThrows(BridgeException.class, call).kind();
    }

    private static String message(Executable call) {
        return assertThrows(BridgeException.class, call).getMessage();
    }

    @Test
    void pageRequestClampsThePageSizeAndRefusesBadNumbers() {
        // A page size of 500 is clamped to 200, and the offset is the page times the clamped size:
        // 2 × 200 = 400.
        PageRequest clamped = PageRequest.fromParams(Map.of("store", "users", "pageSize", 500L, "page", 2L));
        assertEquals(200, clamped.pageSize());
        assertTrue(clamped.pageSizeClamped());
        assertEquals(400, clamped.offset());
        // The default page size is not flagged as clamped.
        assertFalse(PageRequest.fromParams(Map.of("store", "users")).pageSizeClamped());
        // A zero page size and a fractional page are refused, not rounded.
        assertEquals(BridgeErrorKind.BAD_REQUEST, refusal(() -> PageRequest.fromParams(Map.of("store", "s", "pageSize", 0L))));
        assertEquals(BridgeErrorKind.BAD_REQUEST, refusal(() -> PageRequest.fromParams(Map.of("store", "s", "page", 1.5))));
        // store is checked before pageSize, so a request missing the store and holding a bad size
        // reports the store.
        assertEquals("store is required", message(() -> PageRequest.fromParams(Map.of("pageSize", 0L))));
    }

    @Test
    void blobRequestClampsTheLengthAndNeedsColumnAndRowId() {
        BlobRequest request =
                BlobRequest.fromParams(Map.of("store", "files", "column", "data", "rowId", 6L, "length", 5_000_000L));
        assertEquals(BlobRequest.MAX_CHUNK_BYTES, request.length());
        assertTrue(request.lengthClamped());
        // A missing column is named in the message, and a missing rowId is refused as badRequest
        // too.
        assertEquals("column is required", message(() -> BlobRequest.fromParams(Map.of("store", "files", "rowId", 6L))));
        assertEquals(BridgeErrorKind.BAD_REQUEST,
                refusal(() -> BlobRequest.fromParams(Map.of("store", "files", "column", "data"))));
    }

    @Test
    void writeRequestChecksEditThenRowIdThenValues() {
        AdapterCapabilities readOnly = AdapterCapabilities.builder(AdapterCapabilities.QueryConsole.KEY).build();
        AdapterCapabilities edit = AdapterCapabilities.builder(AdapterCapabilities.QueryConsole.KEY).edit(true).build();
        // Edit permission is checked first, so an empty request to a read-only adapter is
        // forbidden, not malformed.
        assertEquals(BridgeErrorKind.FORBIDDEN,
                refusal(() -> WriteRequest.fromParams(Map.of(), readOnly, WriteRequest.Op.DELETE)));
        Map<String, Object> values = Map.of("name", "Ada");
        // An update without a rowId is refused.
        assertEquals(BridgeErrorKind.BAD_REQUEST, refusal(() -> WriteRequest.fromParams(
                Map.of("store", "users", "values", values), edit, WriteRequest.Op.UPDATE)));
        // An insert must not carry a rowId.
        assertEquals("insertRow does not take a rowId", message(() -> WriteRequest.fromParams(
                Map.of("store", "users", "rowId", 1L, "values", values), edit, WriteRequest.Op.INSERT)));
        // Lists and other nested values are refused.
        assertEquals("a value must be a string, number, boolean or null", message(() -> WriteRequest.fromParams(
                Map.of("store", "users", "values", Map.of("tags", List.of("a"))), edit, WriteRequest.Op.INSERT)));
        // A delete keeps its rowId, here a string, but drops the values it was given.
        assertTrue(WriteRequest.fromParams(Map.of("store", "users", "rowId", "1", "values", values), edit,
                WriteRequest.Op.DELETE).values().isEmpty());
    }

    @Test
    void capabilitiesRefuseTransactionsWithoutEditAndSendOnlyWhatApplies() {
        // Transactions without edit are a configuration error, thrown at build time as
        // IllegalArgumentException rather than BridgeException.
        assertThrows(IllegalArgumentException.class,
                () -> AdapterCapabilities.builder(AdapterCapabilities.QueryConsole.SQL).transactions(true).build());
        Map<String, Object> json = AdapterCapabilities.builder(AdapterCapabilities.QueryConsole.SQL)
                .watch(false, AdapterCapabilities.WatchScope.ENGINE)
                .filterOps(List.of("eq"))
                .build()
                .toJson();
        // With watch off, no watchScope is sent, and the SQL console gets no filterOps even when
        // they are set.
        assertFalse(json.containsKey("watchScope"));
        assertFalse(json.containsKey("filterOps"));
    }

    @Test
    void pairingGateBacksOffThenCloses() {
        // The wait doubles from one second: 1 failure gives 1 s and 6 give 2^5 = 32 s. 7 would
        // give 64 s but is capped at 60, as is Integer.MAX_VALUE, without overflow.
        assertEquals(Duration.ZERO, PairingGate.backoffFor(0));
        assertEquals(Duration.ofSeconds(1), PairingGate.backoffFor(1));
        assertEquals(Duration.ofSeconds(32), PairingGate.backoffFor(6));
        assertEquals(Duration.ofSeconds(60), PairingGate.backoffFor(7));
        assertEquals(Duration.ofSeconds(60), PairingGate.backoffFor(Integer.MAX_VALUE));

        List<Duration> slept = new ArrayList<>();
        // The sleeper is the list's add, so the test records each wait instead of sleeping.
        PairingGate gate = new PairingGate(new PairingCode("K7QM2XR9"), 2, slept::add);
        assertEquals(PairingResult.REJECTED, gate.attempt("WRONG111"));
        // With a budget of two, the second failure closes the gate, and afterwards even the right
        // code gets CLOSED. The slept list shows that no wait was taken for that last attempt.
        assertEquals(PairingResult.CLOSED, gate.attempt("WRONG222"));
        assertEquals(PairingResult.CLOSED, gate.attempt("K7QM2XR9"));
        assertEquals(List.of(Duration.ZERO, Duration.ofSeconds(1)), slept);
    }

    @Test
    void pairingCodeFoldsLookAlikes() {
        PairingCode code = new PairingCode("10AB");
        // i and l fold to 1, o folds to 0, and case is ignored, so ioab and LOAB both match 10AB.
        // The length and every other character must still agree.
        assertTrue(code.matches("ioab"));
        assertTrue(code.matches("LOAB"));
        assertFalse(code.matches("10A"));
        assertFalse(code.matches("10AC"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void valuesInlineBlobsUpToALimitAndWriteDatesInUtc() {
        // A blob of exactly MAX_INLINE_BLOB_BYTES is sent whole. One byte more is cut to the
        // limit, while len still reports the full length.
        Map<String, Object> whole = (Map<String, Object>) Values.encode(new byte[Values.MAX_INLINE_BLOB_BYTES]);
        assertEquals(false, whole.get("truncated"));
        Map<String, Object> cut = (Map<String, Object>) Values.encode(new byte[Values.MAX_INLINE_BLOB_BYTES + 1]);
        assertEquals(true, cut.get("truncated"));
        assertEquals(Values.MAX_INLINE_BLOB_BYTES + 1, cut.get("len"));
        assertEquals(Values.MAX_INLINE_BLOB_BYTES, Base64.getDecoder().decode((String) cut.get("__blob")).length);
        // 1000 ms after the epoch is written as ISO-8601 UTC, for java.util.Date and java.sql.Date
        // alike.
        assertEquals("1970-01-01T00:00:01Z", Values.encode(new Date(1000)));
        assertEquals("1970-01-01T00:00:01Z", Values.encode(new java.sql.Date(1000)));
    }
}

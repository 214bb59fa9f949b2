package org.dizitart.dbinspect;

import java.util.Map;

/**
 * A snapshot read, decoded and validated from request params.
 */
public final class SnapshotRequest {

    /** Rows per chunk. */
    public static final int CHUNK_ROWS = 200;

    private final String store;

    private SnapshotRequest(String store) {
        this.store = store;
    }

    /** Decodes the arguments.
     *
     * @param params       the request arguments
     * @param capabilities the adapter's declared capabilities; snapshot must be present
     * @throws BridgeException {@code forbidden} when the adapter does not enable snapshot */
    public static SnapshotRequest fromParams(Map<String, Object> params, AdapterCapabilities capabilities) {
        // The capability is checked before any params, so a disabled adapter answers forbidden
        // even to an incomplete request.
        if (!capabilities.snapshot()) {
            throw new BridgeException(BridgeErrorKind.FORBIDDEN, "snapshot is not enabled on this adapter");
        }
        return new SnapshotRequest(BridgeMethods.storeOf(params));
    }

    /** @return the store to snapshot */
    public String store() {
        return store;
    }
}

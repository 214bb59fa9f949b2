package org.dizitart.dbinspect;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client's view of the bridge: the pairing gate in front of the method map, on a frame-in,
 * frame-out basis. It takes text and returns text, independent of the transport.
 *
 * <p>Before pairing, only {@code pair} is honored and everything else refuses with the same
 * authentication failure whatever the method name, so the refusal does not reveal the method set.
 */
public final class BridgeSession {

    private static final Logger log = LoggerFactory.getLogger("dbinspect");

    private final PairingGate gate;
    private final Map<String, BridgeMethods.MethodHandler> methods;
    private final Duration deadline;
    private final ExecutorService worker;

    /**
     * handle runs on pool threads, and successive frames of one socket may land on different
     * threads.
     */
    private volatile boolean paired;

    /** Per-connection state lives in the {@link BridgeConnection} behind {@code methods}. */
    public BridgeSession(
            PairingGate gate,
            Map<String, BridgeMethods.MethodHandler> methods,
            Duration deadline,
            ExecutorService worker) {
        this.gate = gate;
        this.methods = methods;
        this.deadline = deadline;
        this.worker = worker;
    }

    /** Whether this session has paired. */
    public boolean isPaired() {
        return paired;
    }

    /** Reads one frame and returns the response frame, or {@code null} when the frame is dropped. */
    public String handle(String frame) {
        Rpc.DecodeResult decoded = Rpc.decodeFrame(frame);
        if (decoded.isDropped()) {
            return null;
        }
        Rpc.Request request = decoded.request();
        // Before pairing, malformed frames and unknown methods get the same auth failure as known
        // ones.
        if (!paired) {
            if (request != null && "pair".equals(request.method())) {
                return pair(request);
            }
            return Rpc.encodeError(decoded.id(), BridgeException.authFailure());
        }
        // Once paired, a frame that decoded to no request is answered with the decoder's own error
        // code.
        if (request == null) {
            int code = decoded.error();
            return Rpc.encodeError(
                    decoded.id(), new BridgeException(BridgeErrorKind.BAD_REQUEST, Rpc.messageFor(code)), code);
        }
        if ("pair".equals(request.method())) {
            return Rpc.encodeError(request.id(), new BridgeException(BridgeErrorKind.BAD_REQUEST, "already paired"));
        }
        /* Once paired, an unknown method is answered with -32601 (method not found). */
        BridgeMethods.MethodHandler handler = methods.get(request.method());
        if (handler == null) {
            return Rpc.encodeError(
                    request.id(),
                    new BridgeException(BridgeErrorKind.BAD_REQUEST, Rpc.messageFor(Rpc.METHOD_NOT_FOUND)),
                    Rpc.METHOD_NOT_FOUND);
        }
        return dispatch(request, handler);
    }

    /**
     * Runs the handler on the worker and stops waiting for it after the deadline. An abandoned
     * call is not cancelled, so its work may still be running.
     */
    private String dispatch(Rpc.Request request, BridgeMethods.MethodHandler handler) {
        // The handler runs on a second worker thread while this one blocks, so each request holds
        // two pool threads.
        Future<Object> answer = worker.submit(() -> handler.invoke(request.params(), request.id()));
        try {
            return Rpc.encodeResult(request.id(), answer.get(deadline.toMillis(), TimeUnit.MILLISECONDS));
        } catch (TimeoutException expired) {
            log.warn(
                    "{} exceeded the {}s deadline; the work may still be running",
                    request.method(),
                    deadline.getSeconds());
            return Rpc.encodeError(
                    request.id(),
                    new BridgeException(
                            BridgeErrorKind.ADAPTER, "the store did not answer within " + deadline.getSeconds() + "s"));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return Rpc.encodeError(
                    request.id(), new BridgeException(BridgeErrorKind.INTERNAL, "internal error"));
        } catch (ExecutionException wrapped) {
            Throwable cause = wrapped.getCause();
            // BridgeExceptions reach the client as thrown. Anything else is logged here and sent
            // only as "internal error".
            if (cause instanceof BridgeException) {
                return Rpc.encodeError(request.id(), (BridgeException) cause);
            }
            log.error("{} failed", request.method(), cause);
            return Rpc.encodeError(
                    request.id(), new BridgeException(BridgeErrorKind.INTERNAL, "internal error"));
        }
    }

    private String pair(Rpc.Request request) {
        Object code = request.params().get("code");
        // A missing or non-string code is refused without calling attempt, so it does not count
        // toward the failure limit.
        if (!(code instanceof String)) {
            return Rpc.encodeError(request.id(), BridgeException.authFailure());
        }
        switch (gate.attempt((String) code)) {
            case PAIRED:
                paired = true;
                log.info("client paired");
                return Rpc.encodeResult(request.id(), Collections.singletonMap("paired", Boolean.TRUE));
            case REJECTED:
                log.warn(
                        "pairing rejected: {} of {} attempts used",
                        gate.failureCount(),
                        gate.maxFailures());
                return Rpc.encodeError(request.id(), BridgeException.authFailure());
            // Covers the gate's closed state. It answers with the same auth failure so the client
            // cannot tell it from a wrong code.
            default:
                log.warn("pairing is closed until this application restarts");
                return Rpc.encodeError(request.id(), BridgeException.authFailure());
        }
    }
}

package org.dizitart.dbinspect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running bridge: one listening socket, one pairing code, many independent connections.
 * Each connection has its own {@link BridgeSession}; all of them share one {@link PairingGate}
 * and one worker pool.
 *
 * <p>A loopback bind address is served in cleartext; any other address is served over TLS with
 * a self-signed certificate.
 */
public final class BridgeServer {

    private static final Logger log = LoggerFactory.getLogger("dbinspect");

    /** Hard cap on a single WebSocket frame: 8 MiB. */
    public static final int MAX_FRAME_BYTES = 8 * 1024 * 1024;

    private final BridgeMethods methods;
    private final InetAddress address;
    private final PairingCode pairingCode;
    private final PairingGate gate;
    private final Duration requestDeadline;
    private final SelfSignedCertificate certificate;
    /** Daemon thread pool that runs request handling and store work off the socket threads. */
    private final ExecutorService worker;

    private final WebSocketServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicReference<Exception> startFailure = new AtomicReference<>();
    private volatile boolean running;

    /** Per-socket state, attached to each WebSocket. */
    private static final class Attachment {
        final BridgeSession session;
        final BridgeConnection connection;
        /** Serializes one client's requests without holding up the events on other sockets. */
        CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);

        Attachment(BridgeSession session, BridgeConnection connection) {
            this.session = session;
            this.connection = connection;
        }
    }

    BridgeServer(Builder builder) {
        this.methods = builder.methods;
        try {
            // getByName may resolve a host name. Failure surfaces at build time, before anything
            // is bound.
            this.address = InetAddress.getByName(builder.bindAddress);
        } catch (UnknownHostException unknown) {
            throw new IllegalArgumentException("not a bind address: " + builder.bindAddress);
        }
        this.pairingCode = builder.pairingCode != null ? builder.pairingCode : PairingCode.generate();
        this.gate = new PairingGate(
                pairingCode,
                builder.maxPairingFailures,
                builder.pairingDelay != null ? builder.pairingDelay : duration -> Thread.sleep(duration.toMillis()));
        this.requestDeadline = builder.requestDeadline;
        // A cached pool grows with demand. Daemon threads do not keep the JVM alive after the
        // application exits.
        this.worker = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "dbinspect-bridge");
            thread.setDaemon(true);
            return thread;
        });
        /*
         * Loopback is served in cleartext; any other bind address gets TLS with a self-signed
         * certificate for that address.
         */
        this.certificate = address.isLoopbackAddress()
                ? null
                : SelfSignedCertificate.generate(Collections.singletonList(address.getHostAddress()));
        /*
         * Bound the frame size in the transport itself, so an oversized frame is refused there
         * and never reaches the session.
         */
        List<Draft> drafts = Collections.singletonList(
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("")), MAX_FRAME_BYTES));
        this.server = new Transport(new InetSocketAddress(address, builder.port), drafts);
        // Lets a restarted bridge rebind a port still held in TIME_WAIT.
        this.server.setReuseAddr(true);
        if (certificate != null) {
            this.server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(certificate.sslContext()));
        }
    }

    /** Starts configuring a server for the given methods. */
    public static Builder builder(BridgeMethods methods) {
        return new Builder(methods);
    }

    /** The bind address. */
    public InetAddress address() {
        return address;
    }

    /** The port the server listens on. */
    public int port() {
        // With port 0 this reports 0 until the listener has bound, then the ephemeral port.
        return server.getPort();
    }

    /** The code every client must present, fixed for this server. */
    public PairingCode pairingCode() {
        return pairingCode;
    }

    /** Whether the bridge is listening. */
    public boolean isRunning() {
        return running;
    }

    /** The startup banner: the pairing code, and the certificate fingerprint when TLS is on. */
    public String banner() {
        StringBuilder banner = new StringBuilder();
        banner.append('\n')
                .append("  ╔══════════════════════════════════════════════╗\n")
                .append("  ║  dbinspect — pairing code                    ║\n")
                .append("  ║                                              ║\n")
                .append("  ║      ")
                .append(pad(pairingCode.value()))
                .append("║\n")
                .append("  ╚══════════════════════════════════════════════╝");
        if (certificate != null) {
            banner.append("\n  TLS certificate SHA-256: ").append(certificate.fingerprint());
        }
        return banner.toString();
    }

    private static String pad(String value) {
        StringBuilder padded = new StringBuilder(value);
        // Pads to 40 so the six leading spaces plus the code fill the 46-wide box interior. A
        // longer value is not cut and pushes the right border out.
        while (padded.length() < 40) {
            padded.append(' ');
        }
        return padded.toString();
    }

    /** Binds and begins accepting connections; blocks until the port is bound or binding fails. */
    public void start() throws IOException {
        if (running) {
            return;
        }
        server.start();
        try {
            // The latch is released either by onStart on success or by onError with a null socket
            // on bind failure.
            if (!started.await(30, TimeUnit.SECONDS)) {
                throw new IOException("the bridge did not bind within 30s");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while binding the bridge", interrupted);
        }
        // The latch opened, but onError recorded a bind failure, so running stays false.
        Exception failure = startFailure.get();
        if (failure != null) {
            throw new IOException("could not bind the bridge", failure);
        }
        running = true;
        // The banner holds the pairing code, so anyone reading INFO logs can pair.
        log.info(banner());
        if (!address.isLoopbackAddress()) {
            log.warn(
                    "The database bridge is listening on {}:{} — every host that can reach this "
                            + "address can attempt to pair with your application and read its "
                            + "databases. Prefer `adb forward` or an SSH tunnel to a loopback bridge.",
                    address.getHostAddress(),
                    port());
        }
    }

    /** Stops the listener and the worker pool. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            // Waits up to 1000 ms for close handshakes before dropping sockets.
            server.stop(1000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // shutdownNow interrupts workers, including handlers still running past their deadline.
        worker.shutdownNow();
    }

    private final class Transport extends WebSocketServer {

        Transport(InetSocketAddress address, List<Draft> drafts) {
            super(address, drafts);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            /* Pushed events go out only while the socket is open; onClose/onError close the connection. */
            BridgeConnection connection = methods.connect(event -> {
                // Events pushed after the socket closed are dropped rather than sent.
                if (socket.isOpen()) {
                    socket.send(Rpc.encode(event));
                }
            });
            socket.setAttachment(new Attachment(
                    new BridgeSession(gate, connection.map(), requestDeadline, worker),
                    connection));
        }

        @Override
        public void onMessage(WebSocket socket, String frame) {
            Attachment attachment = socket.getAttachment();
            // A frame arriving before onOpen attached state is ignored.
            if (attachment == null) {
                return;
            }
            /* One socket's requests run in order, one after another. */
            attachment.tail = attachment.tail.thenRunAsync(
                    () -> {
                        String response = attachment.session.handle(frame);
                        // A null response means the frame was dropped. The socket may also have
                        // closed while the request ran.
                        if (response != null && socket.isOpen()) {
                            socket.send(response);
                        }
                    },
                    worker);
        }

        @Override
        public void onMessage(WebSocket socket, ByteBuffer frame) {
            // 1003 is the WebSocket close code for unsupported data.
            socket.close(1003, "text frames only");
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            Attachment attachment = socket.getAttachment();
            if (attachment != null) {
                attachment.connection.close();
            }
        }

        @Override
        public void onError(WebSocket socket, Exception failure) {
            // A null socket means a listener-level error such as a failed bind. The first failure
            // is kept, and start() is released so it can report it.
            if (socket == null) {
                startFailure.compareAndSet(null, failure);
                started.countDown();
                log.warn("bridge listener error", failure);
                return;
            }
            log.debug("connection error", failure);
            Attachment attachment = socket.getAttachment();
            if (attachment != null) {
                attachment.connection.close();
            }
        }
    }

    /** Configures a {@link BridgeServer}. */
    public static final class Builder {
        private final BridgeMethods methods;
        /**
         * The loopback default means the server runs in cleartext with no certificate.
         */
        private String bindAddress = "127.0.0.1";
        private int port;
        private PairingCode pairingCode;
        private int maxPairingFailures = PairingGate.DEFAULT_MAX_FAILURES;
        private PairingGate.Delay pairingDelay;
        private Duration requestDeadline = Duration.ofSeconds(5);

        Builder(BridgeMethods methods) {
            this.methods = methods;
        }

        /** The address to bind; defaults to loopback. A literal address or host name. */
        public Builder bindAddress(String bindAddress) {
            this.bindAddress = bindAddress;
            return this;
        }

        /** The port to bind; 0 binds an ephemeral port. Defaults to ephemeral. */
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /** Uses a fixed pairing code instead of a generated one. */
        public Builder pairingCode(PairingCode pairingCode) {
            this.pairingCode = pairingCode;
            return this;
        }

        /** Rejected guesses tolerated before pairing closes; defaults to 10. */
        public Builder maxPairingFailures(int maxPairingFailures) {
            this.maxPairingFailures = maxPairingFailures;
            return this;
        }

        /** Overrides the pairing gate's delay; defaults to sleeping the calling thread. */
        public Builder pairingDelay(PairingGate.Delay pairingDelay) {
            this.pairingDelay = pairingDelay;
            return this;
        }

        /** How long a store may take to answer before the client sees an error; defaults to 5s. */
        public Builder requestDeadline(Duration requestDeadline) {
            this.requestDeadline = requestDeadline;
            return this;
        }

        /** Builds the server; nothing is bound until {@link #start()}. */
        public BridgeServer build() {
            return new BridgeServer(this);
        }
    }
}

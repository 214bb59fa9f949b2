/*
 * Runs the bridge on its own for manual use, prints the address it listens on, then blocks the
 * main thread forever. A shutdown hook stops the server when the process ends.
 */
package org.dizitart.dbinspect;

import java.util.List;

/**
 * Starts the bridge the way an application does, over the in-memory adapter, and keeps it running
 * until the process is stopped. Arguments: [bind address] [port], defaulting to 127.0.0.1 and 8737.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        String bindAddress = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8737;
        BridgeServer server = DbInspect.start(
                DbInspect.options("dbinspect example", List.of(new MemoryAdapter("memory")))
                        .bindAddress(bindAddress)
                        .port(port));
        // start returns null when the bridge is not enabled, and then nothing is listening.
        if (server == null) {
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        // A loopback address is served as plain ws, any other address as wss.
        String scheme = server.address().isLoopbackAddress() ? "ws" : "wss";
        System.out.println("listening on " + scheme + "://" + server.address().getHostAddress() + ":" + server.port());
        Thread.currentThread().join();
    }
}

package org.dizitart.dbinspect;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry points for starting the bridge. There is no instance and no state.
 *
 * <p>The startup log carries the pairing code and, for a non-loopback bind address, the exposure
 * warning.
 */
public final class DbInspect {

    private static final Logger log = LoggerFactory.getLogger("dbinspect");

    /**
     * The system property that turns the bridge on for a plain JVM. On Android the bridge is
     * enabled without it.
     */
    public static final String ENABLE_PROPERTY = "dbinspect.bridge.enabled";

    private DbInspect() {}

    /** Whether the bridge may start: always on Android, otherwise when {@link #ENABLE_PROPERTY} is true. */
    public static boolean bridgeEnabled() {
        // parseBoolean is true only for "true" in any case. Unset or any other value leaves the
        // bridge off.
        return isAndroid() || Boolean.parseBoolean(System.getProperty(ENABLE_PROPERTY));
    }

    /** Detects Android by its Dalvik/ART virtual machine name. */
    static boolean isAndroid() {
        String vm = System.getProperty("java.vm.name");
        // The match ignores case, so "Dalvik" in any capitalisation counts as Android.
        return vm != null && vm.toLowerCase(Locale.ROOT).contains("dalvik");
    }

    /**
     * Starts the bridge.
     *
     * @return the started server, or {@code null} when the bridge is not enabled, so the call site
     *     can carry on.
     */
    public static BridgeServer start(BridgeServer.Builder options) throws IOException {
        if (!bridgeEnabled()) {
            log.info("dbinspect is not enabled in this build; start it with -D{}=true", ENABLE_PROPERTY);
            return null;
        }
        // When disabled, build is never called, so no socket, certificate or worker pool is
        // created.
        BridgeServer server = options.build();
        server.start();
        return server;
    }

    /** Options for serving {@code adapters}, ready to configure or hand to {@link #start}. */
    public static BridgeServer.Builder options(String appName, List<BridgeAdapter> adapters) {
        return options(appName, adapters, null);
    }

    /**
     * Options with the device model reported in {@code hello}; a {@code null} device model is left
     * out of {@code hello}.
     */
    public static BridgeServer.Builder options(String appName, List<BridgeAdapter> adapters, String deviceModel) {
        return BridgeServer.builder(new BridgeMethods(appName, adapters, deviceModel));
    }
}

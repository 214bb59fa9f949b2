package org.dizitart.dbinspect;

import java.time.Duration;

/**
 * The failure budget in front of pairing.
 *
 * <p>Each wrong code after the first sleeps before it is answered, doubling per failure and capped
 * at {@link #MAX_BACKOFF}: guessing becomes slow, not impossible. After
 * {@value #DEFAULT_MAX_FAILURES} failures (by default) the gate closes and stays closed for the
 * lifetime of this instance.
 */
public final class PairingGate {

    /** The largest pause between two failures, however many have already happened. */
    private static final Duration MAX_BACKOFF = Duration.ofSeconds(60);

    /** The default number of failures before the gate closes. */
    static final int DEFAULT_MAX_FAILURES = 10;

    /**
     * Every backoff is whole seconds, so sleeping in milliseconds loses nothing.
     */
    private static final Delay REAL_DELAY = duration -> Thread.sleep(duration.toMillis());

    private final PairingCode code;
    private final int maxFailures;
    private final Delay delay;
    /**
     * Read and written only inside synchronized methods.
     */
    private int failures;

    /**
     * Guards one correct code.
     */
    public PairingGate(PairingCode code) {
        this(code, DEFAULT_MAX_FAILURES, REAL_DELAY);
    }

    /**
     * A budget of its own size and a delay of the caller's choosing, e.g. one that does not
     * actually sleep.
     */
    public PairingGate(PairingCode code, int maxFailures, Delay delay) {
        // A maxFailures of zero or less leaves the gate closed before any attempt.
        this.code = code;
        this.maxFailures = maxFailures;
        this.delay = delay;
    }

    /** @return how many failures close the gate */
    public int maxFailures() {
        return maxFailures;
    }

    /** @return the failures counted so far */
    public synchronized int failureCount() {
        return failures;
    }

    /** @return {@code true} once the budget is spent */
    public synchronized boolean isClosed() {
        return failures >= maxFailures;
    }

    /**
     * Checks one guess; a wrong guess is answered only after the pause the earlier failures earned.
     */
    public synchronized PairingResult attempt(String guess) {
        // Closure is checked before matching, so even the right code is refused once the budget is
        // spent.
        if (isClosed()) {
            return PairingResult.CLOSED;
        }
        if (code.matches(guess)) {
            return PairingResult.PAIRED;
        }
        try {
            // The pause is taken while holding the monitor, so concurrent attempts wait behind it.
            // The first wrong guess passes 0 and is answered at once.
            delay.sleep(backoffFor(failures));
        } catch (InterruptedException interrupted) {
            // The pause was earned, but an interrupted pause is not a reason to skip counting the failure.
            Thread.currentThread().interrupt();
        }
        // The failure is counted after the pause, so the next wrong guess waits longer.
        failures++;
        return isClosed() ? PairingResult.CLOSED : PairingResult.REJECTED;
    }

    /**
     * The pause before the next check: one second after the first failure, doubling to {@link #MAX_BACKOFF}.
     */
    static Duration backoffFor(int priorFailures) {
        if (priorFailures <= 0) {
            return Duration.ZERO;
        }
        // Prior failures 1 to 6 give 1, 2, 4, 8, 16 and 32 seconds. From 7 on the cap of 60
        // applies directly, which also keeps the shift far from the 64-bit limit.
        long seconds = priorFailures >= 7 ? MAX_BACKOFF.getSeconds() : 1L << (priorFailures - 1);
        return Duration.ofSeconds(Math.min(seconds, MAX_BACKOFF.getSeconds()));
    }

    /** How the gate spends a pause, replaceable so tests never sleep. */
    @FunctionalInterface
    public interface Delay {
        /**
         * Waits for the given length, however that is done in the running context.
         */
        void sleep(Duration duration) throws InterruptedException;
    }
}

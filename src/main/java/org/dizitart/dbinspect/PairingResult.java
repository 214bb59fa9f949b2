package org.dizitart.dbinspect;

/**
 * What a checked code did to the gate.
 */
public enum PairingResult {
    /**
     * The code was right.
     */
    PAIRED,
    /**
     * The code was wrong but the budget still holds.
     */
    REJECTED,
    /**
     * The budget is spent; the gate accepts no further code.
     */
    CLOSED
}

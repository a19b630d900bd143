package com.blockchain.model;

/**
 * A reference to one output of a particular earlier transaction - what an
 * input spends.
 *
 * <p>The coinbase placeholder ({@code NULL_TX_ID:-1}) names no previous
 * output because there is none; it marks a coinbase input.
 */
public record OutPoint(String txId, int index) {

    /** The transaction id a coinbase input references: nothing exists to spend. */
    public static final String NULL_TX_ID = "0".repeat(64);

    /** The output index a coinbase input carries - no previous output. */
    public static final int COINBASE_INDEX = -1;

    public OutPoint {
        if (txId == null || txId.length() != 64) {
            throw new IllegalArgumentException("txId must be 64 hex characters");
        }
        // The only negative index accepted is COINBASE_INDEX paired with NULL_TX_ID. NULL_TX_ID
        // with a non-negative index passes as an ordinary out point.
        boolean coinbaseMarker = NULL_TX_ID.equals(txId) && index == COINBASE_INDEX;
        if (index < 0 && !coinbaseMarker) {
            throw new IllegalArgumentException("output index must not be negative");
        }
    }

    /** The single out point a coinbase transaction's lone input carries. */
    public static OutPoint coinbase() {
        return new OutPoint(NULL_TX_ID, COINBASE_INDEX);
    }

    /**
     * Whether this out point is the coinbase placeholder - and hence
     * belongs to a transaction that mints rather than spends.
     */
    public boolean isCoinbase() {
        // This is the same test the constructor uses to admit a negative index, so the two must
        // change together.
        return NULL_TX_ID.equals(txId) && index == COINBASE_INDEX;
    }

    @Override
    public String toString() {
        return txId + ":" + index;
    }
}

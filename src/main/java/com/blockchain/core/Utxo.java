package com.blockchain.core;

import com.blockchain.model.OutPoint;
import com.blockchain.model.TxOutput;

/**
 * An unspent transaction output and the metadata needed to spend it safely.
 *
 * @param outPoint  where the output lives
 * @param output    the value and owner address
 * @param height    height of the block that created it
 * @param coinbase  whether it came from a (maturity-locked) coinbase transaction
 */
public record Utxo(OutPoint outPoint, TxOutput output, int height, boolean coinbase) {

    public Utxo {
        // Heights start at 0 for the genesis block; negative values are rejected.
        if (height < 0) {
            throw new IllegalArgumentException("height must not be negative");
        }
    }

    /**
     * @return the coin value carried by the output
     */
    public long value() {
        return output.value();
    }

    /**
     * @return the address the output pays
     */
    public String address() {
        return output.address();
    }

    /**
     * Number of confirmations relative to the current tip height.
     *
     * @param tipHeight height of the current best block
     * @return {@code 0} in the creating block, 1 in the next, and so on
     */
    public int confirmations(int tipHeight) {
        // An output created at 10 with tip 12 gives 2. A tip below the creating height gives a
        // negative count.
        return tipHeight - height;
    }

    /**
     * Whether this output is spendable at the given tip height: non-coinbase
     * outputs are immediately spendable, coinbase outputs only after
     * {@code maturity} confirmations.
     *
     * @param tipHeight height of the current best block
     * @param maturity  required confirmation count for coinbase outputs
     * @return {@code true} if a spend referencing this output may enter a block
     */
    public boolean isMature(int tipHeight, int maturity) {
        // With maturity 100, a coinbase output created at 10 becomes spendable from tip 110.
        // Non-coinbase outputs pass at any height.
        return !coinbase || confirmations(tipHeight) >= maturity;
    }
}

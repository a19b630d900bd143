package com.blockchain.core;

import com.blockchain.model.OutPoint;

import java.util.List;

/**
 * Read access to a set of unspent transaction outputs.
 */
public interface UtxoView {

    /** @return the unspent output at {@code outPoint}, or {@code null} if there is none */
    Utxo get(OutPoint outPoint);

    /** @return the unspent outputs paying {@code address} */
    List<Utxo> forAddress(String address);

    /** @return the total value of the unspent outputs paying {@code address} */
    long balanceOf(String address);

    /** @return the number of unspent outputs */
    int size();
}

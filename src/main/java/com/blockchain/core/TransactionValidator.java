/*
 * Checks a transfer transaction one input at a time against a UTXO view at a given height, and
 * returns its fee. Each input must name a known unspent output and be signed by a key whose
 * address owns that output. The signature must verify over that input's signing hash, and the
 * input must not spend an immature coinbase. The first failure throws ValidationException. The
 * only state is the chain parameters, read for coinbase maturity.
 */
package com.blockchain.core;

import com.blockchain.crypto.Address;
import com.blockchain.crypto.Keys;
import com.blockchain.model.ChainParams;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxInput;
import com.blockchain.model.TxType;

import java.util.List;

/**
 * Validates transfer transactions: signatures, ownership, maturity, and conservation of value.
 */
public final class TransactionValidator {

    private final ChainParams params;

    public TransactionValidator(ChainParams params) {
        this.params = params;
    }

    /**
     * Fully validates a (non-coinbase) transaction against the UTXO set at a given block height.
     *
     * @return the fee paid (sum inputs &minus; sum outputs)
     */
    public long validateTransfer(Transaction tx, UtxoView utxos, int atHeight) {
        if (tx.type() != TxType.TRANSFER) {
            throw new ValidationException("expected a transfer transaction");
        }
        if (tx.version() != Transaction.CURRENT_VERSION) {
            throw new ValidationException("unsupported transaction version " + tx.version());
        }
        long inputSum = 0;
        List<TxInput> inputs = tx.inputs();
        for (int i = 0; i < inputs.size(); i++) {
            TxInput input = inputs.get(i);
            // The placeholder outpoint is rejected before the lookup, whatever the view might hold
            // for it.
            if (input.prevOut().isCoinbase()) {
                throw new ValidationException("input " + i + " references the coinbase placeholder");
            }
            Utxo spent = utxos.get(input.prevOut());
            if (spent == null) {
                throw new ValidationException(
                        "input " + i + " references unknown or already spent output " + input.prevOut());
            }
            if (!input.isSigned()) {
                throw new ValidationException("input " + i + " is not signed");
            }
            byte[] publicKey = input.publicKey();
            if (!Keys.isValidPublicKey(publicKey)) {
                throw new ValidationException("input " + i + " has an invalid public key");
            }
            // The address is derived from the supplied key, so a valid signature from any other
            // key still fails here.
            if (!Address.fromPublicKey(publicKey).equals(spent.address())) {
                throw new ValidationException("input " + i + " public key does not own " + input.prevOut());
            }
            // Each input is verified against the signing hash for its own index i.
            byte[] message = tx.signingHash(i);
            if (!Keys.verify(message, input.signature(), publicKey)) {
                throw new ValidationException("input " + i + " has an invalid signature");
            }
            // With maturity 100, a coinbase created at height 10 has 99 confirmations at atHeight
            // 109 and is refused; at 110 it has 100 and passes.
            if (!spent.isMature(atHeight, params.coinbaseMaturity())) {
                throw new ValidationException("input " + i + " spends an immature coinbase output ("
                        + spent.confirmations(atHeight) + " of " + params.coinbaseMaturity() + " confirmations)");
            }
            // addExact throws ArithmeticException on overflow instead of wrapping to a smaller
            // sum.
            inputSum = Math.addExact(inputSum, spent.value());
        }
        long outputSum = tx.totalOutputValue();
        if (outputSum > inputSum) {
            throw new ValidationException(
                    "transaction outputs (" + outputSum + ") exceed inputs (" + inputSum + ")");
        }
        // Equal sums give a fee of zero, which is accepted.
        return inputSum - outputSum; // fee
    }
}

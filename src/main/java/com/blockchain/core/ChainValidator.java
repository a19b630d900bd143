/*
 * Rebuilds a chain's derived state by replaying it from genesis. The genesis transactions seed a
 * fresh UTXO set and id set at height 0. Each later block is then checked by BlockValidator
 * against the growing prefix of earlier blocks, and the UTXO set it returns replaces the working
 * one. The summed work of every block, genesis included, is returned with the final UTXO set and
 * transaction ids.
 */
package com.blockchain.core;

import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.Transaction;

import java.math.BigInteger;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates an entire chain from genesis.
 */
public final class ChainValidator {
    private final ChainParams params;
    private final BlockValidator blockValidator;

    /** Fully derived state of a validated chain. */
    public record ChainState(UtxoSet utxos, Set<String> txIds, BigInteger work) {}

    public ChainValidator(ChainParams params, Clock clock) {
        this.params = params;
        this.blockValidator = new BlockValidator(params, clock);
    }

    /**
     * Validates {@code chain} from the genesis block to the tip.
     *
     * @throws ValidationException when any block or the genesis block is invalid
     */
    public ChainState validate(List<Block> chain) {
        if (chain.isEmpty()) {
            throw new ValidationException("chain is empty");
        }
        Block expectedGenesis = Genesis.block(params);
        // Only hashes are compared, so the first block is accepted exactly when its hash equals
        // the one built from params.
        if (!chain.get(0).hash().equals(expectedGenesis.hash())) {
            throw new ValidationException("chain does not start with the expected genesis block");
        }

        UtxoSet utxos = new UtxoSet();
        Set<String> txIds = new HashSet<>();
        for (Transaction tx : chain.get(0).transactions()) {
            addOutputs(utxos, tx, 0);
            txIds.add(tx.txId());
        }

        // When block i is validated, prefix holds blocks 0 to i-1, so BlockValidator treats block
        // i as being at height i. Block i is appended only after it passes.
        List<Block> prefix = new ArrayList<>(chain.size());
        prefix.add(chain.get(0));
        BigInteger work = Difficulty.work(chain.get(0).target());

        for (int i = 1; i < chain.size(); i++) {
            Block block = chain.get(i);
            BlockValidator.Result result = blockValidator.validate(block, prefix, utxos, txIds);
            utxos = result.utxos();
            for (Transaction tx : block.transactions()) {
                // BlockValidator checks only non-coinbase ids against txIds, so this loop is what
                // rejects a coinbase id that was already seen.
                if (!txIds.add(tx.txId())) {
                    throw new ValidationException("duplicate transaction " + tx.txId());
                }
            }
            work = work.add(Difficulty.work(block.target()));
            prefix.add(block);
        }
        return new ChainState(utxos, txIds, work);
    }

    private static void addOutputs(UtxoSet utxos, Transaction tx, int height) {
        utxos.addTransactionOutputs(tx, height);
    }
}

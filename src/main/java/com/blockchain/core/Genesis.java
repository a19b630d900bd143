package com.blockchain.core;

import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fixed first block every node must agree on.
 *
 * <p>Every node that builds the genesis block from the same {@link ChainParams} obtains the same
 * block. Its single coinbase pays the {@link ChainParams#genesisAddress()} the genesis subsidy,
 * creating the initial supply.
 */
public final class Genesis {
    /**
     * Entries are keyed by params equality.
     */
    private static final Map<ChainParams, Block> CACHE = new ConcurrentHashMap<>();

    private Genesis() {}

    /**
     * The genesis block for {@code params}, built (and proof-of-work checked) once and cached.
     *
     * @throws IllegalArgumentException when the parameters' genesis nonce does not satisfy their
     *     proof-of-work constraint
     */
    public static Block block(ChainParams params) {
        // If build throws, ConcurrentHashMap records no entry and the exception reaches the
        // caller, so the next call retries the build.
        return CACHE.computeIfAbsent(params, Genesis::build);
    }

    /** The address the genesis subsidy pays. */
    public static String address(ChainParams params) {
        return params.genesisAddress();
    }

    /**
     * Mines a nonce for the given parameters' genesis block, starting from nonce 0.
     */
    public static long mineNonce(ChainParams params) {
        // This always mines fresh from nonce 0 and bypasses the cache.
        return ProofOfWork.mine(assemble(params, 0)).block().header().nonce();
    }

    private static Block build(ChainParams params) {
        Block block = assemble(params, params.genesisNonce());
        if (!block.header().meetsTarget(params.genesisNonce())) {
            throw new IllegalArgumentException("genesis nonce " + params.genesisNonce()
                    + " does not satisfy the proof-of-work limit; run the genesis ceremony");
        }
        return block;
    }

    private static Block assemble(ChainParams params, long nonce) {
        // The coinbase commits to height 0 and pays subsidy(0). The block uses powLimit as its
        // target, so genesis work is work(powLimit).
        Transaction coinbase = Transaction.coinbase(0, params.subsidy(0), params.genesisAddress());
        return Block.create(
                        1,
                        OutPoint.NULL_TX_ID,
                        params.genesisTime(),
                        params.powLimit(),
                        List.of(coinbase))
                .withNonce(nonce);
    }
}

package com.blockchain.core;

import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxInput;

import java.math.BigInteger;
import java.time.Clock;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates a candidate block against the current chain tip and UTXO set.
 */
public final class BlockValidator {
    /** Maximum amount of time a block timestamp may be ahead of wall-clock time. */
    public static final Duration MAX_FUTURE_DRIFT = Duration.ofHours(2);

    private final ChainParams params;
    private final TransactionValidator transactionValidator;
    private final Clock clock;

    public BlockValidator(ChainParams params, Clock clock) {
        this.params = params;
        this.transactionValidator = new TransactionValidator(params);
        this.clock = clock;
    }

    /** Outcome of applying a block, used to advance the chain state. */
    public record Result(UtxoSet utxos, long totalFees, long coinbaseValue) {}

    /**
     * Validates {@code block} as the next block in {@code chain} (ordered oldest first, tip last).
     *
     * @param knownTxIds ids of every transaction already confirmed in {@code chain}, used to
     *                   reject duplicates
     * @return the resulting UTXO set (as a copy) and accounting figures
     * @throws ValidationException when any consensus rule is broken
     */
    public Result validate(
            Block block, List<Block> chain, UtxoSet utxos, Set<String> knownTxIds) {
        if (chain.isEmpty()) {
            throw new ValidationException("cannot validate a block against an empty chain");
        }
        // The new block's height equals the current chain length, since genesis sits at height 0.
        // For example, a chain holding only genesis validates the next block at height 1.
        int height = chain.size();

        List<Transaction> txs = block.transactions();
        if (txs.isEmpty()) {
            throw new ValidationException("block contains no transactions");
        }
        if (!block.hasWellFormedCoinbase()) {
            throw new ValidationException("block must start with exactly one coinbase transaction");
        }
        Transaction coinbase = txs.get(0);
        // A coinbase must not also pretend to spend a real output.
        if (coinbase.inputs().size() != 1 || !coinbase.inputs().get(0).prevOut().isCoinbase()) {
            throw new ValidationException("coinbase transaction must have a single placeholder input");
        }

        if (!block.hasValidMerkleRoot()) {
            throw new ValidationException("merkle root does not match block transactions");
        }

        Block tip = chain.get(height - 1);
        if (!block.prevHash().equals(tip.hash())) {
            throw new ValidationException("block does not extend the current tip");
        }

        // The time must be strictly greater than the median, so a time equal to the median is
        // rejected.
        long medianTimePast = Difficulty.medianTimePast(chain);
        if (block.time() <= medianTimePast) {
            throw new ValidationException("block time " + block.time()
                    + " must be greater than the median time past " + medianTimePast);
        }
        long now = clock.instant().getEpochSecond();
        if (block.time() > now + MAX_FUTURE_DRIFT.toSeconds()) {
            throw new ValidationException("block time is too far in the future");
        }

        BigInteger expectedTarget = Difficulty.expectedTarget(params, chain);
        if (!block.target().equals(expectedTarget)) {
            throw new ValidationException("block target " + block.target().toString(16)
                    + " does not match the expected target " + expectedTarget.toString(16));
        }
        if (block.target().compareTo(params.powLimit()) > 0) {
            throw new ValidationException("block target is easier than the proof-of-work limit");
        }
        if (!block.meetsTarget()) {
            throw new ValidationException("block hash " + block.hash()
                    + " does not meet target " + block.target().toString(16));
        }

        // Apply transactions sequentially so that intra-block spends are resolvable.
        UtxoSet working = utxos.copy();
        // Validation runs on a copy, so a throw partway through leaves the caller's UTXO set
        // unchanged.
        Set<String> seenTxIds = new HashSet<>();
        long totalFees = 0;
        // Index 0 is skipped because the coinbase is checked after the loop, once total fees are
        // known.
        for (int i = 1; i < txs.size(); i++) {
            Transaction tx = txs.get(i);
            if (tx.isCoinbase()) {
                throw new ValidationException("block contains more than one coinbase transaction");
            }
            // This rejects an id already confirmed on the chain as well as an id repeated within
            // this block, because add returns false for a repeat.
            if (knownTxIds.contains(tx.txId()) || !seenTxIds.add(tx.txId())) {
                throw new ValidationException("duplicate transaction " + tx.txId());
            }
            // Each transfer is checked against the state left by the transfers before it. Removing
            // its inputs stops a later transfer in the block from spending them again, and adding
            // its outputs lets a later transfer spend them.
            long fee = transactionValidator.validateTransfer(tx, working, height);
            // addExact throws ArithmeticException on overflow rather than wrapping to a negative
            // total.
            totalFees = Math.addExact(totalFees, fee);
            for (TxInput input : tx.inputs()) {
                working.remove(input.prevOut());
            }
            addOutputs(working, tx, height);
        }

        // Coinbase commits to its height and may claim subsidy plus fees.
        final long coinbaseHeight;
        try {
            coinbaseHeight = coinbase.coinbaseHeight();
        } catch (IllegalStateException e) {
            throw new ValidationException("coinbase does not commit to a block height", e);
        }
        if (coinbaseHeight != height) {
            throw new ValidationException("coinbase commits to height " + coinbaseHeight
                    + " but the block is at height " + height);
        }
        // For example, a subsidy of 50 plus fees of 3 allows at most 53. An overflow throws
        // ArithmeticException.
        long maxCoinbase = Math.addExact(params.subsidy(height), totalFees);
        long coinbaseValue = coinbase.totalOutputValue();
        if (coinbaseValue > maxCoinbase) {
            throw new ValidationException("coinbase value " + coinbaseValue
                    + " exceeds the allowed subsidy plus fees " + maxCoinbase);
        }
        // longValueExact throws ArithmeticException if the cap does not fit in a long.
        if (coinbaseValue > params.maxMoney().longValueExact()) {
            throw new ValidationException("coinbase value exceeds the total supply cap");
        }
        // Coinbase outputs are added last, so no transfer in the same block can spend them.
        addOutputs(working, coinbase, height);

        return new Result(working, totalFees, coinbaseValue);
    }

    private static void addOutputs(UtxoSet utxos, Transaction tx, int height) {
        utxos.addTransactionOutputs(tx, height);
    }
}

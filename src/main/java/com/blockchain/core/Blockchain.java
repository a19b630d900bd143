package com.blockchain.core;

import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.Transaction;

import java.math.BigInteger;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The authoritative ledger: the active chain of validated blocks, plus the current UTXO set and
 * mempool.
 *
 * <p>All methods that touch chain state are synchronized on this instance, so callers need no
 * locking of their own.
 */
public final class Blockchain {
    /** Default capacity of the mempool created with a fresh chain. */
    public static final int DEFAULT_MEMPOOL_SIZE = 4096;

    private final ChainParams params;
    private final Clock clock;
    private final BlockValidator blockValidator;
    private final ChainValidator chainValidator;
    private final Mempool mempool;

    /**
     * List index equals height, and genesis is always at index 0. The list is never empty after
     * construction, so tip() and genesis() always have an element.
     */
    private final List<Block> blocks = new ArrayList<>();
    private final Set<String> knownTxIds = new HashSet<>();
    private final Set<String> knownBlockHashes = new HashSet<>();
    private UtxoSet utxos;

    /** A chain with the standard parameters and the system clock. */
    public static Blockchain create() {
        return new Blockchain(ChainParams.standard());
    }

    public Blockchain(ChainParams params) {
        this(params, Clock.systemUTC());
    }

    public Blockchain(ChainParams params, Clock clock) {
        this.params = params;
        this.clock = clock;
        this.blockValidator = new BlockValidator(params, clock);
        this.chainValidator = new ChainValidator(params, clock);
        this.mempool = new Mempool(params, DEFAULT_MEMPOOL_SIZE);

        // Genesis outputs are seeded the same way ChainValidator seeds them, so verify() can
        // compare the two results directly.
        Block genesis = Genesis.block(params);
        this.utxos = new UtxoSet();
        blocks.add(genesis);
        knownBlockHashes.add(genesis.hash());
        for (Transaction tx : genesis.transactions()) {
            utxos.addTransactionOutputs(tx, 0);
            knownTxIds.add(tx.txId());
        }
    }

    // ---------------------------------------------------------------- read accessors

    public ChainParams params() {
        return params;
    }

    public Clock clock() {
        return clock;
    }

    public synchronized List<Block> blocks() {
        return List.copyOf(blocks);
    }

    public synchronized Block genesis() {
        return blocks.get(0);
    }

    public synchronized Block tip() {
        return blocks.get(blocks.size() - 1);
    }

    /** Height of the tip; the genesis block has height 0. */
    public synchronized int height() {
        return blocks.size() - 1;
    }

    /** Height of the next block to be appended. */
    public synchronized int nextHeight() {
        return blocks.size();
    }

    /**
     * No copy is made here. This class assigns a new set on each block or reorganisation rather
     * than editing the returned one.
     */
    public synchronized UtxoView utxos() {
        return utxos;
    }

    public synchronized Mempool mempool() {
        return mempool;
    }

    public synchronized BigInteger cumulativeWork() {
        return Difficulty.cumulativeWork(blocks);
    }

    /** Target a block appended right now would be required to meet. */
    public synchronized BigInteger nextTarget() {
        return Difficulty.expectedTarget(params, blocks);
    }

    public synchronized long medianTimePast() {
        return Difficulty.medianTimePast(blocks);
    }

    /** Sum of every unspent output value on the active chain. */
    public synchronized long totalSupply() {
        return utxos.totalValue();
    }

    public synchronized boolean isKnownTransaction(String txId) {
        return knownTxIds.contains(txId);
    }

    public synchronized Optional<Block> blockAt(int height) {
        if (height < 0 || height >= blocks.size()) {
            return Optional.empty();
        }
        return Optional.of(blocks.get(height));
    }

    public synchronized Optional<Transaction> findTransaction(String txId) {
        for (Block block : blocks) {
            for (Transaction tx : block.transactions()) {
                if (tx.txId().equals(txId)) {
                    return Optional.of(tx);
                }
            }
        }
        return Optional.empty();
    }

    /** Height at which a confirmed transaction sits. */
    public synchronized int heightOf(String txId) {
        for (int h = 0; h < blocks.size(); h++) {
            for (Transaction tx : blocks.get(h).transactions()) {
                if (tx.txId().equals(txId)) {
                    return h;
                }
            }
        }
        throw new IllegalArgumentException("transaction not found: " + txId);
    }

    // ---------------------------------------------------------------- mutation

    /**
     * Validates and adds a transfer to the mempool.
     *
     * @return the transaction's fee in base units
     * @throws ValidationException when the transaction is not admissible
     */
    public synchronized long submitTransaction(Transaction tx) {
        return mempool.add(tx, utxos, knownTxIds, nextHeight());
    }

    /**
     * Validates {@code block} against the active chain and, on success, appends it.
     *
     * @throws ValidationException when the block breaks any consensus rule
     */
    public synchronized Block addBlock(Block block) {
        // Checked before validation so that a resubmitted block gets a specific error.
        if (knownBlockHashes.contains(block.hash())) {
            throw new ValidationException("block " + block.hash() + " is already part of the chain");
        }
        // validate throws before any state is touched, so a rejected block leaves the chain, index
        // and mempool as they were.
        BlockValidator.Result result = blockValidator.validate(block, blocks, utxos, knownTxIds);

        blocks.add(block);
        knownBlockHashes.add(block.hash());
        utxos = result.utxos();
        for (Transaction tx : block.transactions()) {
            knownTxIds.add(tx.txId());
        }
        // Called after the UTXO set and transaction index are updated, so the mempool sees the
        // post-block state.
        mempool.onBlockConnected(block, utxos, knownTxIds, nextHeight());
        return block;
    }

    /**
     * Replaces the active chain with a separate, fully validated one.
     *
     * <p>The candidate must carry strictly more cumulative work than the current chain. On
     * success the UTXO set, transaction index, and mempool are rebuilt; transactions orphaned by
     * the reorganisation that remain admissible are returned to the mempool.
     *
     * @return {@code true} when the chain was replaced, {@code false} when the candidate was not
     *     stronger
     * @throws ValidationException when the candidate fails validation
     */
    public synchronized boolean replaceChain(List<Block> candidate) {
        ChainValidator.ChainState state = chainValidator.validate(candidate);
        // Equal work keeps the current chain, so only a strictly stronger candidate replaces it.
        if (state.work().compareTo(cumulativeWork()) <= 0) {
            return false;
        }

        // Both lists must be captured before blocks is cleared, because
        // transactionsOnlyInCurrentChain reads the current blocks.
        List<Transaction> poolSnapshot = mempool.snapshot();
        List<Transaction> orphans = transactionsOnlyInCurrentChain(candidate);

        blocks.clear();
        blocks.addAll(candidate);
        knownBlockHashes.clear();
        for (Block block : candidate) {
            knownBlockHashes.add(block.hash());
        }
        utxos = state.utxos();
        knownTxIds.clear();
        knownTxIds.addAll(state.txIds());

        // The pool is emptied and refilled so every entry is re-validated against the new UTXO set
        // and index.
        mempool.clear();
        requeue(poolSnapshot, orphans);
        return true;
    }

    /** Transfers in the current chain that the candidate chain does not contain. */
    private List<Transaction> transactionsOnlyInCurrentChain(List<Block> candidate) {
        Set<String> candidateTxIds = new HashSet<>();
        for (Block block : candidate) {
            for (Transaction tx : block.transactions()) {
                candidateTxIds.add(tx.txId());
            }
        }
        List<Transaction> orphans = new ArrayList<>();
        // Genesis is skipped and coinbases are excluded, since requeue would discard them anyway.
        for (Block block : blocks.subList(1, blocks.size())) {
            for (Transaction tx : block.transactions()) {
                if (!tx.isCoinbase() && !candidateTxIds.contains(tx.txId())) {
                    orphans.add(tx);
                }
            }
        }
        return orphans;
    }

    /** Re-admits still-valid pooled and orphaned transactions after a reorganisation. */
    private void requeue(List<Transaction> pooled, List<Transaction> orphaned) {
        for (List<Transaction> group : List.of(pooled, orphaned)) {
            for (Transaction tx : group) {
                // Transactions already confirmed on the new chain are not re-added.
                if (tx.isCoinbase() || knownTxIds.contains(tx.txId())) {
                    continue;
                }
                try {
                    mempool.add(tx, utxos, knownTxIds, nextHeight());
                } catch (ValidationException ignored) {
                    // No longer admissible against the new tip; safe to drop.
                }
            }
        }
    }

    /**
     * Replays the active chain from genesis and checks it produces the current UTXO set and
     * transaction index. This is an internal-consistency audit that catches bookkeeping drift.
     */
    public synchronized void verify() {
        // This replays every block from genesis, so its cost grows with chain length.
        ChainValidator.ChainState state = chainValidator.validate(blocks);
        if (!state.utxos().equals(utxos)) {
            throw new IllegalStateException("UTXO set diverged from the chain state");
        }
        if (!state.txIds().equals(knownTxIds)) {
            throw new IllegalStateException("transaction index diverged from the chain state");
        }
    }

    /**
     * Builds a blockchain from a given chain, validating it from genesis and adopting it only if
     * it carries strictly more cumulative work than the bare genesis chain. A chain consisting of
     * just the expected genesis block yields a fresh blockchain.
     *
     * @throws ValidationException when the chain is invalid or not stronger than the genesis chain
     */
    public static Blockchain fromValidatedChain(ChainParams params, Clock clock, List<Block> blocks) {
        Blockchain chain = new Blockchain(params, clock);
        // A genesis-only chain has exactly the fresh chain's work and would fail the strict
        // comparison below, so it returns early.
        if (blocks.size() == 1 && blocks.get(0).hash().equals(chain.genesis().hash())) {
            return chain;
        }
        ChainValidator.ChainState state = new ChainValidator(params, clock).validate(blocks);
        if (state.work().compareTo(chain.cumulativeWork()) <= 0) {
            throw new ValidationException("candidate chain does not have more cumulative work");
        }
        // The new chain's mempool is left as the constructor created it.
        chain.blocks.clear();
        chain.blocks.addAll(blocks);
        chain.knownBlockHashes.clear();
        for (Block block : blocks) {
            chain.knownBlockHashes.add(block.hash());
        }
        chain.utxos = state.utxos();
        chain.knownTxIds.clear();
        chain.knownTxIds.addAll(state.txIds());
        return chain;
    }
}

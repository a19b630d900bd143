package com.blockchain.model;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

/**
 * The block type: a {@link BlockHeader} plus the ordered transaction list
 * it commits to through the header's Merkle root.
 *
 * <p>The structural invariant of a block - that its header's Merkle root
 * matches the transactions - is established at {@linkplain #create
 * construction} and can be re-checked with {@link #hasValidMerkleRoot()}.
 * Whether the transactions themselves are valid is not checked here.
 */
public final class Block {

    /** Block version this build produces. */
    public static final int CURRENT_VERSION = 1;

    private final BlockHeader header;
    private final List<Transaction> transactions;

    /**
     * Accepts any header and transaction list without comparing the Merkle root. Only create
     * derives the root, and hasValidMerkleRoot re-checks it. List.copyOf also rejects null
     * elements.
     */
    public Block(BlockHeader header, List<Transaction> transactions) {
        this.header = Objects.requireNonNull(header, "header");
        this.transactions = List.copyOf(Objects.requireNonNull(transactions, "transactions"));
    }

    /**
     * Assembles a block, deriving the Merkle root from the transactions.
     * The nonce starts at zero; mine it with {@link #withNonce}.
     *
     * @param version   consensus version
     * @param prevHash  hash of the previous block, 64 hex characters
     * @param time      timestamp, seconds since the epoch
     * @param target    the proof-of-work target the block must meet
     * @param txs       transactions
     */
    public static Block create(
            int version,
            String prevHash,
            long time,
            BigInteger target,
            List<Transaction> txs
    ) {
        String merkleRoot = MerkleRoot.compute(txs);
        BlockHeader header = new BlockHeader(version, prevHash, merkleRoot, time, target, 0);
        return new Block(header, txs);
    }

    /** A copy carrying a different nonce - the unit of mining progress. */
    public Block withNonce(long nonce) {
        BlockHeader h = header;
        // Only the nonce changes, so the Merkle root and transaction list carry over and the
        // header still commits to the same transactions.
        return new Block(
                new BlockHeader(h.version(), h.prevHash(), h.merkleRoot(), h.time(), h.target(), nonce),
                transactions);
    }

    public BlockHeader header() {
        return header;
    }

    public List<Transaction> transactions() {
        return transactions;
    }

    /** The block hash - delegated to the header. */
    public String hash() {
        // Recomputed from the header bytes on every call, not cached.
        return header.hash();
    }

    public String prevHash() {
        return header.prevHash();
    }

    public long time() {
        return header.time();
    }

    public BigInteger target() {
        return header.target();
    }

    public boolean meetsTarget() {
        return header.meetsTarget();
    }

    /** Does the header commit to exactly these transactions? */
    public boolean hasValidMerkleRoot() {
        // Rebuilds the whole Merkle tree from the transaction ids on every call.
        return MerkleRoot.compute(transactions).equals(header.merkleRoot());
    }

    /**
     * Is the first transaction the block's single coinbase? A structural
     * check only - it says nothing about the amount the coinbase pays.
     */
    public boolean hasWellFormedCoinbase() {
        // An empty block fails here, because a block must open with its coinbase.
        if (transactions.isEmpty() || !transactions.get(0).isCoinbase()) {
            return false;
        }
        for (int i = 1; i < transactions.size(); i++) {
            if (transactions.get(i).isCoinbase()) {
                return false; // a block may only have one coinbase
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Block{" + hash().substring(0, 12) + "… heightless txs=" + transactions.size()
                + " time=" + header.time() + "}";
    }
}

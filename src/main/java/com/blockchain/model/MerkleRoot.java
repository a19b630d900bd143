package com.blockchain.model;

import com.blockchain.crypto.Hashes;

import java.util.ArrayList;
import java.util.List;

/** Reduces a block's transactions to the single hash its header commits to. */
public final class MerkleRoot {

    private MerkleRoot() {
    }

    /**
     * The Merkle root of an ordered transaction list. Leaves are the
     * transaction ids; each level double-SHA-256es adjacent pairs,
     * duplicating the last node of an odd level.
     *
     * @return 64 hex characters; 64 zeros for an empty list.
     */
    public static String compute(List<Transaction> transactions) {
        if (transactions.isEmpty()) {
            return "0".repeat(64);
        }
        List<byte[]> level = new ArrayList<>(transactions.size());
        // Leaves are the raw txId bytes, not hashed again. A single-transaction list therefore has
        // its txId as the root, since the loop below never runs.
        for (Transaction tx : transactions) {
            level.add(Hashes.fromHex(tx.txId()));
        }
        while (level.size() > 1) {
            List<byte[]> next = new ArrayList<>((level.size() + 1) / 2);
            for (int i = 0; i < level.size(); i += 2) {
                byte[] left = level.get(i);
                // Example: leaves a, b, c give H(a‖b) and H(c‖c), then the root H(ab‖cc), where H
                // is double SHA-256.
                byte[] right = (i + 1 < level.size()) ? level.get(i + 1) : left;
                next.add(Hashes.doubleSha256(Hashes.concat(left, right)));
            }
            level = next;
        }
        return Hashes.toHex(level.get(0));
    }
}

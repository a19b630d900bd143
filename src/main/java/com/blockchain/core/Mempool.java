package com.blockchain.core;

import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxInput;
import com.blockchain.model.TxOutput;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pool of transactions that are valid but not yet confirmed, waiting for a
 * miner to pick them up.
 *
 * <p>Admission reuses {@link TransactionValidator} against a view that also
 * answers for pending outputs, so a consumer can be accepted before its parent
 * confirms; coinbase transactions are always rejected.
 *
 * <p>On block connect the mined transactions leave the pool and everything else
 * is revalidated against the new tip, which evicts conflicting double-spends and
 * newly immature spends without bespoke conflict bookkeeping.
 *
 * <p>Every public method synchronizes on the instance.
 */
public final class Mempool {

    private final ChainParams params;
    private final TransactionValidator validator;
    private final int maxSize;

    /** Ordered by first arrival, so same-fee transactions keep a stable order. */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    /** Outpoint spent by an admitted transaction → the spender's txId (double-spend guard). */
    private final Map<OutPoint, String> spends = new HashMap<>();

    /** Outputs created by admitted transactions that are still unconfirmed. */
    private final Map<OutPoint, Utxo> created = new HashMap<>();

    /**
     * An admitted transaction and the fee it pays.
     *
     * @param transaction the pending transaction
     * @param fee         inputs minus outputs, cached so block selection never
     *                    re-validates signatures
     */
    public record Entry(Transaction transaction, long fee) {}

    /**
     * A fee-ordered pick for a block template.
     *
     * @param transactions the selected transfers, parents before children
     * @param totalFees    the fees they pay
     */
    public record Selection(List<Transaction> transactions, long totalFees) {}

    /**
     * Create an empty mempool bound to a chain's parameters.
     *
     * @param params  chain parameters (validation rules and coinbase maturity)
     * @param maxSize the most transactions the pool will hold before refusing new ones
     */
    public Mempool(ChainParams params, int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("max size must be positive");
        }
        this.params = params;
        this.validator = new TransactionValidator(params);
        this.maxSize = maxSize;
    }

    /**
     * Validate {@code tx} against the confirmed state plus the pending pool,
     * then admit it.
     *
     * @param tx        candidate transfer
     * @param utxos     view of confirmed outputs
     * @param confirmed ids of transactions confirmed on the active chain
     * @param height    height the transaction would be mined in
     * @return the fee the transaction pays
     * @throws ValidationException if the transaction is a duplicate, double-spend,
     *                             unfunded, unsigned, non-maturity-respecting, or the pool is full
     */
    public synchronized long add(Transaction tx, UtxoView utxos, Set<String> confirmed, int height) {
        if (tx.isCoinbase()) {
            throw new ValidationException("coinbase transactions cannot enter the mempool");
        }
        // Cheap identity and capacity checks run before the signature work in addValidated.
        if (entries.containsKey(tx.txId())) {
            throw new ValidationException("transaction is already in the mempool");
        }
        if (confirmed.contains(tx.txId())) {
            throw new ValidationException("transaction is already confirmed");
        }
        // Capacity counts only admitted transactions. A full pool refuses new arrivals rather than
        // evicting lower fees.
        if (entries.size() >= maxSize) {
            throw new ValidationException("mempool is full (" + maxSize + " transactions)");
        }
        return addValidated(tx, utxos, height);
    }

    /**
     * Validate and index a transaction that is already known not to be a
     * duplicate. No capacity check: used for reconciliation after a block
     * connects, where the re-added transactions were already in the pool.
     */
    private long addValidated(Transaction tx, UtxoView utxos, int height) {
        // Validation runs against the overlay, so a pool parent's outputs are spendable. An input
        // already spent by another pending transaction reads as missing, which rejects the
        // double-spend.
        long fee = validator.validateTransfer(tx, overlay(utxos), height);

        // Indexing happens only after validation returns, so a rejected transaction leaves every
        // map unchanged.
        entries.put(tx.txId(), new Entry(tx, fee));
        for (TxInput input : tx.inputs()) {
            spends.put(input.prevOut(), tx.txId());
        }
        List<TxOutput> outputs = tx.outputs();
        for (int i = 0; i < outputs.size(); i++) {
            OutPoint outPoint = new OutPoint(tx.txId(), i);
            // Pending outputs are marked non-coinbase, so isMature() always passes for them.
            created.put(outPoint, new Utxo(outPoint, outputs.get(i), height, false));
        }
        return fee;
    }

    /**
     * Pick a block's worth of transactions, highest fee first, linearizing in-pool deps.
     *
     * <p>A greedy selection under the block cap, not an optimal package picker.
     * Each pass admits whatever now has all of its inputs available (confirmed or
     * created by an already-selected parent), and passes repeat until nothing
     * more can be added.
     *
     * @param utxos      the current active-chain UTXO set
     * @param height     the height the block template is built for (for maturity)
     * @param maxTxCount most transactions the block can carry
     * @return the fee-ordered set plus its total fee
     */
    public synchronized Selection selectForBlock(UtxoView utxos, int height, int maxTxCount) {
        if (maxTxCount <= 0) {
            return new Selection(List.of(), 0);
        }
        // Fee descending, then txId, so equal fees select in a deterministic order.
        List<Entry> ordered = new ArrayList<>(entries.values());
        ordered.sort(Comparator.comparingLong(Entry::fee).reversed()
                .thenComparing(e -> e.transaction().txId()));

        Map<OutPoint, Utxo> blockCreated = new HashMap<>();
        Set<OutPoint> blockSpent = new HashSet<>();
        // Holds the ids still waiting to be selected; an id leaves when it is picked.
        Set<String> waiting = new LinkedHashSet<>(entries.keySet());
        List<Transaction> selected = new ArrayList<>();
        long totalFees = 0;

        boolean progress = true;
        // A child may sort ahead of its parent. It is skipped until a later pass, once the
        // parent's outputs are in blockCreated. A chain of depth d therefore needs up to d passes,
        // each scanning every entry.
        while (progress && selected.size() < maxTxCount) {
            progress = false;
            for (Entry entry : ordered) {
                if (selected.size() >= maxTxCount) {
                    break;
                }
                Transaction tx = entry.transaction();
                if (waiting.contains(tx.txId())
                        && inputsAvailable(tx, utxos, blockCreated, blockSpent, height)) {
                    selected.add(tx);
                    waiting.remove(tx.txId());
                    // Throws ArithmeticException if the fee total overflows a long.
                    totalFees = Math.addExact(totalFees, entry.fee());
                    for (TxInput input : tx.inputs()) {
                        blockSpent.add(input.prevOut());
                    }
                    List<TxOutput> outputs = tx.outputs();
                    for (int i = 0; i < outputs.size(); i++) {
                        OutPoint op = new OutPoint(tx.txId(), i);
                        blockCreated.put(op, new Utxo(op, outputs.get(i), height, false));
                    }
                    progress = true;
                }
            }
        }
        return new Selection(List.copyOf(selected), totalFees);
    }

    private boolean inputsAvailable(Transaction tx, UtxoView utxos,
                                    Map<OutPoint, Utxo> blockCreated,
                                    Set<OutPoint> blockSpent, int height) {
        for (TxInput input : tx.inputs()) {
            OutPoint op = input.prevOut();
            // An output already consumed earlier in this block cannot be spent twice in it.
            if (blockSpent.contains(op)) {
                return false;
            }
            Utxo inBlock = blockCreated.get(op);
            if (inBlock != null) {
                continue; // pending output created earlier in this very block: non-coinbase, always spendable
            }
            // This is the confirmed view, not the overlay. A pool parent not yet selected
            // therefore makes the child wait a pass.
            Utxo confirmed = utxos.get(op);
            if (confirmed == null) {
                return false;
            }
            // Maturity is rechecked because the template height can differ from the height at
            // admission.
            if (!confirmed.isMature(height, params.coinbaseMaturity())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove mined transactions and revalidate the rest against the new tip,
     * evicting conflicting double-spends and newly immature spends.
     */
    public synchronized void onBlockConnected(Block block, UtxoView utxos,
                                              Set<String> confirmed, int height) {
        Set<String> mined = new HashSet<>();
        for (Transaction tx : block.transactions()) {
            mined.add(tx.txId());
        }
        // Entries iterate in arrival order, and a child could only be admitted after its parent.
        // Parents are therefore re-added first, and a child whose parent is dropped fails
        // validation too.
        List<Transaction> candidates = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (!mined.contains(entry.transaction().txId())) {
                candidates.add(entry.transaction());
            }
        }
        // Clearing first means the overlay no longer shows stale spends or pending outputs while
        // candidates are re-admitted.
        clear();
        for (Transaction tx : candidates) {
            // This also catches transactions confirmed on the active chain but not in this block.
            if (confirmed.contains(tx.txId())) {
                continue; // already confirmed on the active chain
            }
            try {
                // Capacity is skipped safely, since the candidates are a subset of the previous
                // pool.
                addValidated(tx, utxos, height);
            } catch (ValidationException ignored) {
                // no longer valid on the new tip (conflict or double-spend): drop it
            }
        }
    }

    /** Reset to empty. */
    public synchronized void clear() {
        entries.clear();
        spends.clear();
        created.clear();
    }

    /** Whether {@code txId} is pending in the pool. */
    public synchronized boolean contains(String txId) {
        return entries.containsKey(txId);
    }

    /**
     * @return how many transactions are pending
     */
    public synchronized int size() {
        return entries.size();
    }

    /**
     * @return the summed fees of every pending transaction
     */
    public synchronized long totalFees() {
        long total = 0;
        for (Entry entry : entries.values()) {
            total = Math.addExact(total, entry.fee());
        }
        return total;
    }

    /**
     * @return an immutable snapshot of the pending transactions in arrival order
     */
    public synchronized List<Transaction> snapshot() {
        List<Transaction> out = new ArrayList<>(entries.size());
        for (Entry entry : entries.values()) {
            out.add(entry.transaction());
        }
        return List.copyOf(out);
    }

    /**
     * @return pending txId → fee, in arrival order
     */
    public synchronized Map<String, Long> feesByTxId() {
        Map<String, Long> fees = new LinkedHashMap<>();
        for (Entry entry : entries.values()) {
            fees.put(entry.transaction().txId(), entry.fee());
        }
        // A fresh copy, not a live view of the pool.
        return fees;
    }

    // --- internals ----------------------------------------------------------

    /**
     * Confirmed chain overlaid with pending state: admitted outputs are
     * spendable, and outputs already spent by an admitted transaction are
     * hidden so double-spends are rejected.
     */
    private UtxoView overlay(UtxoView confirmed) {
        return new UtxoView() {
            @Override
            public Utxo get(OutPoint outPoint) {
                // Spends are checked before pending outputs, so a pending output already consumed
                // by another pending transaction also reads as null.
                if (spends.containsKey(outPoint)) {
                    return null;
                }
                Utxo pending = created.get(outPoint);
                return pending != null ? pending : confirmed.get(outPoint);
            }

            @Override
            public List<Utxo> forAddress(String address) {
                // Address queries and size reflect confirmed outputs only, ignoring pending state.
                return confirmed.forAddress(address);
            }

            @Override
            public long balanceOf(String address) {
                return confirmed.balanceOf(address);
            }

            @Override
            public int size() {
                return confirmed.size();
            }
        };
    }
}

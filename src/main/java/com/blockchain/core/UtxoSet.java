package com.blockchain.core;

import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxOutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The unspent transaction outputs of a chain, in the order they were created.
 */
public final class UtxoSet implements UtxoView {

    private final Map<OutPoint, Utxo> outputs;

    public UtxoSet() {
        this.outputs = new LinkedHashMap<>();
    }

    private UtxoSet(Map<OutPoint, Utxo> outputs) {
        this.outputs = new LinkedHashMap<>(outputs);
    }

    /** An independent copy: changes to either leave the other untouched. */
    public UtxoSet copy() {
        return new UtxoSet(outputs);
    }

    @Override
    public Utxo get(OutPoint outPoint) {
        return outputs.get(outPoint);
    }

    @Override
    public List<Utxo> forAddress(String address) {
        List<Utxo> found = new ArrayList<>();
        for (Utxo utxo : outputs.values()) {
            if (utxo.address().equals(address)) {
                found.add(utxo);
            }
        }
        return found;
    }

    @Override
    public long balanceOf(String address) {
        long total = 0;
        for (Utxo utxo : forAddress(address)) {
            total = Math.addExact(total, utxo.value());
        }
        return total;
    }

    @Override
    public int size() {
        return outputs.size();
    }

    /** Marks the output at {@code outPoint} as spent. */
    public void remove(OutPoint outPoint) {
        outputs.remove(outPoint);
    }

    /** Adds one unspent output for each output of {@code tx}, created at {@code height}. */
    public void addTransactionOutputs(Transaction tx, int height) {
        List<TxOutput> txOutputs = tx.outputs();
        for (int i = 0; i < txOutputs.size(); i++) {
            OutPoint outPoint = new OutPoint(tx.txId(), i);
            outputs.put(outPoint, new Utxo(outPoint, txOutputs.get(i), height, tx.isCoinbase()));
        }
    }

    /** @return the value of every unspent output together */
    public long totalValue() {
        long total = 0;
        for (Utxo utxo : outputs.values()) {
            total = Math.addExact(total, utxo.value());
        }
        return total;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UtxoSet set && outputs.equals(set.outputs);
    }

    @Override
    public int hashCode() {
        return outputs.hashCode();
    }
}

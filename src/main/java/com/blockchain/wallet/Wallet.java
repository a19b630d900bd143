package com.blockchain.wallet;

import com.blockchain.core.Utxo;
import com.blockchain.core.UtxoView;
import com.blockchain.crypto.Address;
import com.blockchain.crypto.Hashes;
import com.blockchain.crypto.Keys;
import com.blockchain.crypto.Secp256k1;
import com.blockchain.model.ChainParams;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxOutput;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A named key pair and the address it controls: reads its balance from a UTXO view and signs
 * the transfers that spend it.
 */
public final class Wallet {

    private final String name;
    private final BigInteger privateKey;
    private final byte[] publicKey;
    private final String address;

    private Wallet(String name, BigInteger privateKey) {
        this.name = name;
        this.privateKey = privateKey;
        this.publicKey = Keys.publicKey(privateKey);
        this.address = Address.fromPublicKey(publicKey);
    }

    /** A wallet holding a fresh random key. */
    public static Wallet create(String name) {
        return new Wallet(name, Keys.newPrivateKey());
    }

    /**
     * A wallet restored from its private key.
     *
     * @throws IllegalArgumentException when {@code hex} is not hex or the key is outside
     *                                  {@code [1, n-1]}
     */
    public static Wallet fromPrivateKey(String name, String hex) {
        BigInteger key = Hashes.toBigInteger(Hashes.fromHex(hex));
        if (key.signum() <= 0 || key.compareTo(Secp256k1.N) >= 0) {
            throw new IllegalArgumentException("private key must be between 1 and n-1");
        }
        return new Wallet(name, key);
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    /** The private key as 64 hex characters. */
    public String privateKeyHex() {
        return Hashes.toHex(Hashes.toFixedLength(privateKey, 32));
    }

    /** The compressed public key as 66 hex characters. */
    public String publicKeyHex() {
        return Hashes.toHex(publicKey);
    }

    /** Every unspent output paying this wallet, mature or not. */
    public long balance(UtxoView utxos) {
        return utxos.balanceOf(address);
    }

    /** The unspent outputs paying this wallet that a transfer mined at {@code height} may spend. */
    public long spendableBalance(UtxoView utxos, int height, int maturity) {
        long total = 0;
        for (Utxo utxo : utxos.forAddress(address)) {
            if (utxo.isMature(height, maturity)) {
                total = Math.addExact(total, utxo.value());
            }
        }
        return total;
    }

    /**
     * A signed transfer paying {@code amount} to {@code to} and {@code fee} to the miner, with any
     * change returned to this wallet.
     *
     * @param height the height the transfer would be mined in, which decides coinbase maturity
     * @throws IllegalArgumentException when the spendable outputs do not cover amount plus fee
     */
    public Transaction createTransaction(UtxoView utxos, String to, long amount, long fee,
                                         int height, ChainParams params) {
        long needed = Math.addExact(amount, fee);
        List<OutPoint> spends = new ArrayList<>();
        long gathered = 0;
        // Outputs are taken in the view's order until the total is covered; immature coinbase
        // outputs are skipped because the transfer would be rejected for spending them.
        for (Utxo utxo : utxos.forAddress(address)) {
            if (!utxo.isMature(height, params.coinbaseMaturity())) {
                continue;
            }
            spends.add(utxo.outPoint());
            gathered = Math.addExact(gathered, utxo.value());
            if (gathered >= needed) {
                break;
            }
        }
        if (spends.isEmpty() || gathered < needed) {
            throw new IllegalArgumentException("insufficient funds: " + name + " can spend "
                    + params.formatAmount(spendableBalance(utxos, height, params.coinbaseMaturity()))
                    + " now, the payment needs " + params.formatAmount(amount) + " + fee "
                    + params.formatAmount(fee));
        }
        List<TxOutput> payments = new ArrayList<>();
        payments.add(new TxOutput(amount, to));
        if (gathered > needed) {
            payments.add(new TxOutput(gathered - needed, address));
        }
        Transaction draft = Transaction.transfer(spends, payments);
        List<byte[]> signatures = new ArrayList<>(spends.size());
        List<byte[]> publicKeys = new ArrayList<>(spends.size());
        for (int i = 0; i < spends.size(); i++) {
            signatures.add(Keys.sign(draft.signingHash(i), privateKey));
            publicKeys.add(publicKey);
        }
        return draft.withSignatures(signatures, publicKeys);
    }
}

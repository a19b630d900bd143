package com.blockchain.model;

import com.blockchain.crypto.Hashes;

import java.util.Arrays;
import java.util.Objects;

/**
 * Spends a referenced output by supplying a signature over this spend and
 * the public key that made it. The byte arrays are copied defensively on
 * the way in and out.
 */
public final class TxInput {

    private final OutPoint prevOut;
    private final byte[] signature;
    private final byte[] publicKey;

    public TxInput(OutPoint prevOut, byte[] signature, byte[] publicKey) {
        this.prevOut = Objects.requireNonNull(prevOut, "prevOut");
        // Null becomes an empty array, so the fields are never null and isSigned, equals and
        // toString need no null checks. Cloning keeps later changes to the caller's array from
        // reaching this input.
        this.signature = signature == null ? new byte[0] : signature.clone();
        this.publicKey = publicKey == null ? new byte[0] : publicKey.clone();
    }

    /** The coinbase's placeholder input, which spends nothing and carries no signature. */
    public static TxInput coinbase() {
        return new TxInput(OutPoint.coinbase(), new byte[0], new byte[0]);
    }

    public OutPoint prevOut() {
        return prevOut;
    }

    /** Defensively copied: callers cannot mutate a signed input's signature in place. */
    public byte[] signature() {
        return signature.clone();
    }

    /** Defensively copied, like {@link #signature()}. */
    public byte[] publicKey() {
        return publicKey.clone();
    }

    /** True once both the signature and the public key are present. */
    public boolean isSigned() {
        // A coinbase input built by Transaction.coinbase carries height data as its signature but
        // no key, so it reports false.
        return signature.length > 0 && publicKey.length > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TxInput input)) {
            return false;
        }
        // Unlike Transaction, equality here includes the signature and key bytes. A signed and an
        // unsigned version of one input are therefore not equal.
        return prevOut.equals(input.prevOut)
                && Arrays.equals(signature, input.signature)
                && Arrays.equals(publicKey, input.publicKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prevOut, Arrays.hashCode(signature), Arrays.hashCode(publicKey));
    }

    @Override
    public String toString() {
        // For a coinbase input, the printed signature is the height data.
        return "TxInput{" + prevOut + ", sig=" + (signature.length == 0 ? "none" : Hashes.toHex(signature)) + "}";
    }
}

package com.blockchain.model;

import com.blockchain.crypto.Hashes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A transaction: unspent outputs being consumed and new outputs being
 * created, nothing else. This class has no notion of an account balance.
 *
 * <p>Two hashes matter, and they are different:
 *
 * <ul>
 *   <li>the <em>transaction id</em> ({@link #txId()}), the SHA-256 of
 *       {@link #unsignedBytes()}. Transfer signatures are not part of it;
 *       it is what the Merkle root commits to;</li>
 *   <li>the <em>signing hash</em> ({@link #signingHash(int)}), what one
 *       input's key actually signs - the unsigned transaction hashed
 *       together with that input's index.</li>
 * </ul>
 *
 * <p>Including the index in the signed payload keeps a signature made
 * over input 0 from being reused on input 1.
 *
 * <p>A transfer is built in two steps: draft it without signatures, sign
 * every input's {@linkplain #signingHash hash}, then assemble the signed
 * copy with {@link #withSignatures}.
 */
public final class Transaction {

    /** Transaction version this build produces. */
    public static final int CURRENT_VERSION = 1;

    /** Bytes of coinbase data that carry the block height. */
    private static final int COINBASE_HEIGHT_BYTES = 4;

    private final int version;
    private final TxType type;
    private final List<TxInput> inputs;
    private final List<TxOutput> outputs;

    /** Sum of the output values. */
    private final long totalOutputValue;

    /** Cached SHA-256 of {@link #unsignedBytes()}, as hex. */
    private final String txId;

    public Transaction(int version, TxType type, List<TxInput> inputs, List<TxOutput> outputs) {
        this.version = version;
        this.type = Objects.requireNonNull(type, "type");
        this.inputs = List.copyOf(Objects.requireNonNull(inputs, "inputs"));
        this.outputs = List.copyOf(Objects.requireNonNull(outputs, "outputs"));

        if (this.inputs.isEmpty()) {
            throw new IllegalArgumentException("transaction must have at least one input");
        }
        if (this.outputs.isEmpty()) {
            throw new IllegalArgumentException("transaction must have at least one output");
        }

        // Uses record equality on OutPoint, so the same txId and index appearing twice is
        // rejected. One transaction cannot spend an output twice.
        Set<OutPoint> seen = new HashSet<>();
        for (TxInput input : this.inputs) {
            if (!seen.add(input.prevOut())) {
                throw new IllegalArgumentException("duplicate input: " + input.prevOut());
            }
        }

        long total = 0;
        for (TxOutput output : this.outputs) {
            // addExact throws ArithmeticException instead of wrapping when the outputs sum past
            // Long.MAX_VALUE.
            total = Math.addExact(total, output.value());
        }
        totalOutputValue = total;
        // Must come last because unsignedBytes reads version, type, inputs and outputs, all
        // assigned above.
        txId = Hashes.toHex(Hashes.sha256(unsignedBytes()));
    }

    /**
     * A draft transfer: one input per spent out point, all signatures
     * blank.
     *
     * @param spends    the unspent outputs to consume
     * @param payments  where value goes; any change is just another output
     */
    public static Transaction transfer(List<OutPoint> spends, List<TxOutput> payments) {
        List<TxInput> ins = new ArrayList<>(spends.size());
        for (OutPoint spend : spends) {
            if (spend.isCoinbase()) {
                throw new IllegalArgumentException("transfers cannot spend the coinbase placeholder");
            }
            // Empty arrays leave the input unsigned. An empty spends list is rejected by the
            // constructor.
            ins.add(new TxInput(spend, new byte[0], new byte[0]));
        }
        return new Transaction(CURRENT_VERSION, TxType.TRANSFER, ins, payments);
    }

    /**
     * The coinbase transaction paying a new block's miner: one input whose
     * data carries the height, one output of the given value.
     *
     * @throws IllegalArgumentException if the height is negative or does not
     *                                  fit the four bytes the coinbase data
     *                                  reserves for it
     */
    public static Transaction coinbase(long height, long value, String miner) {
        if (height < 0) {
            throw new IllegalArgumentException("height must not be negative");
        }
        // Example: height 3_000_000_000 passes this check. The (int) cast below stores it as a
        // negative int, and coinbaseHeight reads it back unsigned as 3_000_000_000.
        if (height > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("height does not fit in four bytes");
        }
        // The height goes into the signature slot as four big-endian bytes. The public key stays
        // empty, so isSigned is false for this input.
        byte[] signature = ByteBuffer.allocate(COINBASE_HEIGHT_BYTES).putInt((int) height).array();
        TxInput input = new TxInput(OutPoint.coinbase(), signature, new byte[0]);
        return new Transaction(CURRENT_VERSION, TxType.COINBASE, List.of(input),
                List.of(new TxOutput(value, miner)));
    }

    /**
     * A copy carrying the given signatures and public keys, one pair per
     * input in input order. Version, type, out points and outputs are
     * untouched.
     */
    public Transaction withSignatures(List<byte[]> signatures, List<byte[]> publicKeys) {
        if (signatures.size() != inputs.size() || publicKeys.size() != inputs.size()) {
            throw new IllegalArgumentException("expected one signature and public key per input");
        }
        List<TxInput> signed = new ArrayList<>(inputs.size());
        for (int i = 0; i < inputs.size(); i++) {
            signed.add(new TxInput(inputs.get(i).prevOut(), signatures.get(i), publicKeys.get(i)));
        }
        // Rebuilding through the constructor recomputes the id. It equals the draft's id, because
        // transfer signatures and keys are not serialized.
        return new Transaction(version, type, signed, outputs);
    }

    /**
     * The hash input {@code index}'s key signs: the unsigned transaction
     * with the index appended, so the signature is bound to both content
     * and position.
     */
    public byte[] signingHash(int index) {
        if (index < 0 || index >= inputs.size()) {
            throw new IndexOutOfBoundsException("input index " + index + " out of range");
        }
        // The index is appended as four big-endian bytes.
        return Hashes.sha256(unsignedBytes(), ByteBuffer.allocate(4).putInt(index).array());
    }

    /**
     * The canonical serialized transaction without signatures and public
     * keys; only a coinbase input's data is included. Identity and signing
     * both hash this.
     */
    public byte[] unsignedBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Field order is fixed: version, type code byte, input count, inputs, output count,
            // outputs. Changing it changes every txId and signing hash.
            out.writeInt(version);
            out.writeByte(type.code());

            out.writeInt(inputs.size());
            for (TxInput input : inputs) {
                out.write(Hashes.fromHex(input.prevOut().txId()));
                out.writeInt(input.prevOut().index());
                if (type == TxType.COINBASE) {
                    // the height prefix lives in the signature field; it must be
                    // identity-bearing or two coinbases paying the same address
                    // and subsidy would share an id.
                    byte[] data = input.signature();
                    // The length prefix keeps the boundary between the coinbase data and the next
                    // field unambiguous.
                    out.writeShort(data.length);
                    out.write(data);
                }
            }

            out.writeInt(outputs.size());
            for (TxOutput output : outputs) {
                out.writeLong(output.value());
                // The address is hashed as its UTF-8 bytes with a length prefix.
                byte[] address = output.address().getBytes(StandardCharsets.UTF_8);
                out.writeShort(address.length);
                out.write(address);
            }
        } catch (IOException e) {
            // ByteArrayOutputStream never throws; this is here to satisfy
            // DataOutputStream's checked signature, not a real failure.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public int version() {
        return version;
    }

    public TxType type() {
        return type;
    }

    public List<TxInput> inputs() {
        return inputs;
    }

    public List<TxOutput> outputs() {
        return outputs;
    }

    public long totalOutputValue() {
        return totalOutputValue;
    }

    /** The transaction id: 64 hex characters. */
    public String txId() {
        return txId;
    }

    /** True for the one transaction per block that mints instead of spending. */
    public boolean isCoinbase() {
        return type == TxType.COINBASE;
    }

    /**
     * The block height a coinbase transaction was created at, read back
     * out of its input data.
     *
     * @throws IllegalStateException if this is not a coinbase, or its
     *                               data is too short to carry one
     */
    public long coinbaseHeight() {
        if (!isCoinbase()) {
            throw new IllegalStateException("not a coinbase transaction");
        }
        byte[] data = inputs.get(0).signature();
        if (data.length < COINBASE_HEIGHT_BYTES) {
            throw new IllegalStateException("coinbase data is too short to carry a height");
        }
        // Only the first four bytes are read, so longer data is allowed. The unsigned read undoes
        // the (int) cast in coinbase.
        return Integer.toUnsignedLong(ByteBuffer.wrap(data, 0, COINBASE_HEIGHT_BYTES).getInt());
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the txId alone, so an unsigned draft and its signed copy are equal and hash
        // alike. Compare the inputs directly when signatures matter.
        return o instanceof Transaction tx && txId.equals(tx.txId);
    }

    @Override
    public int hashCode() {
        return txId.hashCode();
    }

    @Override
    public String toString() {
        return "Transaction{" + type + " " + txId.substring(0, 12) + "… inputs=" + inputs.size()
                + " outputs=" + outputs.size() + " value=" + totalOutputValue + "}";
    }
}

package com.blockchain.net;

import com.blockchain.crypto.Hashes;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxInput;
import com.blockchain.model.TxOutput;
import com.blockchain.model.TxType;

import java.util.ArrayList;
import java.util.List;

/**
 * The canonical binary form of a transaction, for sending on the network.
 *
 * <p>Every field is encoded, including each output's address, so decoding gives back
 * the same transaction.
 */
public final class TxCodec {

    /** Longest signature admitted. */
    static final int MAX_SIGNATURE = 512;
    /** Longest public key admitted. */
    static final int MAX_PUBLIC_KEY = 65;
    /** Longest address admitted. */
    static final int MAX_ADDRESS = 128;
    /** Most inputs and outputs admitted in one transaction. */
    static final int MAX_INPUTS = 65_536;
    static final int MAX_OUTPUTS = 65_536;

    private TxCodec() {
    }

    public static byte[] encode(Transaction tx) {
        ByteWriter writer = new ByteWriter();
        writer.u32(tx.version());
        writer.u8(tx.type().code());
        writer.compactSize(tx.inputs().size());
        for (TxInput input : tx.inputs()) {
            writer.bytes(Hashes.fromHex(input.prevOut().txId()));
            writer.u32(Integer.toUnsignedLong(input.prevOut().index()));
            writer.varBytes(input.signature());
            writer.varBytes(input.publicKey());
        }
        writer.compactSize(tx.outputs().size());
        for (TxOutput output : tx.outputs()) {
            writer.u64(output.value());
            writer.varString(output.address());
        }
        return writer.toByteArray();
    }

    /** Decodes one transaction and requires the input to end there. */
    public static Transaction decode(byte[] data) {
        ByteReader reader = new ByteReader(data);
        Transaction tx = decode(reader);
        reader.expectEnd();
        return tx;
    }

    /** Decodes one transaction from the reader, leaving it positioned after. */
    static Transaction decode(ByteReader reader) {
        // A model constructor refusing what the bytes describe is the sender's fault, so it
        // arrives as a ProtocolException like any other malformed payload.
        try {
            int version = (int) reader.u32();

            int typeCode = reader.u8();
            TxType type;
            if (typeCode == TxType.COINBASE.code()) {
                type = TxType.COINBASE;
            } else if (typeCode == TxType.TRANSFER.code()) {
                type = TxType.TRANSFER;
            } else {
                throw new ProtocolException("unknown transaction type " + typeCode);
            }

            long inputCount = reader.compactSize(MAX_INPUTS);
            List<TxInput> inputs = new ArrayList<>((int) inputCount);
            for (long i = 0; i < inputCount; i++) {
                // A transaction id is a 32-byte hash.
                String txId = Hashes.toHex(reader.bytes(32));
                int index = (int) reader.u32();
                byte[] signature = reader.varBytes(MAX_SIGNATURE);
                byte[] publicKey = reader.varBytes(MAX_PUBLIC_KEY);
                inputs.add(new TxInput(new OutPoint(txId, index), signature, publicKey));
            }

            long outputCount = reader.compactSize(MAX_OUTPUTS);
            List<TxOutput> outputs = new ArrayList<>((int) outputCount);
            for (long i = 0; i < outputCount; i++) {
                long value = reader.u64();
                String address = reader.varString(MAX_ADDRESS);
                outputs.add(new TxOutput(value, address));
            }

            return new Transaction(version, type, inputs, outputs);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new ProtocolException("malformed transaction: " + e.getMessage(), e);
        }
    }
}

package com.blockchain.net;

import com.blockchain.crypto.Hashes;
import com.blockchain.model.Block;
import com.blockchain.model.BlockHeader;
import com.blockchain.model.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * The binary form of a whole block, for sending on the network.
 *
 * <pre>
 *   header        116 bytes  exactly {@link BlockHeader#bytes()}
 *   count         compactSize
 *   transactions  each as {@link TxCodec} writes it
 * </pre>
 *
 * <p>Decoding gives back the same block, hash included. Whether the block is valid is not
 * checked here; that is the chain's job.
 */
public final class BlockCodec {

    /** Most transactions admitted in one block: more than a maximal payload could hold. */
    static final int MAX_TRANSACTIONS = 100_000;

    private BlockCodec() {
    }

    public static byte[] encode(Block block) {
        ByteWriter writer = new ByteWriter();
        writer.bytes(block.header().bytes());
        writer.compactSize(block.transactions().size());
        for (Transaction tx : block.transactions()) {
            writer.bytes(TxCodec.encode(tx));
        }
        return writer.toByteArray();
    }

    /** Decodes one block and requires the input to end there. */
    public static Block decode(byte[] data) {
        ByteReader reader = new ByteReader(data);
        BlockHeader header = readHeader(reader);
        long count = reader.compactSize(MAX_TRANSACTIONS);
        List<Transaction> transactions = new ArrayList<>((int) count);
        for (long i = 0; i < count; i++) {
            transactions.add(TxCodec.decode(reader));
        }
        reader.expectEnd();
        return new Block(header, transactions);
    }

    /**
     * Reads the {@value BlockHeader#LENGTH} header bytes in the layout {@link BlockHeader}
     * documents. Shared with {@link Messages.Headers}.
     */
    static BlockHeader readHeader(ByteReader reader) {
        int version = (int) reader.u32();
        String prevHash = Hashes.toHex(reader.bytes(32));
        String merkleRoot = Hashes.toHex(reader.bytes(32));
        long time = reader.u64();
        byte[] target = reader.bytes(32);
        long nonce = reader.u64();
        try {
            return new BlockHeader(version, prevHash, merkleRoot, time,
                    Hashes.toBigInteger(target), nonce);
        } catch (IllegalArgumentException e) {
            throw new ProtocolException("malformed block header: " + e.getMessage(), e);
        }
    }
}

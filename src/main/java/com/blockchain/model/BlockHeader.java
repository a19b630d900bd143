package com.blockchain.model;

import com.blockchain.crypto.Hashes;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * The consensus-critical part of a block: the 116 bytes hashed to get the
 * block hash, and the thing proof-of-work must make hard.
 *
 * <p>Serialized layout, fixed and big-endian:
 *
 * <pre>
 *   offset size field
 *   0      4    version     (int32)
 *   4      32   prevHash    hash of the previous block
 *   36     32   merkleRoot  commitment to the transactions
 *   68     8    time        seconds since the epoch
 *   76     32   target      difficulty target, unsigned, zero-padded
 *   108    8    nonce       the mined value
 * </pre>
 *
 * <p>Mining needs to vary the nonce across many attempts, so
 * {@link #hash()} and friends also accept an explicit nonce; the ones
 * without one use this instance's.
 */
public record BlockHeader(
        int version,
        String prevHash,
        String merkleRoot,
        long time,
        BigInteger target,
        long nonce
) {

    /** Bytes in the serialized header. */
    public static final int LENGTH = 4 + 32 + 32 + 8 + 32 + 8;

    public BlockHeader {
        // Only the length is checked here. The hex content is first decoded when bytes()
        // serializes the header.
        if (prevHash == null || prevHash.length() != 64) {
            throw new IllegalArgumentException("prevHash must be 64 hex characters");
        }
        if (merkleRoot == null || merkleRoot.length() != 64) {
            throw new IllegalArgumentException("merkleRoot must be 64 hex characters");
        }
        Objects.requireNonNull(target, "target");
        // A value longer than 256 bits could not fit the 32-byte target field of the layout.
        if (target.signum() <= 0 || target.bitLength() > 256) {
            throw new IllegalArgumentException("target must be a positive 256-bit value");
        }
    }

    /** The fixed-layout header bytes with the given nonce, ready for hashing. */
    public byte[] bytes(long nonce) {
        // ByteBuffer is big-endian by default, which matches the layout above. Fields are written
        // in offset order, so reordering these calls changes every block hash.
        ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
        buffer.putInt(version);
        buffer.put(Hashes.fromHex(prevHash));
        buffer.put(Hashes.fromHex(merkleRoot));
        buffer.putLong(time);
        buffer.put(Hashes.toFixedLength(target, 32));
        buffer.putLong(nonce);
        return buffer.array();
    }

    /** The header bytes with this instance's nonce. */
    public byte[] bytes() {
        return bytes(nonce);
    }

    /** The block hash - its identity, its proof of work, its next link. */
    public String hash() {
        return hash(nonce);
    }

    /** The block hash as it would be with the given nonce. */
    public String hash(long nonce) {
        // A single SHA-256 of the header, whereas Merkle nodes use double SHA-256. Taking the
        // nonce as an argument lets a miner try many nonces on one header without building a new
        // one.
        return Hashes.toHex(Hashes.sha256(bytes(nonce)));
    }

    /** The block hash as a number - what the target is compared against. */
    public BigInteger hashValue() {
        return hashValue(nonce);
    }

    public BigInteger hashValue(long nonce) {
        return Hashes.toBigInteger(Hashes.sha256(bytes(nonce)));
    }

    /**
     * Does this header's hash satisfy its own target? That comparison is
     * the entire meaning of proof-of-work: the hash must be a number no
     * greater than the target.
     */
    public boolean meetsTarget() {
        return meetsTarget(nonce);
    }

    public boolean meetsTarget(long nonce) {
        // A hash exactly equal to the target meets it.
        return hashValue(nonce).compareTo(target) <= 0;
    }
}

package com.blockchain.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Addresses: 48 lower-case hex characters, a 20-byte payload followed by the first four bytes
 * of the double SHA-256 of that payload as a checksum.
 */
public final class Address {

    private static final int PAYLOAD_LENGTH = 20;
    private static final int CHECKSUM_LENGTH = 4;
    private static final int LENGTH = 2 * (PAYLOAD_LENGTH + CHECKSUM_LENGTH);

    private Address() {
    }

    /** The address of a public key: the payload is the first 20 bytes of its SHA-256. */
    public static String fromPublicKey(byte[] publicKey) {
        return fromPayload(Arrays.copyOf(Hashes.sha256(publicKey), PAYLOAD_LENGTH));
    }

    /**
     * A burn address derived from text: the payload is the first 20 bytes of the SHA-256 of
     * its UTF-8 bytes, so no key is known for it.
     */
    public static String fromSeed(String seed) {
        return fromPayload(Arrays.copyOf(
                Hashes.sha256(seed.getBytes(StandardCharsets.UTF_8)), PAYLOAD_LENGTH));
    }

    /** Whether {@code address} is well formed and its checksum matches. */
    public static boolean isValid(String address) {
        if (address == null || address.length() != LENGTH) {
            return false;
        }
        for (int i = 0; i < LENGTH; i++) {
            char c = address.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return false;
            }
        }
        byte[] payload = Arrays.copyOf(Hashes.fromHex(address), PAYLOAD_LENGTH);
        return fromPayload(payload).equals(address);
    }

    /**
     * @return {@code address}, when it is valid
     * @throws IllegalArgumentException naming the address otherwise
     */
    public static String requireValid(String address) {
        if (!isValid(address)) {
            throw new IllegalArgumentException("invalid address: " + address);
        }
        return address;
    }

    private static String fromPayload(byte[] payload) {
        byte[] checksum = Arrays.copyOf(Hashes.doubleSha256(payload), CHECKSUM_LENGTH);
        return Hashes.toHex(Hashes.concat(payload, checksum));
    }
}

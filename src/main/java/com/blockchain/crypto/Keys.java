package com.blockchain.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Key pairs and signatures over {@link Secp256k1}: private keys are integers in
 * {@code [1, n-1]}, public keys travel in the 33-byte compressed form, and signatures are the
 * 64 bytes {@code r || s}.
 */
public final class Keys {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Keys() {
    }

    /** A fresh random private key in {@code [1, n-1]}. */
    public static BigInteger newPrivateKey() {
        while (true) {
            BigInteger candidate = new BigInteger(256, RANDOM);
            if (candidate.signum() > 0 && candidate.compareTo(Secp256k1.N) < 0) {
                return candidate;
            }
        }
    }

    /** The compressed public key of {@code privateKey}. */
    public static byte[] publicKey(BigInteger privateKey) {
        return Secp256k1.encodeCompressed(Secp256k1.multiply(privateKey, Secp256k1.G));
    }

    /** Signs a 32-byte hash, giving {@code r || s}. */
    public static byte[] sign(byte[] messageHash, BigInteger privateKey) {
        BigInteger[] rs = Secp256k1.sign(messageHash, privateKey);
        return Hashes.concat(Hashes.toFixedLength(rs[0], 32), Hashes.toFixedLength(rs[1], 32));
    }

    /** Whether {@code publicKey} decodes to a point on the curve. */
    public static boolean isValidPublicKey(byte[] publicKey) {
        try {
            Secp256k1.decodePoint(publicKey);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Whether {@code signature} is valid for the hash and key; false for any malformed input. */
    public static boolean verify(byte[] messageHash, byte[] signature, byte[] publicKey) {
        if (signature == null || signature.length != 64 || !isValidPublicKey(publicKey)) {
            return false;
        }
        BigInteger r = Hashes.toBigInteger(Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = Hashes.toBigInteger(Arrays.copyOfRange(signature, 32, 64));
        return Secp256k1.verify(messageHash, r, s, Secp256k1.decodePoint(publicKey));
    }
}

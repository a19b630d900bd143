package com.blockchain.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A minimal, dependency-free implementation of the secp256k1 elliptic curve.
 *
 * <p>It provides ECDSA over the curve:
 * <ul>
 *   <li>private key: an integer {@code d} in {@code [1, n-1]};</li>
 *   <li>public key: the curve point {@code Q = d·G};</li>
 *   <li>signature: the pair {@code (r, s)} produced by the sign function, normalized to low-S;</li>
 *   <li>verification: the check that performs the double scalar multiplication
 *       and confirms that {@code r} matches.</li>
 * </ul>
 *
 * <p>Everything runs on the JDK's {@link BigInteger}, using Jacobian projective
 * coordinates, point doubling, Shamir's-trick simultaneous scalar multiplication,
 * and plain double-and-add. It performs no constant-time operations.
 */
public final class Secp256k1 {

    /** The field prime {@code p = 2^256 - 2^32 - 977}. */
    public static final BigInteger P = new BigInteger(
            "fffffffffffffffffffffffffffffffffffffffffffffffffffffffefffffc2f", 16);

    /** The group order {@code n}. */
    public static final BigInteger N = new BigInteger(
            "fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141", 16);

    /** {@code (p + 1) / 4}, the exponent used for square roots since {@code p = 3 (mod 4)}. */
    private static final BigInteger P_PLUS_1_OVER_4 = P.add(BigInteger.ONE).shiftRight(2);

    /** {@code b = 7}. */
    private static final BigInteger SEVEN = BigInteger.valueOf(7);

    /** The generator point {@code G}. */
    private static final BigInteger GX = new BigInteger(
            "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798", 16);
    private static final BigInteger GY = new BigInteger(
            "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8", 16);
    public static final Point G = new Point(GX, GY);

    /** An affine point {@code (x, y)} on the curve. */
    public record Point(BigInteger x, BigInteger y) {
    }

    /** A point expressed as {@code (X, Y, Z)} with affine {@code x = X/Z^2} and {@code y = Y/Z^3}. */
    private record Jacobian(BigInteger x, BigInteger y, BigInteger z) {
        /**
         * Only Z = 0 marks infinity; isInfinity never reads the X and Y values.
         */
        static final Jacobian INFINITY = new Jacobian(BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);

        boolean isInfinity() {
            return z.signum() == 0;
        }
    }

    private Secp256k1() {
    }

    /** Doubles a point: {@code R = 2P}. */
    private static Jacobian doublePoint(Jacobian p) {
        // A zero Y means the tangent is vertical, so the double is the point at infinity.
        if (p.isInfinity() || p.y().signum() == 0) {
            return Jacobian.INFINITY;
        }
        BigInteger y2 = p.y().multiply(p.y()).mod(P);
        BigInteger s = p.x().multiply(y2).shiftLeft(2).mod(P);   // S = 4 X Y^2
        BigInteger x2 = p.x().multiply(p.x()).mod(P);
        BigInteger y4 = y2.multiply(y2).mod(P);
        BigInteger m = x2.multiply(BigInteger.valueOf(3)).mod(P); // M = 3 X^2 (a = 0 for this curve)
        BigInteger x3 = m.multiply(m).subtract(s.shiftLeft(1)).mod(P);
        BigInteger y3 = m.multiply(s.subtract(x3)).subtract(y4.shiftLeft(3)).mod(P);
        BigInteger z3 = p.y().multiply(p.z()).shiftLeft(1).mod(P);
        return new Jacobian(x3, y3, z3);
    }

    /** Adds two Jacobian points, {@code R = P + Q}. */
    private static Jacobian add(Jacobian p, Jacobian q) {
        if (p.isInfinity()) {
            return q;
        }
        if (q.isInfinity()) {
            return p;
        }
        BigInteger z1z1 = p.z().multiply(p.z()).mod(P);
        BigInteger z2z2 = q.z().multiply(q.z()).mod(P);
        BigInteger u1 = p.x().multiply(z2z2).mod(P);
        BigInteger u2 = q.x().multiply(z1z1).mod(P);
        BigInteger s1 = p.y().multiply(q.z()).multiply(z2z2).mod(P);
        BigInteger s2 = q.y().multiply(p.z()).multiply(z1z1).mod(P);
        if (u1.equals(u2)) {
            // Equal x with equal y means P == Q, which this addition formula cannot handle, so it
            // falls back to doubling. Equal x with different y means Q = -P, and the sum is
            // infinity.
            return s1.equals(s2) ? doublePoint(p) : Jacobian.INFINITY;
        }
        BigInteger h = u2.subtract(u1).mod(P);
        BigInteger i = h.shiftLeft(1).pow(2).mod(P);
        BigInteger j = h.multiply(i).mod(P);
        BigInteger r = s2.subtract(s1).shiftLeft(1).mod(P);
        BigInteger v = u1.multiply(i).mod(P);
        BigInteger x3 = r.multiply(r).subtract(j).subtract(v.shiftLeft(1)).mod(P);
        BigInteger y3 = r.multiply(v.subtract(x3)).subtract(s1.multiply(j).shiftLeft(1)).mod(P);
        BigInteger z3 = p.z().add(q.z()).pow(2).subtract(z1z1).subtract(z2z2).multiply(h).mod(P);
        return new Jacobian(x3, y3, z3);
    }

    /** Converts an affine point to Jacobian coordinates with {@code Z = 1}. */
    private static Jacobian toJacobian(Point p) {
        return new Jacobian(p.x(), p.y(), BigInteger.ONE);
    }

    /** Converts Jacobian coordinates back to a canonical affine point. */
    private static Point toAffine(Jacobian p) {
        if (p.isInfinity()) {
            throw new IllegalArgumentException("point at infinity has no affine form");
        }
        // Z is nonzero here and p is prime, so the inverse always exists.
        BigInteger zInv = p.z().modInverse(P);
        BigInteger zInv2 = zInv.multiply(zInv).mod(P);
        BigInteger x = p.x().multiply(zInv2).mod(P);
        // y needs Z^-3, hence the extra zInv factor over the Z^-2 used for x.
        BigInteger y = p.y().multiply(zInv2).multiply(zInv).mod(P);
        return new Point(x, y);
    }

    /**
     * Computes {@code scalar · point} with the double-and-add method, scanning the
     * scalar's bits from most to least significant.
     */
    public static Point multiply(BigInteger scalar, Point point) {
        // A zero scalar would give the point at infinity, which has no affine form.
        if (scalar.signum() <= 0) {
            throw new IllegalArgumentException("scalar must be positive");
        }
        Jacobian base = toJacobian(point);
        Jacobian result = Jacobian.INFINITY;
        // bitLength makes the first iteration land on the top set bit, and doubling INFINITY
        // returns INFINITY, so result becomes the base point there. Scalar 5 (binary 101) steps
        // through G, 2G, 4G, 5G.
        for (int i = scalar.bitLength() - 1; i >= 0; i--) {
            result = doublePoint(result);
            if (scalar.testBit(i)) {
                result = add(result, base);
            }
        }
        // A scalar that is a multiple of n ends at infinity, and toAffine then throws
        // IllegalArgumentException.
        return toAffine(result);
    }

    /**
     * Computes {@code u1·G + u2·Q} in a single interleaved pass, double-and-add style.
     * This is the simultaneous-scalar-multiplication step used by ECDSA
     * verification (Shamir's trick).
     */
    private static Point doubleMultiply(BigInteger u1, BigInteger u2, Point q) {
        Jacobian g = toJacobian(G);
        Jacobian qj = toJacobian(q);
        Jacobian result = Jacobian.INFINITY;
        // When called from verify, u2 is never zero because r and s are nonzero mod the prime n.
        // u1 can be zero when the digest is a multiple of n; then only Q's bits contribute.
        int highest = Math.max(u1.bitLength(), u2.bitLength());
        for (int i = highest - 1; i >= 0; i--) {
            result = doublePoint(result);
            if (u1.testBit(i)) {
                result = add(result, g);
            }
            if (u2.testBit(i)) {
                result = add(result, qj);
            }
        }
        return toAffine(result);
    }

    /** Returns {@code true} if the coordinates lie in {@code [0, p)} and satisfy {@code y^2 = x^3 + 7 (mod p)}. */
    public static boolean isValid(Point point) {
        if (point.x().signum() < 0 || point.x().compareTo(P) >= 0
                || point.y().signum() < 0 || point.y().compareTo(P) >= 0) {
            return false;
        }
        BigInteger left = point.y().multiply(point.y()).mod(P);
        BigInteger right = point.x().pow(3).add(SEVEN).mod(P);
        return left.equals(right);
    }

    /** Serializes a point in the 33-byte compressed form: a parity prefix plus {@code x}. */
    public static byte[] encodeCompressed(Point point) {
        byte[] out = new byte[33];
        // 0x02 marks an even y and 0x03 an odd y, which decodePoint uses to choose between the two
        // roots.
        out[0] = (byte) (point.y().testBit(0) ? 0x03 : 0x02);
        byte[] x = Hashes.toFixedLength(point.x(), 32);
        System.arraycopy(x, 0, out, 1, 32);
        return out;
    }

    /**
     * Parses a SEC1 public key in compressed (33 bytes), uncompressed (65 bytes), or
     * hybrid (65 bytes) form, returning the affine point.
     */
    public static Point decodePoint(byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            throw new IllegalArgumentException("empty public key");
        }
        int prefix = encoded[0] & 0xFF;
        if (encoded.length == 33 && (prefix == 0x02 || prefix == 0x03)) {
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33));
            if (x.compareTo(P) >= 0) {
                throw new IllegalArgumentException("x coordinate out of range");
            }
            BigInteger alpha = x.pow(3).add(SEVEN).mod(P);
            BigInteger beta = alpha.modPow(P_PLUS_1_OVER_4, P);
            // The (p+1)/4 power yields a root only when alpha is a quadratic residue, so squaring
            // it back is what proves x is on the curve.
            if (!beta.multiply(beta).mod(P).equals(alpha)) {
                throw new IllegalArgumentException("x coordinate is not on the curve");
            }
            boolean wantOdd = (prefix == 0x03);
            // p is odd, so p - beta has the opposite parity of a nonzero root, giving the y that
            // the prefix asks for.
            if (beta.testBit(0) != wantOdd) {
                beta = P.subtract(beta);
            }
            return new Point(x, beta);
        }
        if (encoded.length == 65 && (prefix == 0x04 || prefix == 0x06 || prefix == 0x07)) {
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, 33, 65));
            Point point = new Point(x, y);
            // isValid also rejects coordinates at or above p, so uncompressed input gets the same
            // range check as the compressed path.
            if (!isValid(point)) {
                throw new IllegalArgumentException("point is not on the curve");
            }
            // Hybrid prefixes also encode the parity of y; a mismatch is rejected.
            if (prefix != 0x04) {
                boolean yOdd = y.testBit(0);
                // 0x06 requires an even y and 0x07 an odd y. For example, an odd y under 0x06 is
                // rejected even though the point itself is on the curve.
                boolean parityMatches = (prefix == 0x07) == yOdd;
                if (!parityMatches) {
                    throw new IllegalArgumentException("hybrid parity byte does not match y");
                }
            }
            return point;
        }
        throw new IllegalArgumentException("unsupported public key encoding");
    }

    /** {@code floor(n / 2)}, used for low-S normalization. */
    public static BigInteger halfOrder() {
        return N.shiftRight(1);
    }

    /**
     * Signs a 32-byte message digest with the given private key.
     *
     * <p>The nonce {@code k} is derived deterministically from the key and the digest
     * (RFC 6979). The result is normalized to the canonical low-S form.
     *
     * @param messageHash 32-byte digest of the message
     * @param privateKey  the signer's private key in {@code [1, n-1]}
     * @return a two-element {@code BigInteger} array {@code {r, s}}
     */
    public static BigInteger[] sign(byte[] messageHash, BigInteger privateKey) {
        if (messageHash == null || messageHash.length != 32) {
            throw new IllegalArgumentException("expected a 32-byte hash");
        }
        // d must lie in [1, n-1]; zero or n would give a public key at infinity.
        if (privateKey.signum() <= 0 || privateKey.compareTo(N) >= 0) {
            throw new IllegalArgumentException("private key out of range");
        }

        BigInteger e = new BigInteger(1, messageHash);
        Rfc6979 nonces = new Rfc6979(privateKey, messageHash);

        // Retry on the (vanishingly improbable) degenerate cases where r or s is zero.
        while (true) {
            // Each retry pulls the next nonce from the same generator, so a given key and digest
            // always give the same signature.
            BigInteger k = nonces.next();
            Point kG = multiply(k, G);

            BigInteger r = kG.x().mod(N);
            if (r.signum() == 0) {
                continue;
            }
            // s = k^-1 (e + r·d) mod n. e is the full 256-bit digest, and the final mod n reduces
            // it.
            BigInteger s = k.modInverse(N).multiply(e.add(r.multiply(privateKey))).mod(N);
            if (s.signum() == 0) {
                continue;
            }

            // Low-S normalization: keep s in the lower half of the order.
            if (s.compareTo(halfOrder()) > 0) {
                s = N.subtract(s);
            }
            return new BigInteger[]{r, s};
        }
    }

    /**
     * Verifies an ECDSA signature against a message hash and public key.
     *
     * <p>The ranges must hold: {@code r} in {@code [1, n-1]} and {@code s} in
     * {@code [1, n/2]} (low-S).
     *
     * @param messageHash 32-byte digest of the message
     * @param r           signature component
     * @param s           signature component (low-S normalized)
     * @param publicKey   the signer's public key point
     * @return {@code true} if the signature is valid for this hash and key
     */
    public static boolean verify(byte[] messageHash, BigInteger r, BigInteger s, Point publicKey) {
        if (messageHash == null || messageHash.length != 32) {
            return false;
        }
        if (r == null || s == null
                || r.signum() <= 0 || r.compareTo(N) >= 0
                || s.signum() <= 0 || s.compareTo(halfOrder()) > 0) {
            return false;
        }
        // Off-curve keys and out-of-range coordinates are rejected before they reach the point
        // arithmetic.
        if (!isValid(publicKey)) {
            return false;
        }

        BigInteger e = new BigInteger(1, messageHash);
        BigInteger sInv = s.modInverse(N);
        BigInteger u1 = e.multiply(sInv).mod(N);
        BigInteger u2 = r.multiply(sInv).mod(N);

        try {
            Point candidate = doubleMultiply(u1, u2, publicKey);
            // The candidate's x lies in [0, p), and p exceeds n, so it is reduced mod n before the
            // comparison, the same way sign derived r.
            return candidate.x().mod(N).equals(r);
        } catch (IllegalArgumentException atInfinity) {
            // The combined point was the point at infinity, which can't match r.
            return false;
        }
    }

    /**
     * RFC 6979 deterministic nonce generation (HMAC-SHA256). Produces the same sequence
     * of nonces for the same private key and message, with no dependence on an RNG.
     */
    private static final class Rfc6979 {

        private byte[] k = new byte[32];
        private byte[] v = new byte[32];
        private boolean first = true;

        Rfc6979(BigInteger x, byte[] messageHash) {
            Arrays.fill(v, (byte) 0x01);
            Arrays.fill(k, (byte) 0x00);

            byte[] xOctets = int2octets(x);
            byte[] hOctets = bits2octets(messageHash);

            // K = HMAC_K(V || 0x00 || xOctets || hOctets)
            k = Hmac.sha256(k, Hashes.concat(v, new byte[]{0x00}, xOctets, hOctets));
            // V = HMAC_K(V)
            v = Hmac.sha256(k, v);
            // K = HMAC_K(V || 0x01 || xOctets || hOctets)
            k = Hmac.sha256(k, Hashes.concat(v, new byte[]{0x01}, xOctets, hOctets));
            // V = HMAC_K(V)
            v = Hmac.sha256(k, v);
        }

        BigInteger next() {
            // Every call after the first advances K and V, so a retry in sign gets a new k rather
            // than the one it just rejected.
            if (!first) {
                k = Hmac.sha256(k, Hashes.concat(v, new byte[]{0x00}));
                v = Hmac.sha256(k, v);
            }
            first = false;

            // Loop until V holds a candidate in the valid range [1, n-1].
            while (true) {
                v = Hmac.sha256(k, v);
                BigInteger t = new BigInteger(1, v);
                // V is 32 bytes and n is 256 bits, so the whole block is the candidate.
                // Out-of-range values reseed K and V instead of being reduced mod n.
                if (t.signum() > 0 && t.compareTo(N) < 0) {
                    return t;
                }
                k = Hmac.sha256(k, Hashes.concat(v, new byte[]{0x00}));
                v = Hmac.sha256(k, v);
            }
        }

        private static byte[] int2octets(BigInteger value) {
            return Hashes.toFixedLength(value, 32);
        }

        private static byte[] bits2octets(byte[] hash) {
            // The digest is reduced mod n before it enters the HMAC, so digests h and h + n seed
            // the same nonce stream.
            BigInteger z = new BigInteger(1, hash).mod(N);
            return int2octets(z);
        }
    }

    /** Minimal HMAC-SHA256 used by RFC 6979 nonce generation. */
    static final class Hmac {

        private Hmac() {
        }

        static byte[] sha256(byte[] key, byte[] data) {
            try {
                // A new Mac on each call keeps this helper free of shared state.
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                return mac.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("HmacSHA256 is required by the JDK", e);
            }
        }
    }
}

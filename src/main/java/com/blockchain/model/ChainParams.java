package com.blockchain.model;

import com.blockchain.crypto.Address;

import java.math.BigInteger;

/**
 * The knobs of a specific chain: the economic schedule and the consensus
 * limits. {@link #standard()} gives a regular chain's pacing and
 * {@link #forTesting()} a chain with a much easier proof-of-work limit.
 *
 * <p>Monetary values are in a chain's smallest unit ({@link #coin}).
 */
public record ChainParams(
        /** Consensus version. */
        int version,

        /** Smallest units in one coin. */
        long coin,

        /** The block subsidy before any halving. */
        long initialSubsidy,

        /**
         * Blocks between subsidy halvings. Fixed by block count rather
         * than elapsed time, so the schedule does not depend on how fast
         * blocks actually arrive.
         */
        int halvingInterval,

        /** Confirmations a coinbase output needs before it may be spent. */
        int coinbaseMaturity,

        /** Blocks between difficulty adjustments. */
        int retargetInterval,

        /** The pacing difficulty adjustment steers toward. */
        long targetBlockTimeSeconds,

        /** How far one adjustment may move difficulty, as a factor in either direction. */
        int maxAdjustmentFactor,

        /** The easiest target allowed. */
        BigInteger powLimit,

        /** Genesis block's timestamp, seconds since the epoch. */
        long genesisTime,

        /** Where the genesis subsidy is paid. */
        String genesisAddress,

        /** The genesis block's nonce. */
        long genesisNonce
) {

    /** Bit position of the standard chain's proof-of-work limit. */
    public static final int POW_LIMIT_BITS = 232;

    /** Bit position of {@linkplain #forTesting() the test chain}'s proof-of-work limit. */
    public static final int FAST_POW_LIMIT_BITS = 252;

    /** Genesis nonces of the standard and the test chain. */
    private static final long STANDARD_GENESIS_NONCE = 12_755_182L;
    private static final long FAST_GENESIS_NONCE = 44L;

    public ChainParams {
        if (coin <= 0) {
            throw new IllegalArgumentException("coin must be positive");
        }
        if (initialSubsidy <= 0) {
            throw new IllegalArgumentException("initial subsidy must be positive");
        }
        if (halvingInterval <= 0) {
            throw new IllegalArgumentException("halving interval must be positive");
        }
        if (coinbaseMaturity < 0) {
            throw new IllegalArgumentException("coinbase maturity must not be negative");
        }
        if (retargetInterval <= 0) {
            throw new IllegalArgumentException("retarget interval must be positive");
        }
        if (targetBlockTimeSeconds <= 0) {
            throw new IllegalArgumentException("target block time must be positive");
        }
        if (maxAdjustmentFactor < 1) {
            throw new IllegalArgumentException("max adjustment factor must be at least 1");
        }
        // A limit longer than 256 bits could not serve as a BlockHeader target.
        if (powLimit == null || powLimit.signum() <= 0 || powLimit.bitLength() > 256) {
            throw new IllegalArgumentException("pow limit must be a positive 256-bit value");
        }
        if (genesisAddress == null || genesisAddress.isBlank()) {
            throw new IllegalArgumentException("genesis address must not be blank");
        }
        Address.requireValid(genesisAddress);
    }

    /** Standard pacing: ten-second target block time, 21M max supply. */
    public static ChainParams standard() {
        long coin = 100_000_000L;
        // With these values maxMoney is 5_000_000_000 * 210_000 * 2 = 2_100_000_000_000_000 units,
        // which is 21,000,000 coins. A limit of 2^232 is met by a uniformly random 256-bit hash
        // with probability about 2^-24.
        return new ChainParams(
                Block.CURRENT_VERSION,
                coin,
                50L * coin,
                210_000,
                100,
                16,
                10L,
                4,
                BigInteger.ONE.shiftLeft(POW_LIMIT_BITS),
                1_700_000_000L,
                Address.fromSeed("zamcoin/genesis/standard"),
                STANDARD_GENESIS_NONCE);
    }

    /**
     * The same economics compressed to block heights small enough to
     * live through in a demo, with a much easier proof-of-work limit.
     */
    public static ChainParams forTesting() {
        long coin = 100_000_000L;
        // Coin and subsidy match standard(). A limit of 2^252 gives each nonce roughly a 1 in 16
        // chance. Halving every 1_000 blocks, maturity 3 and retargeting every 8 blocks keep each
        // schedule short.
        return new ChainParams(
                Block.CURRENT_VERSION,
                coin,
                50L * coin,
                1_000,
                3,
                8,
                1L,
                4,
                BigInteger.ONE.shiftLeft(FAST_POW_LIMIT_BITS),
                1_700_000_000L,
                Address.fromSeed("zamcoin/genesis/testing"),
                FAST_GENESIS_NONCE);
    }

    /** A copy with the genesis nonce replaced. */
    public ChainParams withGenesisNonce(long nonce) {
        // Every other field carries over, and the compact constructor re-runs all checks on the
        // copy.
        return new ChainParams(version, coin, initialSubsidy, halvingInterval, coinbaseMaturity,
                retargetInterval, targetBlockTimeSeconds, maxAdjustmentFactor, powLimit,
                genesisTime, genesisAddress, nonce);
    }

    /**
     * Upper bound on the money supply: the limit of the halving subsidy
     * series, {@code initialSubsidy * halvingInterval * 2}.
     */
    public BigInteger maxMoney() {
        // Computed in BigInteger so that large parameters cannot overflow a long. The actual
        // subsidy total is at most this, since each shift rounds down.
        return BigInteger.valueOf(initialSubsidy)
                .multiply(BigInteger.valueOf(halvingInterval))
                .multiply(BigInteger.TWO);
    }

    /**
     * The block subsidy at a given height: the initial subsidy halved
     * once per completed interval, to zero once the shift runs out of
     * bits.
     */
    public long subsidy(long height) {
        if (height < 0) {
            throw new IllegalArgumentException("height must not be negative");
        }
        // Example: on the standard chain, height 420_000 gives 2 halvings, so 5_000_000_000 >> 2 =
        // 1_250_000_000. Height 209_999 still pays the full subsidy.
        long halvings = height / halvingInterval;
        // Needed because Java uses only the low six bits of a long shift count. Without this
        // check, >> 64 would act as >> 0 and pay the full subsidy again.
        if (halvings >= 64) {
            return 0L;
        }
        return initialSubsidy >> (int) halvings;
    }

    /**
     * A coin amount expressed in the smallest unit, rounded if the input
     * carries finer precision than this chain tracks.
     */
    public long toSmallestUnit(double coins) {
        // Rounds to the nearest unit, so 0.1 coins gives 10_000_000 even though 0.1 is not exact
        // in binary.
        return Math.round(coins * coin);
    }

    /** A smallest-unit amount expressed in whole coins with eight fractional digits. */
    public String formatAmount(long smallestUnit) {
        // Example: -150_000_000 gives whole -1 and frac 50_000_000, printed as "-1.50000000". -50
        // gives whole 0 and, with the explicit sign, "-0.00000050".
        long whole = smallestUnit / coin;
        long frac = Math.abs(smallestUnit % coin);
        // a negative amount below one coin has a zero whole part, so the sign is added explicitly
        String sign = smallestUnit < 0 && whole == 0 ? "-" : "";
        return sign + String.format("%d.%08d", whole, frac);
    }
}

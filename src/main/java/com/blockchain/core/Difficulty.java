package com.blockchain.core;

import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Proof-of-work difficulty arithmetic: per-block work, cumulative chain work, and target retarget.
 *
 * <p>Difficulty is carried as a target ({@code block hash < target}): a <em>smaller</em> target is
 * a <em>harder</em> puzzle. Work is the expected number of hash attempts implied by a target.
 */
public final class Difficulty {
    /** Number of recent blocks whose timestamps feed the median time past. */
    public static final int MEDIAN_TIME_SPAN = 11;

    private Difficulty() {}

    /**
     * Target the next block at height {@code chain.size()} must meet, given the current chain.
     * Outside an adjustment boundary this is the tip's target; on a boundary it is rescaled from
     * the actual measured timespan of the preceding interval.
     */
    public static BigInteger expectedTarget(ChainParams params, List<Block> chain) {
        int size = chain.size();
        if (size == 0) {
            return params.powLimit();
        }
        BigInteger tipTarget = chain.get(size - 1).target();
        // Retargeting happens only when the next height is a multiple of the interval. For
        // example, with an interval of 10, that is heights 10, 20 and so on.
        if (size % params.retargetInterval() != 0) {
            return tipTarget;
        }

        // The span runs from the first to the last block of the interval. For example, with an
        // interval of 10 and a size of 20, it covers indices 10 to 19.
        Block first = chain.get(size - params.retargetInterval());
        Block last = chain.get(size - 1);
        long actualTimespan = last.time() - first.time();
        // Clamping to 1 keeps the retargeted value from becoming zero or negative when timestamps
        // are equal or go backwards.
        if (actualTimespan <= 0) {
            actualTimespan = 1;
        }
        long targetTimespan = params.retargetInterval() * params.targetBlockTimeSeconds();

        // Multiplying before dividing keeps precision. For example, a target of 1000 with 1200s
        // actual against 600s expected gives 2000, an easier target.
        BigInteger retargeted = tipTarget
                .multiply(BigInteger.valueOf(actualTimespan))
                .divide(BigInteger.valueOf(targetTimespan));

        // The change is limited to the given factor either way. For example, with a factor of 4
        // and a tip target of 1000, the result stays within 250 to 4000.
        BigInteger factor = BigInteger.valueOf(params.maxAdjustmentFactor());
        BigInteger lowerBound = tipTarget.divide(factor);
        BigInteger upperBound = tipTarget.multiply(factor);
        if (retargeted.compareTo(lowerBound) < 0) {
            retargeted = lowerBound;
        }
        if (retargeted.compareTo(upperBound) > 0) {
            retargeted = upperBound;
        }
        // The proof-of-work limit is applied after the factor clamp, so it always wins.
        if (retargeted.compareTo(params.powLimit()) > 0) {
            retargeted = params.powLimit();
        }
        if (retargeted.signum() <= 0) {
            retargeted = BigInteger.ONE;
        }
        return retargeted;
    }

    /** Expected number of hash attempts required to find a block meeting {@code target}. */
    public static BigInteger expectedHashes(BigInteger target) {
        // 2^256 / (target + 1)
        return BigInteger.TWO.pow(256).divide(target.add(BigInteger.ONE));
    }

    /** Work contributed by a single block: {@code 2^256 / (target + 1)}. */
    public static BigInteger work(BigInteger target) {
        // For example, a target of 2^255 - 1 yields a work of 2.
        return BigInteger.TWO.pow(256).divide(target.add(BigInteger.ONE));
    }

    /** Total work represented by a chain (sum over all blocks). */
    public static BigInteger cumulativeWork(List<Block> chain) {
        BigInteger total = BigInteger.ZERO;
        for (Block block : chain) {
            total = total.add(work(block.target()));
        }
        return total;
    }

    /** Median timestamp of the last {@link #MEDIAN_TIME_SPAN} blocks, used to reject stale times. */
    public static long medianTimePast(List<Block> chain) {
        if (chain.isEmpty()) {
            // An empty chain returns 0, so any positive block time passes.
            return 0;
        }
        // This uses at most the last 11 blocks, and fewer on a short chain.
        int from = Math.max(0, chain.size() - MEDIAN_TIME_SPAN);
        List<Long> times = new ArrayList<>(chain.size() - from);
        for (int i = from; i < chain.size(); i++) {
            times.add(chain.get(i).time());
        }
        Collections.sort(times);
        // With an even count, the upper middle value is taken. For example, 4 sorted times give
        // index 2.
        return times.get(times.size() / 2);
    }
}

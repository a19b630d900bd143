package com.blockchain.core;

import com.blockchain.crypto.Hashes;
import com.blockchain.model.Block;
import com.blockchain.model.BlockHeader;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Proof-of-work search: vary {@code nonce} until the header hash is at or below the target.
 */
public final class ProofOfWork {

    /**
     * The nonce is 8 big-endian bytes at this offset of header.bytes(), so the header
     * serialization must be at least 116 bytes long.
     */
    private static final int NONCE_OFFSET = 108;

    /**
     * A successful mining attempt: the solved block and how hard the search looked.
     *
     * @param block    the block carrying the winning nonce
     * @param attempts nonces tried, summed across all mining threads
     */
    public record Solution(Block block, long attempts) {}

    private ProofOfWork() {}

    /**
     * Whether the block's header meets its own target.
     *
     * @param header header to check
     * @return {@code true} if a sufficient nonce has been found
     */
    public static boolean isSolved(BlockHeader header) {
        return header.meetsTarget();
    }

    /**
     * Mine on the calling thread.
     *
     * @see #mine(Block, int)
     */
    public static Solution mine(Block block) {
        return mine(block, 1);
    }

    /**
     * Find a nonce for {@code block} by brute-force search.
     *
     * <p>Threads stripe the nonce space ({@code start, start + threads, ...})
     * so they cover it without overlap, and share one winner slot: the first
     * hit stops every worker, and the find-a-winner race is a single
     * compare-and-set.
     *
     * @param block   block to seal; returned unchanged if it already meets its target
     * @param threads number of mining threads to stripe across
     * @return the {@link Solution}
     * @throws IllegalArgumentException if {@code threads < 1}
     * @throws IllegalStateException    if the 64-bit nonce space is exhausted
     */
    public static Solution mine(Block block, int threads) {
        if (threads < 1) {
            throw new IllegalArgumentException("thread count must be at least 1");
        }
        if (block.meetsTarget()) {
            return new Solution(block, 0);
        }
        byte[] template = block.header().bytes();
        // The zeroed header is only a template; every search clones it before writing, so no two
        // workers share a buffer.
        ByteBuffer.wrap(template).putLong(NONCE_OFFSET, 0);
        // Padded to 32 bytes so the unsigned byte-wise comparison in meetsTarget matches numeric
        // order.
        byte[] target = Hashes.toFixedLength(block.header().target(), 32);
        if (threads == 1) {
            return searchSingleThreaded(block, template, target);
        }
        return searchParallel(block, template, target, threads);
    }

    private static Solution searchSingleThreaded(Block block, byte[] template, byte[] target) {
        byte[] header = template.clone();
        ByteBuffer headerBuffer = ByteBuffer.wrap(header);
        long attempts = 0;
        for (long n = 0; ; n++) {
            attempts++;
            headerBuffer.putLong(NONCE_OFFSET, n);
            if (meetsTarget(Hashes.sha256(header), target)) {
                return new Solution(block.withNonce(n), attempts);
            }
            // Checked after hashing, so Long.MAX_VALUE itself is tried. Negative nonces are never
            // searched.
            if (n == Long.MAX_VALUE) {
                throw new IllegalStateException("nonce space exhausted");
            }
        }
    }

    private static Solution searchParallel(Block block, byte[] template, byte[] target, int threads) {
        // -1 means no winner yet. Searched nonces are never negative, so any found value is at
        // least 0.
        AtomicLong found = new AtomicLong(-1);
        LongAdder attempts = new LongAdder();
        Thread[] workers = new Thread[threads];
        for (int t = 0; t < threads; t++) {
            final long start = t;
            final long stride = threads;
            workers[t] = new Thread(() -> {
                byte[] header = template.clone();
                ByteBuffer headerBuffer = ByteBuffer.wrap(header);
                long n = start;
                long tried = 0;
                // Every worker polls the shared slot and its own interrupt flag once per nonce, so
                // losers stop within one hash of a win, and all stop once the caller gives up.
                while (found.get() < 0 && !Thread.currentThread().isInterrupted()) {
                    headerBuffer.putLong(NONCE_OFFSET, n);
                    tried++;
                    if (meetsTarget(Hashes.sha256(header), target)) {
                        // Only the first winner is stored. The kept nonce is the first found, not
                        // necessarily the smallest.
                        found.compareAndSet(-1, n);
                        attempts.add(tried);
                        return;
                    }
                    n += stride;
                    // n += stride overflows to a negative value once the stripe passes
                    // Long.MAX_VALUE.
                    if (n < 0) {
                        break; // wrapped past Long.MAX_VALUE: this stripe is exhausted
                    }
                }
                attempts.add(tried);
            }, "miner-" + t);
            // Daemon threads cannot keep the JVM alive if the caller abandons the search.
            workers[t].setDaemon(true);
            workers[t].start();
        }
        for (Thread worker : workers) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                // The workers are stopped, and the interrupt flag is restored so the caller can
                // still see it.
                for (Thread stop : workers) {
                    stop.interrupt();
                }
                Thread.currentThread().interrupt();
                throw new IllegalStateException("mining interrupted", e);
            }
        }
        long nonce = found.get();
        if (nonce < 0) {
            throw new IllegalStateException("no nonce found before the nonce space was exhausted");
        }
        return new Solution(block.withNonce(nonce), attempts.sum());
    }

    /** Unsigned lexicographic {@code hash <= target} over 32 bytes. */
    private static boolean meetsTarget(byte[] hash, byte[] target) {
        for (int i = 0; i < 32; i++) {
            int h = hash[i] & 0xff;
            int t = target[i] & 0xff;
            if (h != t) {
                return h < t;
            }
        }
        // A hash equal to the target counts as solved.
        return true;
    }
}

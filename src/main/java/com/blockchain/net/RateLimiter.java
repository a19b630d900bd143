package com.blockchain.net;

/**
 * A token bucket: it answers whether doing something <em>right now</em> is allowed,
 * and nothing else. What to do when the answer is no is the caller's decision.
 *
 * <p>Takes the clock as an argument so it can be tested without sleeping.
 */
public final class RateLimiter {

    private final int capacity;

    /** Tokens restored per millisecond; a float, so a slow bucket does not round to never. */
    private final double tokensPerMilli;

    private double tokens;
    private long lastRefill;

    /**
     * @param capacity     the most actions allowed in a burst, from a full bucket
     * @param refillPeriod how long a fully drained bucket takes to fill again, in milliseconds
     */
    public RateLimiter(int capacity, long refillPeriod) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be at least 1");
        }
        if (refillPeriod < 1) {
            throw new IllegalArgumentException("refill period must be at least 1 ms");
        }
        this.capacity = capacity;
        this.tokensPerMilli = (double) capacity / refillPeriod;
        this.tokens = capacity;
        this.lastRefill = Long.MIN_VALUE;
    }

    /**
     * True when {@code cost} tokens could be spent now, and spends them.
     *
     * <p>False spends nothing, so a caller told "not again yet" may try again later.
     */
    public synchronized boolean tryAcquire(int cost, long now) {
        if (cost < 0 || cost > capacity) {
            throw new IllegalArgumentException(
                    "cannot acquire " + cost + " tokens from a bucket of " + capacity);
        }
        if (lastRefill == Long.MIN_VALUE) {
            lastRefill = now;
        } else if (now > lastRefill) {
            tokens = Math.min(capacity, tokens + (now - lastRefill) * tokensPerMilli);
            lastRefill = now;
        }
        if (tokens < cost) {
            return false;
        }
        tokens -= cost;
        return true;
    }

    /** Tokens that could be spent at {@code now} without taking them; for diagnostics. */
    public synchronized double available(long now) {
        if (lastRefill == Long.MIN_VALUE) {
            return capacity;
        }
        long elapsed = Math.max(0, now - lastRefill);
        return Math.min(capacity, tokens + elapsed * tokensPerMilli);
    }

    /** The most actions allowed in a burst. */
    public int capacity() {
        return capacity;
    }
}

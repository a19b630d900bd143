package com.blockchain.net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Every address this node has heard of, with what dialling it has taught us.
 *
 * <p>Addresses are keyed by {@link PeerAddress#key()}, so two spellings of one endpoint are one
 * entry. The book is bounded: once {@link #CAPACITY} entries are held, each new address evicts
 * the entry with the most failures, the oldest sighting breaking ties, among those the
 * {@link #neverEvict} predicate does not protect.
 *
 * <p>Every method synchronizes on the instance.
 */
public final class AddressBook {

    /** Most addresses held at once. */
    static final int CAPACITY = 1024;

    /**
     * One known address.
     *
     * @param source   "seed", "manual", or the key of the peer that told us of it
     * @param attempts how often we have dialled it
     * @param failures dials that failed since the last success
     * @param lastSeen when it was last heard of or reached, epoch milliseconds
     */
    public record Entry(PeerAddress address, String source, int attempts, int failures,
                        long lastSeen) {
    }

    /** Insertion ordered, so a snapshot lists addresses in the order they were learned. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private Predicate<PeerAddress> protectedAddress = address -> false;

    /** Addresses matching {@code keep} are never evicted to make room. */
    public synchronized void neverEvict(Predicate<PeerAddress> keep) {
        this.protectedAddress = keep;
    }

    /**
     * Remembers an address heard of at {@code now}. An address already known is left as it is.
     *
     * @return true when the address was new and is now held; false when it was known already,
     *         or the book is full of protected entries
     */
    public synchronized boolean add(PeerAddress address, String source, long now) {
        String key = address.key();
        if (entries.containsKey(key)) {
            return false;
        }
        if (entries.size() >= CAPACITY && !evictOne()) {
            return false;
        }
        entries.put(key, new Entry(address, source, 0, 0, now));
        return true;
    }

    /** The entry with the most failures and, among those, the oldest sighting, if unprotected. */
    private boolean evictOne() {
        Entry worst = null;
        for (Entry entry : entries.values()) {
            if (protectedAddress.test(entry.address())) {
                continue;
            }
            if (worst == null || entry.failures() > worst.failures()
                    || (entry.failures() == worst.failures() && entry.lastSeen() < worst.lastSeen())) {
                worst = entry;
            }
        }
        if (worst == null) {
            return false;
        }
        entries.remove(worst.address().key());
        return true;
    }

    /**
     * Up to {@code max} addresses worth dialling, best first: fewest failures, then the most
     * recently seen. Addresses matching {@code skip} are left out.
     */
    public synchronized List<PeerAddress> candidates(int max, Predicate<PeerAddress> skip) {
        List<Entry> eligible = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (!skip.test(entry.address())) {
                eligible.add(entry);
            }
        }
        eligible.sort(Comparator.comparingInt(Entry::failures)
                .thenComparing(Comparator.comparingLong(Entry::lastSeen).reversed()));
        List<PeerAddress> out = new ArrayList<>();
        for (Entry entry : eligible) {
            if (out.size() >= max) {
                break;
            }
            out.add(entry.address());
        }
        return out;
    }

    /** Counts a dial. An attempt is not a sighting, so {@code lastSeen} stays as it was. */
    public synchronized void markAttempt(PeerAddress address, long now) {
        update(address, e -> new Entry(e.address(), e.source(), e.attempts() + 1, e.failures(),
                e.lastSeen()));
    }

    /** The address answered: its failures are forgiven and it was seen {@code now}. */
    public synchronized void markSuccess(PeerAddress address, long now) {
        update(address, e -> new Entry(e.address(), e.source(), e.attempts(), 0, now));
    }

    /** The address did not answer. */
    public synchronized void markFailure(PeerAddress address, long now) {
        update(address, e -> new Entry(e.address(), e.source(), e.attempts(), e.failures() + 1,
                e.lastSeen()));
    }

    /** Every entry, in the order the addresses were learned. */
    public synchronized List<Entry> snapshot() {
        return List.copyOf(entries.values());
    }

    public synchronized int size() {
        return entries.size();
    }

    /** Replaces the entry for {@code address}; an address evicted meanwhile is not brought back. */
    private void update(PeerAddress address, UnaryOperator<Entry> change) {
        entries.computeIfPresent(address.key(), (key, entry) -> change.apply(entry));
    }
}

package com.blockchain.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AddressBookTest {

    private static PeerAddress at(int port) {
        return new PeerAddress("127.0.0.1", port);
    }

    @Test
    void evictionTakesTheWorstUnprotectedEntry() {
        AddressBook book = new AddressBook();
        PeerAddress kept = at(1);
        PeerAddress worst = at(2);
        book.neverEvict(kept::equals);
        for (int i = 0; i < AddressBook.CAPACITY; i++) {
            assertTrue(book.add(at(i + 1), "seed", 1_000 + i));
        }
        // The protected address has the most failures; of the rest, two have one failure each
        // and the older sighting goes.
        for (int i = 0; i < 3; i++) book.markFailure(kept, 5_000);
        book.markFailure(worst, 5_000);
        book.markFailure(at(3), 5_000);

        assertTrue(book.add(at(60_000), "manual", 9_000));
        assertEquals(AddressBook.CAPACITY, book.size());
        List<PeerAddress> held = book.snapshot().stream().map(AddressBook.Entry::address).toList();
        assertTrue(held.contains(kept));
        assertFalse(held.contains(worst));
        assertTrue(held.contains(at(3)));

        // With every entry protected, nothing makes room and the add is refused.
        book.neverEvict(address -> true);
        assertFalse(book.add(at(60_001), "manual", 9_000));
        assertEquals(AddressBook.CAPACITY, book.size());
    }

    @Test
    void candidatesSkipAndOrderByFailuresThenRecency() {
        AddressBook book = new AddressBook();
        book.add(at(1), "seed", 100);
        book.add(at(2), "seed", 200);
        book.add(at(3), "seed", 300);
        book.add(at(4), "seed", 400);
        // A known address is not new, and keeps its source.
        assertFalse(book.add(new PeerAddress("127.0.0.1", 1), "127.0.0.1:9", 999));
        assertEquals("seed", book.snapshot().get(0).source());

        book.markAttempt(at(3), 500);
        book.markFailure(at(3), 500);
        PeerAddress skipped = at(4);
        assertEquals(List.of(at(2), at(1), at(3)), book.candidates(10, skipped::equals));
        assertEquals(List.of(at(2), at(1)), book.candidates(2, skipped::equals));

        // A success forgives the failure and counts as the latest sighting.
        book.markSuccess(at(3), 600);
        assertEquals(List.of(at(3), at(2), at(1)), book.candidates(3, skipped::equals));
        AddressBook.Entry entry = book.snapshot().get(2);
        assertEquals(1, entry.attempts());
        assertEquals(0, entry.failures());
        assertEquals(600, entry.lastSeen());
    }
}

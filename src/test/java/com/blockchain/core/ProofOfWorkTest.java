/*
 * Checks that ProofOfWork.mine, searching with two workers, answers an interrupt of its calling
 * thread by throwing IllegalStateException. It also checks that afterwards no live thread named
 * with the "miner-" prefix is left, allowing up to five seconds for them to end.
 */
package com.blockchain.core;

import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

@Timeout(30)
class ProofOfWorkTest {

    /**
     * Any live thread with the prefix counts, including threads from another search running at the
     * same time.
     */
    private static boolean minersRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("miner-") && thread.isAlive());
    }

    @Test
    void anInterruptedSearchStopsItsWorkers() throws InterruptedException {
        // Target 1 is out of reach, so only the interrupt can end this search.
        Block hopeless = Block.create(1, OutPoint.NULL_TX_ID, 0, BigInteger.ONE,
                List.of(Transaction.coinbase(0, 1, ChainParams.forTesting().genesisAddress())));
        AtomicReference<RuntimeException> thrown = new AtomicReference<>();
        Thread caller = new Thread(() -> {
            try {
                ProofOfWork.mine(hopeless, 2);
            } catch (RuntimeException e) {
                thrown.set(e);
            }
        });
        caller.start();
        // The interrupt may land before mine starts waiting; the test expects
        // IllegalStateException either way.
        caller.interrupt();
        caller.join();
        assertInstanceOf(IllegalStateException.class, thrown.get());

        // 5,000,000,000 ns gives workers up to five seconds to notice the stop, polled every 20
        // ms.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (minersRunning() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(minersRunning());
    }
}

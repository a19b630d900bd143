/*
 * Runs SeedMode, the headless node, with options parsed as Main passes them, and checks what it
 * serves, saves and reloads. In the first test, blocks are mined into the seed's chain and a
 * second node syncs them over loopback. The seed is then closed to write the file, and a new seed
 * reads it back. The second test checks the save on close for a genesis-only chain and for a path
 * that cannot be written, judged by the printed lines.
 */
package com.blockchain.cli;

import com.blockchain.core.Blockchain;
import com.blockchain.mining.Miner;
import com.blockchain.model.ChainParams;
import com.blockchain.net.P2PNode;
import com.blockchain.net.PeerAddress;
import com.blockchain.wallet.Wallet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(60)
class SeedModeTest {

    @Test
    void headlessSeedServesItsChainSavesOnCloseAndLoadsItBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("chain.json");
        ChainParams params = ChainParams.forTesting();
        // The same words Main hands over for `--fast --headless --listen=0 --save=FILE`.
        SeedMode.Options options = SeedMode.Options.parse(
                new String[] {"--fast", "--headless", "--listen=0", "--save=" + file});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);

        String tip;
        // The peer is a separate node with its own fresh chain, so it can reach height 3 only by
        // syncing from the seed.
        try (SeedMode seed = new SeedMode(params, options, out);
             P2PNode peer = new P2PNode(new Blockchain(params))) {
            seed.start();
            Miner miner = new Miner(seed.chain(), 1);
            Wallet a = Wallet.create("a");
            // The blocks go straight into seed.chain(), the chain the seed serves.
            for (int i = 0; i < 3; i++) miner.mine(a, 64);
            tip = seed.chain().tip().hash();

            peer.connect(new PeerAddress("127.0.0.1", seed.listeningPort()));
            // Syncing happens in the background, so the loop polls every 50 ms for up to 30
            // seconds; the assertion after it reports a peer that never caught up.
            long deadline = System.currentTimeMillis() + 30_000;
            while (peer.chain().height() < 3 && System.currentTimeMillis() < deadline) Thread.sleep(50);
            assertEquals(tip, peer.chain().tip().hash(), "the peer syncs the seed's chain");

            // The seed is closed here so the file can be checked inside the block; the try then
            // closes it a second time.
            seed.close();
            assertTrue(Files.isRegularFile(file), "close() saves the chain");
        }

        // The same options carry the same --save path, which the new seed loads at start: genesis
        // plus three mined blocks are the four blocks in its messages.
        try (SeedMode again = new SeedMode(params, options, out)) {
            again.start();
            assertEquals(3, again.chain().height());
            assertEquals(tip, again.chain().tip().hash());
        }
        String output = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("loaded 4 blocks from " + file), output);
        assertTrue(output.contains("seed up: 4 blocks"), output);
    }

    @Test
    void closeSaysSavedOnlyWhenTheFileHoldsTheChain(@TempDir Path dir) throws Exception {
        ChainParams params = ChainParams.forTesting();
        Path fresh = dir.resolve("fresh.json");
        // fresh.json is a regular file by the time this path is used, so nothing can be created
        // beneath it and the save fails.
        Path blocked = dir.resolve("fresh.json").resolve("chain.json");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        // A node that never moved past genesis still leaves a file behind it.
        try (SeedMode seed = new SeedMode(params,
                SeedMode.Options.parse(new String[] {"--listen=0", "--save=" + fresh}), out)) {
            seed.start();
        }
        assertTrue(Files.isRegularFile(fresh), "the genesis-only chain is saved");
        // A save that fails is a warning, never a "saved" line.
        try (SeedMode seed = new SeedMode(params,
                SeedMode.Options.parse(new String[] {"--listen=0", "--save=" + blocked}), out)) {
            seed.start();
        }
        String output = bytes.toString(StandardCharsets.UTF_8);
        // Only the first seed prints a saved line; the second prints the warning and no saved line
        // for its own path.
        assertTrue(output.contains("saved 1 blocks to " + fresh), output);
        assertTrue(output.contains("warning: cannot save the chain"), output);
        assertFalse(output.contains("saved 1 blocks to " + blocked), output);
    }
}

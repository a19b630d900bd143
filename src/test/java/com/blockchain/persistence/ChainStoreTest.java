/*
 * Round-trips a mined chain through ChainStore. Six blocks after genesis, one of them carrying a
 * transfer to bob, are saved to a temporary file and loaded back. The block hashes, in order, and
 * alice's balance must match. The file's first brace is then changed to a bracket, and load must
 * fail with an IOException whose message starts with "chain file is malformed".
 */
package com.blockchain.persistence;

import com.blockchain.core.Blockchain;
import com.blockchain.mining.Miner;
import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.wallet.Wallet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChainStoreTest {

    @Test
    void savedChainLoadsBackBlockForBlockAndMalformedFileIsRefused(@TempDir Path dir) throws IOException {
        Blockchain chain = new Blockchain(ChainParams.forTesting());
        Miner miner = new Miner(chain, 1);
        Wallet alice = Wallet.create("alice");
        for (int i = 0; i < 5; i++) {
            miner.mine(alice, 64);
        }
        // The transfer waits in the mempool and enters the chain only with the next mined block,
        // so the saved file holds a non-coinbase transaction.
        chain.submitTransaction(alice.createTransaction(chain.utxos(), Wallet.create("bob").address(),
                100_000, 1_000, chain.nextHeight(), chain.params()));
        miner.mine(alice, 64);

        ChainStore store = new ChainStore();
        Path file = dir.resolve("chain.json");
        store.save(file, chain);
        Blockchain loaded = store.load(file);
        // Comparing the full hash list in order checks each block and its position, not just the
        // tip.
        assertEquals(chain.blocks().stream().map(Block::hash).toList(),
                loaded.blocks().stream().map(Block::hash).toList());
        assertEquals(chain.utxos().balanceOf(alice.address()), loaded.utxos().balanceOf(alice.address()));

        // Replacing only the first brace breaks the file's structure, and load must report this as
        // an IOException rather than some other error.
        Files.writeString(file, Files.readString(file).replaceFirst("\\{", "["));
        IOException e = assertThrows(IOException.class, () -> store.load(file));
        assertTrue(e.getMessage().startsWith("chain file is malformed"), e.getMessage());
    }
}

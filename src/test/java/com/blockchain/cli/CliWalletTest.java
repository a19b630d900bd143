/*
 * Exercises the shell's wallet commands through Shell.session: balances, payments, key imports,
 * keystore files and the demo. It also checks the miner directly against a chain whose clock never
 * moves. Each session builds a new Cli on the test parameters, so every balance shown follows only
 * from the mining in that session's own script.
 */
package com.blockchain.cli;

import com.blockchain.core.Blockchain;
import com.blockchain.mining.Miner;
import com.blockchain.model.ChainParams;
import com.blockchain.wallet.Wallet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.blockchain.cli.Shell.assertContains;
import static com.blockchain.cli.Shell.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(120)
class CliWalletTest {


    @Test
    void minedSubsidyShowsAsConfirmedAndOnlyMatureOutputsAsSpendable() throws IOException {
        String output = session("wallet new a", "mine 5", "balance");
        // Five coinbases at heights 1..5; at height 6 only those with 3 confirmations are mature.
        assertContains(output, "mined block 5 ");
        // 250 is five coinbases of 50 each; 150 is the three of them old enough to spend.
        assertContains(output, "a: confirmed 250.00000000, spendable now 150.00000000");
    }

    @Test
    void paymentReachesTheRecipientAndOverspendingIsRefused() throws IOException {
        String bob = Wallet.fromPrivateKey("bob", "07").address();
        // The script selects alice before sending, so the payment, the next mine and the final
        // overspend all act for her.
        String output = session("wallet new alice", "mine 5", "wallet import bob 07", "wallet use alice",
                "send " + bob + " 10", "mempool", "mine", "balance bob", "balance alice",
                "send " + bob + " 1000");
        assertContains(output, "mempool: 1 transaction(s)");
        // The miner's coinbase collects the fee on top of the subsidy.
        assertContains(output, "reward=50.00001000");
        assertContains(output, "bob: confirmed 10.00000000, spendable now 10.00000000");
        // Six subsidies, less the payment; the fee came back to alice as the miner, change included.
        assertContains(output, "alice: confirmed 290.00000000");
        // 1000 is more than alice holds, so send refuses and reports how much she can spend.
        assertContains(output, "error: insufficient funds: alice can spend");

        // Three keys that the import refuses, each in its own command, so each must print its own
        // error.
        String refused = session("wallet import x zz", "wallet import y 00",
                "wallet import z fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141");
        // split with limit -1 keeps empty trailing pieces, so pieces minus one is the count of
        // "error: " occurrences, which must be exactly 3.
        assertEquals(3, refused.split("error: ", -1).length - 1, refused);
    }

    @Test
    void keystoreRestoresTheWalletAndRefusesWrongPassphraseOrAlteredFile(@TempDir Path dir)
            throws IOException {
        Path file = dir.resolve("a.key.json");
        // The passphrase line follows wallet save twice, and the shell reads both lines as input
        // to the save.
        String saved = session("wallet new a", "wallet save a " + file, "correct horse battery", "correct horse battery");
        Matcher created = Pattern.compile("created wallet 'a' -> (\\w+)").matcher(saved);
        assertTrue(created.find(), saved);
        String address = created.group(1);
        assertContains(saved, "saved wallet 'a' -> " + file);

        // Loading reports the name and address that the file records and, with the right
        // passphrase, unlocks to the address the wallet was created with.
        String loaded = session("wallet load " + file, "correct horse battery", "wallet info");
        assertContains(loaded, "keystore holds wallet 'a' -> " + address);
        assertContains(loaded, "unlocked wallet 'a' -> " + address);

        // The same file with a wrong passphrase must fail to unlock.
        assertContains(session("wallet load " + file, "wrong"), "error: cannot unlock");

        // Renaming the wallet in the file breaks the associated data, even with the right passphrase.
        Path renamed = dir.resolve("b.key.json");
        Files.writeString(renamed, Files.readString(file).replace("\"a\"", "\"b\""));
        String altered = session("wallet load " + renamed, "correct horse battery");
        assertContains(altered, "keystore holds wallet 'b'");
        assertContains(altered, "error: cannot unlock");

        Path notKeystore = dir.resolve("chain.json");
        // A chain-file-shaped JSON object, which wallet load must reject as not a keystore instead
        // of reading it.
        Files.writeString(notKeystore, "{\"format\": 2, \"blocks\": []}");
        assertContains(session("wallet load " + notKeystore), "io error: " + notKeystore + " is not a keystore");
    }

    @Test
    void demoRunsToAValidChain() throws IOException {
        String output = session("demo");
        assertContains(output, "bob 120.00000000");
        assertContains(output, "chain is valid");
    }

    @Test
    void minerDatesBlocksPastTheMedianWhenTheClockLags() {
        ChainParams params = ChainParams.forTesting();
        // A clock stuck at the genesis time would give every block a time the chain refuses.
        Clock stuck = Clock.fixed(Instant.ofEpochSecond(params.genesisTime()), ZoneOffset.UTC);
        // The chain takes its clock from the caller, here a fixed one, so every time the miner
        // reads is the genesis time.
        Blockchain chain = new Blockchain(params, stuck);
        Miner miner = new Miner(chain, 2);
        Wallet wallet = Wallet.create("m");
        for (int i = 0; i < 4; i++) {
            Miner.MiningResult result = miner.mine(wallet, 64);
            // Each of the four blocks must still carry a time after genesis, though the clock
            // never advances.
            assertTrue(result.block().time() > params.genesisTime(), "block time");
        }
        assertEquals(4, chain.height());
        // Four subsidies of 50 coins each, counted in base units through coin().
        assertEquals(200 * params.coin(), wallet.balance(chain.utxos()));
    }
}

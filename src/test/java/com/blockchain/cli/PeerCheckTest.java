/*
 * Runs PeerCheck as Main does, in both its parse-only and probing forms, and checks the text and
 * exit code it produces. run() parses the arguments with Options.parse and calls parseOnly or run
 * depending on the probe flag. It joins the code and the printed output with line breaks
 * normalised, so expected reports compare as plain strings. The second test probes a live node and
 * a closed port, writes the seed list, and reloads it under this chain's parameters and under
 * another chain's.
 */
package com.blockchain.cli;

import com.blockchain.core.Blockchain;
import com.blockchain.json.Json;
import com.blockchain.mining.Miner;
import com.blockchain.model.ChainParams;
import com.blockchain.net.P2PNode;
import com.blockchain.net.PeerAddress;
import com.blockchain.net.SeedList;
import com.blockchain.wallet.Wallet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(60)
class PeerCheckTest {

    private static final ChainParams PARAMS = ChainParams.forTesting();

    @TempDir
    Path dir;

    /** Runs one check the way Main does and returns its exit code followed by what it printed. */
    private static String run(boolean probe, String... args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PeerCheck check = new PeerCheck(PARAMS, PeerCheck.Options.parse(args, probe),
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        int code = probe ? check.run() : check.parseOnly();
        // Replacing the platform line separator with \n keeps the expected strings the same on
        // every OS.
        return code + "\n" + bytes.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    @Test
    void parsePeersPrintsFlagsThenFileEntriesAsDialled() throws IOException {
        Path file = dir.resolve("peers.txt");
        // The file mixes a comment line, blank and whitespace-only lines, a trailing comment and a
        // bare IPv6 address; only the two addresses survive.
        Files.writeString(file, "# seeds\n\n  10.0.0.1:9000  # trailing\n   \n2001:db8::1:9735\n");
        // Flag peers come first in their given order, then file entries, and IPv6 hosts are
        // printed in brackets before the port.
        assertEquals("0\n127.0.0.1:9000\n[::1]:9001\n10.0.0.1:9000\n[2001:db8::1]:9735\n",
                run(false, "--fast", "--parse-peers", "--peer=127.0.0.1:9000", "--peer=[::1]:9001",
                        "--peer-file=" + file));

        // nothing to parse is fine, nothing to probe is a mistake; a bad line names its file
        Files.writeString(file, "# none yet\n");
        // A file holding only a comment parses to code 0 and no addresses.
        assertEquals("0\n", run(false, "--parse-peers", "--peer-file=" + file));
        assertThrows(IllegalArgumentException.class,
                () -> PeerCheck.Options.parse(new String[] {"--check-peers", "--peer-file=" + file}));
        // A line with no port; the error message begins with the file path so the bad entry can be
        // located.
        Files.writeString(file, "10.0.0.1\n");
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> PeerCheck.Options.parse(new String[] {"--peer-file=" + file}, false))
                .getMessage().startsWith(file + ": '10.0.0.1' is not host:port"));
    }

    @Test
    void checkPeersReportsTheHeightOfALiveNodeAndWritesSeedsOnlyThisChainLoads() throws IOException {
        int closed;
        // Binding port 0 and closing the socket at once leaves a loopback port with nothing
        // listening, the one peer expected to fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        Path seeds = dir.resolve("seeds.json");
        Blockchain chain = new Blockchain(PARAMS);
        Miner miner = new Miner(chain, 1);
        // Two mined blocks put the node at height 2, which the report must show for the live peer.
        miner.mine(Wallet.create("m"), 0);
        miner.mine(Wallet.create("m"), 0);
        int port;
        try (P2PNode node = new P2PNode(chain)) {
            port = node.listen(0);
            String live = "--peer=127.0.0.1:" + port;
            String report = run(true, "--check-peers", live, "--peer=127.0.0.1:" + closed,
                    "--write-seeds=" + seeds);
            // One failing address makes the exit code 1; the live peer's ok line comes first, as
            // it was the first --peer given.
            assertTrue(report.startsWith("1\n  ok    127.0.0.1:" + port), report);
            assertTrue(report.contains(" height 2 "), report);
            assertTrue(report.contains("  fail  127.0.0.1:" + closed + " "), report);
            // Only the answering address is written, so the new list gets exactly one entry.
            assertTrue(report.contains("wrote 1 address(es) to " + seeds + " (1 added, 0 kept, 0 dropped)"), report);

            // every address answering is exit 0, and a second write keeps what was there
            report = run(true, "--check-peers", live, "--write-seeds=" + seeds);
            assertTrue(report.startsWith("0\n") && report.contains("(0 added, 1 kept, 0 dropped)"), report);
        }
        // After the node has closed, the file loaded under this chain's parameters still holds
        // just the live address.
        assertEquals(List.of(new PeerAddress("127.0.0.1", port)), SeedList.load(seeds, PARAMS).addresses());
        // The list records the chain it belongs to, so loading it with the standard parameters is
        // refused.
        assertTrue(assertThrows(IOException.class, () -> SeedList.load(seeds, ChainParams.standard()))
                .getMessage().startsWith("seed list belongs to chain "));
        // a malformed field is an unreadable list like any other, which callers report and carry on
        assertThrows(IOException.class, () -> SeedList.parse(Json.parseObject("{\"format\": \"one\"}"), PARAMS));
    }
}

/*
 * Drives the shell through scripted sessions on the test chain to check saving, loading and the
 * inspection commands. Its own session helper, unlike Shell.session, hands out lines one at a
 * time. It fills the {tx} and {prefix} placeholders from what the shell has printed so far, so a
 * later command can name a transaction or block that exists only once earlier commands have run.
 * last() pulls the newest match of a pattern from that output. The tests check that a saved chain
 * loads and validates in a new shell, that a tampered file is refused, and what each inspection
 * command prints.
 */
package com.blockchain.cli;

import com.blockchain.core.Genesis;
import com.blockchain.model.ChainParams;
import com.blockchain.wallet.Wallet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.blockchain.cli.Shell.assertContains;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(120)
class CliChainTest {

    /**
     * Runs one shell session on the test chain. In a line, {tx} stands for the last transaction
     * queued so far and {prefix} for a short prefix, with a letter in it, of the last block hash shown.
     */
    private static String session(String... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        Iterator<String> script = List.of(lines).iterator();
        // The reader wraps nothing, and its readLine serves the script; because it runs only when
        // the shell asks for its next line, the output buffer already holds everything that
        // earlier commands printed.
        BufferedReader in = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                if (!script.hasNext()) {
                    // Returning null is end of input, which ends the session.
                    return null;
                }
                String line = script.next();
                String printed = bytes.toString(StandardCharsets.UTF_8);
                if (line.contains("{tx}")) {
                    line = line.replace("{tx}", last(printed, "queued (\\w+)"));
                }
                // The prefix starts at 10 characters and grows until it holds a non-digit, so the
                // shell cannot read it as a height: for a hash starting 0000123456ab, the first
                // ten are all digits and the loop stops at 11, giving 0000123456a.
                if (line.contains("{prefix}")) {
                    String hash = last(printed, "hash: +(\\w{64})");
                    int end = 10;
                    while (hash.substring(0, end).chars().allMatch(Character::isDigit)) {
                        end++;
                    }
                    line = line.replace("{prefix}", hash.substring(0, end));
                }
                return line;
            }
        };
        new Cli(ChainParams.forTesting(), 1, out).run(in);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * The loop keeps only the last match, so after several queued or mined lines it returns the
     * newest; with no match at all, the test fails and shows the full text.
     */
    private static String last(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        String found = null;
        while (matcher.find()) {
            found = matcher.group(1);
        }
        assertTrue(found != null, () -> "no '" + regex + "' in:\n" + text);
        return found;
    }

    @Test
    void savedChainLoadsInAFreshShellAndATamperedOneIsRefused(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("f.json");
        // Genesis plus four mined blocks makes the five blocks that the save and the later
        // validate report.
        String saved = session("wallet new a", "mine 4", "save " + file);
        assertContains(saved, "saved 5 blocks to " + file.toAbsolutePath());
        // The tip hash mined in this session must reappear as the tip of the session that loads
        // the file.
        String tip = last(saved, "mined block 4 (\\w+)");

        String loaded = session("load " + file, "validate");
        assertContains(loaded, "loaded 5 blocks from " + file.toAbsolutePath());
        assertContains(loaded, "tip " + tip);
        assertContains(loaded, " at height 4");
        assertContains(loaded, "chain is valid: 5 blocks");

        // Block 1's coinbase pays itself more than the subsidy; the session keeps its own chain.
        Path tampered = Files.writeString(dir.resolve("tampered.json"),
                Files.readString(file).replaceFirst("(?s)(\"value\": 5000000000.*?)\"value\": 5000000000",
                        "$1\"value\": 9000000000"));
        // The edit keeps everything up to the first matching value field as $1 and rewrites only
        // the next one, with (?s) letting the lazy .*? cross lines; loading the result must fail
        // validation.
        String refused = session("load " + tampered, "chain");
        assertContains(refused, "io error: chain file failed validation");
        // The chain listing must have no row for height 1, showing the refused file was not
        // adopted.
        assertFalse(refused.contains("\n1       "), refused);
    }

    @Test
    void inspectionShowsWhatTheChainHolds() throws IOException {
        // Built from a fixed private key, so bob's address is the same on every run and can be
        // matched in the output.
        String bob = Wallet.fromPrivateKey("bob", "07").address();
        // The first tx {tx} runs while the payment waits in the mempool, and the second runs after
        // the next mine confirms it at height 4; block {prefix} is filled from the last full hash
        // printed, which block 4 has just shown.
        String output = session("wallet new a", "mine 3", "send " + bob + " 10", "tx {tx}", "mine",
                "tx {tx}", "chain", "block 1", "block 4", "block {prefix}", "block 99", "tx ab12",
                "supply", "params", "validate");
        assertContains(output, "type:    TRANSFER  (in the mempool)");
        assertContains(output, "type:    TRANSFER  (confirmed at height 4)");
        assertContains(output, "  10.00000000 -> " + bob);
        // The listing row for height 4 shows a 16-character hash prefix and the count 2, for the
        // coinbase plus the payment.
        assertTrue(output.matches("(?s).*\n4 +\\w{16}… +2 .*"), output);
        assertContains(output, "height:      1\n");
        assertContains(output, "meets target: true");
        // block 4 and block {prefix} print the same block, with the payment in it.
        assertTrue(output.split("height:      4\n", -1).length == 3, output);
        assertContains(output, last(output, "queued (\\w+)") + "  TRANSFER");
        assertContains(output, "no block matches '99'");
        assertContains(output, "transaction not found: ab12");
        assertContains(output, "mined supply:   250.00000000");
        assertContains(output, "coinbase mature: 3 blocks");
        assertContains(output, "genesis hash:   " + Genesis.block(ChainParams.forTesting()).hash());
        assertContains(output, "chain is valid: 5 blocks");
    }
}

/*
 * Runs the ceremony command through the scripted shell to write a genesis file from a JSON spec,
 * then loads that file back and boots Main on it. The first test ties three views together by the
 * genesis hash: the one the ceremony prints, the one GenesisSpec.load rebuilds, and the one the
 * started node reports. The second test feeds a spec with an unknown field, one with an
 * out-of-range limit and one that is not JSON. It also runs a second ceremony onto an existing
 * output and loads two hand-edited copies, and expects each of these to be refused.
 */
package com.blockchain.cli;

import com.blockchain.core.GenesisSpec;
import com.blockchain.crypto.Address;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.blockchain.cli.Shell.assertContains;
import static com.blockchain.cli.Shell.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(120)
class CliCeremonyTest {

    /** An easy limit (about 64 hashes), so the proof search takes a moment. */
    private static final String SPEC = "{\"note\": \"test chain\", \"powLimitBits\": 250, \"coinbaseMaturity\": 3,"
            + " \"genesisAddress\": \"" + Address.fromSeed("ceremony test") + "\"}";


    @Test
    void ceremonyFileLoadsToTheSameGenesisAndStartsANode(@TempDir Path dir) throws IOException {
        Path spec = Files.writeString(dir.resolve("spec.json"), SPEC);
        Path file = dir.resolve("out.json");
        String output = session("ceremony " + spec + " " + file);
        assertContains(output, "proving the genesis block at 2^250");
        // The hash is taken from the printed report, not from the file, so the comparisons below
        // show that the file reproduces what the ceremony announced.
        Matcher hash = Pattern.compile("genesis hash: +(\\w{64})").matcher(output);
        assertTrue(hash.find(), output);
        assertContains(output, "wrote " + file);

        // load rebuilds the genesis block from the recorded parameters, so matching the printed
        // hash shows the parameters survive the round trip.
        GenesisSpec.Ceremony loaded = GenesisSpec.load(file);
        assertEquals(hash.group(1), loaded.genesis().hash());
        assertEquals(3, loaded.params().coinbaseMaturity());
        assertEquals("test chain", loaded.note());

        // Started the way an operator would: Main reads the file and the shell runs on it.
        InputStream stdin = System.in;
        // The process-wide streams are swapped so Main reads one params command and then end of
        // input; the finally block restores them so later tests print to the real console.
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("params\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
            Main.main(new String[] {"--genesis=" + file, "--threads=1"});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        String started = bytes.toString(StandardCharsets.UTF_8);
        assertContains(started, "Parameters: ceremony " + file);
        // The startup line shows a 12-character prefix of the hash, and the params command prints
        // it in full.
        assertContains(started, "genesis " + hash.group(1).substring(0, 12));
        assertContains(started, "genesis hash:   " + hash.group(1));
    }

    @Test
    void badSpecsExistingOutputAndEditedFilesAreRefused(@TempDir Path dir) throws IOException {
        Path typo = Files.writeString(dir.resolve("typo.json"), "{\"powLimitBits\": 250, \"powLimtBits\": 3}");
        Path range = Files.writeString(dir.resolve("range.json"), "{\"powLimitBits\": 256}");
        Path notJson = Files.writeString(dir.resolve("not.json"), "{powLimitBits");
        Path none = dir.resolve("none.json");
        // All three bad specs run in one session against the same output path, and none of them
        // may create that file, which the check after the messages confirms.
        String refused = session("ceremony " + typo + " " + none, "ceremony " + range + " " + none,
                "ceremony " + notJson + " " + none);
        assertContains(refused, "error: unknown ceremony field 'powLimtBits'");
        assertContains(refused, "error: powLimitBits must be between 1 and 255, got 256");
        assertContains(refused, "error: " + notJson + " is not a ceremony specification");
        assertFalse(Files.exists(none));

        Path spec = Files.writeString(dir.resolve("spec.json"), SPEC);
        Path file = dir.resolve("out.json");
        // The first run writes the file; the second names the same output and must refuse rather
        // than replace it.
        String twice = session("ceremony " + spec + " " + file, "ceremony " + spec + " " + file);
        assertContains(twice, "refusing to overwrite " + file);
        String original = Files.readString(file);

        // A parameter the block commits to, then the recorded hash itself.
        Path retimed = Files.writeString(dir.resolve("retimed.json"),
                original.replaceFirst("\"genesisTime\": \\d+", "\"genesisTime\": 1700000001"));
        // genesisTime is a field the block commits to, so load refuses the edited file even though
        // its recorded hash is untouched.
        assertThrows(IOException.class, () -> GenesisSpec.load(retimed));
        // The first character of the recorded hash becomes f while the parameters stay intact, and
        // the error message names the mismatch between the two.
        Path rehashed = Files.writeString(dir.resolve("rehashed.json"),
                original.replaceFirst("\"hash\": \"\\w", "\"hash\": \"f"));
        IOException mismatch = assertThrows(IOException.class, () -> GenesisSpec.load(rehashed));
        assertContains(mismatch.getMessage(), "does not match its parameters");
    }
}

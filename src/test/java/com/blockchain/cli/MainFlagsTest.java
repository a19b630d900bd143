/*
 * Checks how Main screens its command-line flags: a child JVM shows the exit code and error text
 * for a mistyped flag, and direct calls to rejectUnknownFlags show which peer flags it accepts in
 * which modes.
 */
package com.blockchain.cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(60)
class MainFlagsTest {

    @Test
    void aMistypedFlagIsOneErrorLineAndExitCodeTwoEvenBesideHelp() throws Exception {
        // A separate JVM, started from the same java.home with Main's own class path, lets the
        // test read the exit code and both output streams without Main ending the test process.
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                Main.class.getName(), "--hlep", "--help").start();
        // The bounded wait turns a Main that never exits into a failed assertion instead of a
        // hang.
        assertTrue(java.waitFor(30, TimeUnit.SECONDS), "Main did not exit");
        String err = new String(java.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // The unknown flag wins over the --help after it: code 2, one error line on stderr, and
        // nothing on stdout.
        assertEquals(2, java.exitValue());
        assertEquals("error: unknown option '--hlep'; run with --help for the list this jar accepts",
                err.strip());
        assertEquals("", new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void peerFlagsAreRefusedOutsideTheCheckingModesOnly() {
        // --peer-file is named for itself, not caught as the --peer it starts with
        assertEquals("--peer-file only means something with --check-peers", assertThrows(
                IllegalArgumentException.class,
                () -> Main.rejectUnknownFlags(new String[] {"--fast", "--headless", "--peer-file=p.txt"}))
                .getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> Main.rejectUnknownFlags(new String[] {"--replace-seeds"}));
        // With --parse-peers present, every peer flag is accepted, --timeout and --write-seeds
        // included.
        assertDoesNotThrow(() -> Main.rejectUnknownFlags(new String[] {
            "--parse-peers", "--peer=127.0.0.1:1", "--peer-file=p.txt", "--timeout=3", "--write-seeds=s"}));
        // values and positional words are not flag names
        assertDoesNotThrow(() -> Main.rejectUnknownFlags(new String[] {"--threads=2", "--genesis", "g.json"}));
    }
}

package com.blockchain.cli;

import com.blockchain.model.ChainParams;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs scripted shell sessions for the shell's tests. */
final class Shell {

    private Shell() {
    }

    /** Runs one shell session on the test chain and returns everything it printed. */
    static String session(String... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        new Cli(ChainParams.forTesting(), 1, out)
                .run(new BufferedReader(new StringReader(String.join("\n", lines) + "\n")));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static void assertContains(String output, String expected) {
        assertTrue(output.contains(expected), () -> "expected '" + expected + "' in:\n" + output);
    }
}

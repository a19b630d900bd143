package com.blockchain.cli;

import com.blockchain.core.Genesis;
import com.blockchain.core.GenesisSpec;
import com.blockchain.model.ChainParams;
import com.blockchain.net.Wire;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Entry point. With no options you get the interactive operator shell; with
 * flags you get something a computer can start too — see {@link SeedMode} for
 * the headless node and {@link PeerCheck} for probing addresses before trusting
 * them.
 */
public final class Main {

    private Main() {}

    /** Every flag this build understands; anything else is a typo and must not parse as a setting. */
    private static final Set<String> KNOWN_FLAGS = Set.of(
        "--help", "--fast", "--genesis", "--threads", "--headless", "--listen", "--seed",
        "--seeds", "--api", "--save", "--save-every", "--check-peers", "--parse-peers", "--peer", "--peer-file",
        "--timeout", "--write-seeds", "--replace-seeds");

    public static void main(String[] args) throws IOException {
        try {
            run(args);
        } catch (IllegalArgumentException e) {
            // A mistyped flag or an unreadable genesis file is the operator's mistake, not a bug:
            // one clear line and a usual "wrong usage" exit code, not a stack trace.
            System.err.println("error: " + e.getMessage());
            // Exit code 2 marks wrong usage. Only IllegalArgumentException lands here; an
            // IOException from a chain or seed file still ends in a stack trace.
            System.exit(2);
        }
    }

    private static void run(String[] args) throws IOException {
        // This runs before the --help check, so `--hlep --help` is refused instead of printing
        // help and hiding the typo.
        rejectUnknownFlags(args);
        if (List.of(args).contains("--help")) { usage(); return; }

        // The same parsing the shell itself uses, so `--fast --threads=2` (or `--threads=2 --fast`)
        // means exactly one thing no matter where it was typed.
        List<String> flags = Cli.flags(args);

        boolean fast = flags.contains("--fast");
        String genesisFile = value(args, "--genesis");
        if (fast && genesisFile != null) {
            throw new IllegalArgumentException("--fast and --genesis describe different chains");
        }
        ChainParams params = fast ? ChainParams.forTesting() : ChainParams.standard();
        String description = fast ? "fast" : "standard";
        if (genesisFile != null) {
            // A ceremony file replaces the standard parameters outright; --fast cannot reach this
            // line because of the check above.
            params = GenesisSpec.load(Path.of(genesisFile)).params();
            description = "ceremony " + genesisFile;
        }
        int threads = Cli.parseThreads(args);
        // The genesis hash prefix and the network magic both come from the parameters, so two
        // nodes whose start lines disagree here are on different chains.
        System.out.println("Parameters: " + description
            + " (block time " + params.targetBlockTimeSeconds() + "s, mining threads " + threads
            + ", genesis " + Genesis.block(params).hash().substring(0, 12)
            + ", magic " + hex(Wire.magic(params)) + ")");

        // Address parsing first, alone: it never opens a socket, so a typo in an address is
        // caught here before anything else starts.
        if (flags.contains("--parse-peers")) {
            if (flags.contains("--check-peers") || flags.contains("--headless")) {
                throw new IllegalArgumentException("--parse-peers only parses; it cannot be combined with --check-peers or --headless");
            }
            // Peers are optional here: an empty --peer-file prints nothing and still exits 0.
            PeerCheck check = new PeerCheck(params, PeerCheck.Options.parse(args, false), System.out);
            // Neither exit returns, so a probing mode never falls through to the headless node or
            // the shell below.
            System.exit(check.parseOnly());
        }

        // Probing next, for the same reason: it answers a question about addresses and then stops.
        if (flags.contains("--check-peers")) {
            if (flags.contains("--headless")) {
                throw new IllegalArgumentException("--check-peers and --headless do different things");
            }
            PeerCheck check = new PeerCheck(params, PeerCheck.Options.parse(args), System.out);
            // Exit status is 1 if any address failed and 0 only when every one answered.
            System.exit(check.run());
        }

        if (flags.contains("--headless")) {
            runHeadless(params, args);
        } else {
            Cli.start(params, threads);
        }
    }

    /**
     * An unrecognized `--flag` is almost always a typo, and silently ignoring it is dangerous:
     * a setting that never bound leaves a node that is alive while not doing what was asked.
     * Inputs that are not flags (a positional file argument, say) are left alone.
     */
    static void rejectUnknownFlags(String[] args) {
        // Peer-checking flags are real, but inert elsewhere, so outside those modes they are refused.
        List<String> words = Arrays.asList(args);
        // In a checking mode the peer flags are allowed through, and the loop below checks only
        // that the names exist.
        boolean checking = words.contains("--check-peers") || words.contains("--parse-peers");
        if (!checking) {
            for (String arg : args) {
                // `--peer-file` must not slip past this by being a prefix of it.
                for (String peerFlag : new String[] {"--peer", "--peer-file", "--timeout", "--write-seeds", "--replace-seeds"}) {
                    if (arg.equals(peerFlag) || arg.startsWith(peerFlag + "=")) {
                        throw new IllegalArgumentException(peerFlag + " only means something with --check-peers");
                    }
                }
            }
        }
        for (String arg : args) {
            // Positional arguments are not checked at all.
            if (!arg.startsWith("--")) continue;
            int eq = arg.indexOf('=');
            // `--threads=2` is looked up as `--threads`; a bare `--api` is looked up as itself.
            String name = eq < 0 ? arg : arg.substring(0, eq);
            if (!KNOWN_FLAGS.contains(name)) {
                throw new IllegalArgumentException("unknown option '" + name
                    + "'; run with --help for the list this jar accepts");
            }
        }
    }

    private static void usage() {
        for (String line : new String[] {
            "usage: java -jar zamcoin-1.1.0.jar [options]",
            "",
            "  (no options)          the interactive shell",
            "  --fast                low-difficulty demo parameters",
            "  --genesis=FILE        parameters from a genesis ceremony",
            "  --threads=N           mining threads (default one per core)",
            "  --headless            run as a seed: no shell, no stdin, stop with SIGTERM",
            "    --listen=PORT       peer port (default 9000)",
            "    --seed=HOST:PORT    peer to dial at start (repeatable)",
            "    --seeds=FILE        seed list file",
            "    --api[=PORT]        read-only explorer API, loopback only (default 8080)",
            "    --save=FILE         chain file to load and to save on a timer",
            "    --save-every=N      seconds between saves (default 60, minimum 5)",
            "  --parse-peers         print addresses as this node would dial them, without dialling",
            "    --peer=HOST:PORT    address to parse (repeatable)",
            "    --peer-file=FILE    file of addresses, one per line, # for comments",
            "  --check-peers         probe addresses and say whether they are seeds for this chain",
            "    --peer=HOST:PORT    address to probe (repeatable)",
            "    --peer-file=FILE    file of addresses, one per line, # for comments",
            "    --timeout=SECONDS   how long one probe may take (default 10)",
            "    --write-seeds=FILE  add the addresses that answered to a seed list",
            "    --replace-seeds     with --write-seeds, drop entries that did not answer",
            "  --help                this text",
        }) System.out.println(line);
    }

    private static void runHeadless(ChainParams params, String[] args) throws IOException {
        SeedMode.Options options = SeedMode.Options.parse(args);
        // try-with-resources also closes the node if start() throws or the wait is interrupted.
        // Because close() is idempotent, this close and the hook's close can both run.
        try (SeedMode seed = new SeedMode(params, options, System.out)) {
            seed.start();
            // On SIGTERM, close() is what saves the chain and closes the listening socket,
            // so a deploy is not a crash.
            Runtime.getRuntime().addShutdownHook(new Thread(seed::close, "seed-shutdown"));
            seed.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the JVM's own shutdown still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Value of a `--flag=...` or `--flag value` option across the whole argument list, regardless of
     * position. Refuses, rather than guesses, when a bare flag is last or followed by another
     * `--flag`; returns null when the flag is absent.
     */
    private static String value(String[] args, String flag) {
        for (int i = 0; i < args.length; i++) {
            // `--genesis=chain.json` yields `chain.json`: the substring starts one character past
            // the flag, after the '='.
            if (args[i].startsWith(flag + "=")) return args[i].substring(flag.length() + 1);
            if (args[i].equals(flag)) {
                // `--genesis --fast` is refused: a following `--` word is never taken as the path.
                if (i + 1 < args.length && !args[i + 1].startsWith("--")) return args[i + 1];
                throw new IllegalArgumentException(flag + " needs a file path");
            }
        }
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte prints its unsigned value in two digits, so (byte) -1 prints "ff" and 10
        // prints "0a".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

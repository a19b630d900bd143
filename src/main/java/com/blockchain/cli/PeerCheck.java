package com.blockchain.cli;

import com.blockchain.core.Blockchain;
import com.blockchain.model.ChainParams;
import com.blockchain.net.P2PNode;
import com.blockchain.net.Peer;
import com.blockchain.net.PeerAddress;
import com.blockchain.net.SeedList;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Networking checks an operator runs from a terminal, without a node: "which of these addresses would
 * this node actually reach?" (`--parse-peers`) and "which of these are seeds for my chain?"
 * ({@code --check-peers}).
 *
 * <p>{@code --check-peers} is not a ping: it opens a real connection, waits for the handshake to
 * complete, learns the other side's height, and disconnects.
 */
public final class PeerCheck {

    public static final int DEFAULT_TIMEOUT_SECONDS = 10;

    /** One address, probed. */
    public record Result(PeerAddress address, boolean ok, int height, String agent, int listenPort,
                         String problem) {}

    /** Parsed command line for {@code --check-peers}. */
    public record Options(List<PeerAddress> peers, int timeoutSeconds, Path writeSeeds, boolean replace) {

        public static Options parse(String[] args) {
            return parse(args, true);
        }

        /**
         * @param requirePeers false for {@code --parse-peers}, which may legitimately have nothing to
         *                     say (an empty file is a valid input), unlike probing where "nothing" is
         *                     a mistake worth one clear line.
         */
        public static Options parse(String[] args, boolean requirePeers) {
            List<PeerAddress> peers = new ArrayList<>();
            int timeout = DEFAULT_TIMEOUT_SECONDS;
            Path writeSeeds = null;
            boolean replace = false;
            for (String arg : args) {
                // Both modes share this parser, so each mode's own flag is skipped here.
                if (arg.equals("--check-peers") || arg.equals("--parse-peers")) {
                    // the mode itself, already chosen
                } else if (arg.startsWith("--peer=")) {
                    // PeerAddress.parse is the same parser --seed uses, so an address this refuses
                    // is one the node would have refused too.
                    peers.add(PeerAddress.parse(value(arg, "--peer")));
                } else if (arg.startsWith("--peer-file=")) {
                    // Addresses from files and from --peer flags end up in argument order,
                    // duplicates included; checkAll removes duplicates later.
                    peers.addAll(readPeerFile(Path.of(value(arg, "--peer-file"))));
                } else if (arg.startsWith("--timeout=")) {
                    timeout = number(arg, "--timeout");
                    // The limit spans 1 to 300 seconds; 0 would make every probe fail at once.
                    if (timeout < 1 || timeout > 300) {
                        throw new IllegalArgumentException("--timeout must be 1 to 300 seconds");
                    }
                } else if (arg.startsWith("--write-seeds=")) {
                    writeSeeds = Path.of(value(arg, "--write-seeds"));
                } else if (arg.equals("--replace-seeds")) {
                    replace = true;
                } else if (arg.startsWith("--")
                        && !arg.startsWith("--fast") && !arg.startsWith("--genesis")
                        && !arg.startsWith("--threads=")) {
                    // any other flag belongs to another mode and means nothing here
                    throw new IllegalArgumentException("unknown option '" + arg
                        + "'; --check-peers takes --peer=HOST:PORT, --peer-file=FILE, --timeout=SECONDS,"
                        + " --write-seeds=FILE and --replace-seeds");
                }
            }
            if (peers.isEmpty() && requirePeers) {
                throw new IllegalArgumentException("nothing to check: --check-peers takes --peer=HOST:PORT,"
                    + " or a --peer-file=FILE that lists at least one address");
            }
            // The list is immutable, so the Options record cannot change after parsing.
            return new Options(List.copyOf(peers), timeout, writeSeeds, replace);
        }

        /**
         * One `host:port` per line, `#` starts a comment (whole-line or trailing), blank lines ignored.
         */
        private static List<PeerAddress> readPeerFile(Path file) {
            try {
                List<PeerAddress> found = new ArrayList<>();
                for (String line : Files.readAllLines(file)) {
                    String address = stripComment(line);
                    // Blank lines and lines that hold only a comment strip down to empty.
                    if (address.isEmpty()) continue;
                    try {
                        found.add(PeerAddress.parse(address));
                    } catch (IllegalArgumentException e) {
                        // The message names the file, so the operator can tell which line in which
                        // list is bad.
                        throw new IllegalArgumentException(
                            file + ": '" + address + "' is not host:port: " + e.getMessage());
                    }
                }
                return found;
            } catch (IOException e) {
                // Converted so Main reports an unreadable file as one line with exit code 2.
                throw new IllegalArgumentException("cannot read " + file + ": " + e.getMessage(), e);
            }
        }

        private static String stripComment(String line) {
            int hash = line.indexOf('#');
            return (hash < 0 ? line : line.substring(0, hash)).strip();
        }

        private static String value(String arg, String flag) {
            // Everything after the first '=' is kept, so `--peer=` is empty and is refused.
            String v = arg.substring(arg.indexOf('=') + 1);
            if (v.isBlank()) {
                throw new IllegalArgumentException(flag + " needs a value: " + flag + "=...");
            }
            return v;
        }

        private static int number(String arg, String flag) {
            try {
                // Integer.parseInt accepts a sign, as in "+5" or "-3"; the caller checks the
                // range.
                return Integer.parseInt(value(arg, flag));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(flag + " expects a number, got '"
                    + arg.substring(arg.indexOf('=') + 1) + "'");
            }
        }
    }

    private final ChainParams params;
    private final Options options;
    private final PrintStream out;

    public PeerCheck(ChainParams params, Options options, PrintStream out) {
        this.params = params;
        this.options = options;
        this.out = out;
    }

    /** What the node would dial, one per line, and nothing else — pipeable into other tooling. */
    public int parseOnly() {
        // This always returns 0: any address that fails to parse has already been refused in
        // Options.parse.
        for (PeerAddress peer : options.peers()) out.println(peer);
        return 0;
    }

    /** Probes every address, reports, optionally writes the answers out. Returns 1 if any failed, else 0. */
    public int run() throws IOException {
        List<Result> results = checkAll();
        int failed = 0;
        for (Result r : results) {
            if (r.ok()) {
                out.printf("  ok    %-28s height %-6d agent %s%s%n",
                    r.address(), r.height(),
                    r.agent().isBlank() ? "(none)" : r.agent(),
                    r.listenPort() > 0 ? "  listening " + r.listenPort() : "");
            } else {
                failed++;
                out.printf("  fail  %-28s %s%n", r.address(), r.problem());
            }
        }
        // The answering addresses stay in probe order, which write() keeps as the order of the
        // seed list.
        List<PeerAddress> alive = results.stream().filter(Result::ok).map(Result::address).toList();
        // Seeds are written before the summary line. An IOException here ends run() before any
        // exit code is chosen.
        if (options.writeSeeds() != null) write(alive);
        if (!alive.isEmpty() && failed > 0) {
            out.println("some addresses did not answer, so only the ones above were used");
        }
        return failed > 0 ? 1 : 0;
    }

    /**
     * Probes without reporting — the testable core, and the answer to "what would {@code --write-seeds}
     * write?". One {@link Blockchain} serves every probe.
     */
    public List<Result> checkAll() throws IOException {
        Blockchain chain = new Blockchain(params);
        List<Result> results = new ArrayList<>();
        // a duplicate address probed twice is the same port of the same host; two sessions to it would
        // both "answer" and write the entry twice
        for (PeerAddress address : new LinkedHashSet<>(options.peers())) {
            results.add(probe(chain, address));
        }
        return Collections.unmodifiableList(results);
    }

    private Result probe(Blockchain chain, PeerAddress address) throws IOException {
        // The node's event log is the only place the reason for a failed handshake shows up,
        // so it is collected here to explain a failure.
        List<String> reasons = new CopyOnWriteArrayList<>();
        // A fresh node for each probe, closed when the probe ends, so one probe's peers and events
        // never reach the next.
        try (P2PNode probe = new P2PNode(chain, 4)) {
            // The listener is registered before connect() so that events from the handshake itself
            // are captured.
            probe.onEvent(reasons::add);

            Peer peer;
            try {
                peer = probe.connect(address);
            } catch (IOException e) {
                // A connect failure (refused, unreachable, unresolved) is reported with its own
                // message, and no handshake is waited for.
                return new Result(address, false, -1, "", 0, e.getMessage());
            }

            try {
                // The long multiplier matters: 300 s is 3×10^11 ns, and in int arithmetic even 3 s
                // would overflow.
                long deadline = System.nanoTime() + options.timeoutSeconds() * 1_000_000_000L;
                // The loop polls every 25 ms, about 400 times in the default 10 s, until the peer
                // is ready, closed or out of time.
                while (!peer.isReady() && !peer.isClosed() && System.nanoTime() < deadline) {
                    try { Thread.sleep(25); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt aborts the whole check, not just this address.
                        throw new IOException("interrupted while probing " + address, e);
                    }
                }
                // The loop can end by closing or by deadline, so readiness is checked once more
                // here.
                if (peer.isReady()) {
                    return new Result(address, true, peer.height(), peer.agent(), peer.listenPort(), "");
                }
                return new Result(address, false, -1, "", 0, why(reasons, address));
            } finally {
                // The peer is closed on success too: a probe learns the height and disconnects.
                peer.close();
            }
        }
    }

    /**
     * The node's log says why in fuller words than the wire carries — "banned ...",
     * "disconnected from ..." — so a ban reason wins, then a specific disconnect reason, then a
     * generic explanation.
     */
    private String why(List<String> events, PeerAddress address) {
        // Events are matched by host alone, so an event about another port on the same host also
        // counts.
        String host = address.host();
        String banned = "", closed = "";
        boolean dropped = false, timedOut = false;
        for (String e : events) {
            if (!e.contains(host)) continue;
            // A later event overwrites an earlier one, so the last ban or close reason seen is the
            // one reported.
            if (e.startsWith("banned ")) banned = afterColon(e);
            else if (e.startsWith("handshake with ")) timedOut = true;
            else if (e.startsWith("disconnected from ")) {
                dropped = true;
                String reason = afterColon(e);
                // a close that names no cause says nothing worth reporting
                if (!isGenericClose(reason)) closed = reason;
            }
        }
        if (!banned.isBlank()) return banned;
        if (!closed.isBlank()) return closed;
        // The connection was dropped during the handshake, without a usable reason and not by this
        // node's own handshake timer.
        if (dropped && !timedOut) {
            return "closed the connection during the handshake: another network, or a node that is"
                + " already full, both look like this";
        }
        return "accepted a connection but did not finish the handshake in " + options.timeoutSeconds() + "s";
    }

    /** A close that named no cause, so the stronger reason beside it is worth showing instead. */
    private static boolean isGenericClose(String reason) {
        return reason.isBlank()
            || reason.contains("peer closed the connection")
            || reason.contains("Socket closed");
    }

    private static String afterColon(String event) {
        int i = event.indexOf(": ");
        return i < 0 ? event : event.substring(i + 2);
    }

    /**
     * Only reachable seeds are written — an empty list is never written over an existing one.
     *
     * <p>Merging is the default, so addresses that did not answer this time stay in the list;
     * `--replace-seeds` drops them.
     */
    private void write(List<PeerAddress> alive) throws IOException {
        Path file = options.writeSeeds();
        if (alive.isEmpty()) {
            out.println("nothing answered, so " + file + " was left untouched"
                + " (an empty seed list is worse than a stale one)");
            return;
        }
        List<PeerAddress> existing = new ArrayList<>();
        String note = "";
        // A missing file counts as an empty list. A file SeedList cannot load throws, and nothing
        // is written.
        if (Files.isRegularFile(file)) {
            SeedList.Seeds seeds = SeedList.load(file, params);
            existing.addAll(seeds.addresses());
            note = seeds.note();
        }
        List<PeerAddress> merged = new ArrayList<>(alive);
        // Answering addresses come first and old entries follow, so the answering ones keep their
        // probe order.
        if (!options.replace()) merged.addAll(existing);
        // dedupe without sorting: the addresses that answered come first, in the order they were probed
        List<PeerAddress> unique = new ArrayList<>(new LinkedHashSet<>(merged));
        if (unique.isEmpty()) {
            throw new IOException("nothing answered, so " + file
                + " was left untouched (an empty seed list is worse than a stale one)");
        }
        SeedList.write(file, params, unique, note);
        int fresh = 0;
        // Example: existing [A,B] and alive [B,C] merge to [B,C,A], giving 1 added, 2 kept, 0
        // dropped. With --replace-seeds the result is [B,C], giving 1 kept and 1 dropped.
        for (PeerAddress p : alive) if (!existing.contains(p)) fresh++;
        int kept = 0;
        for (PeerAddress p : existing) if (unique.contains(p)) kept++;
        out.printf("wrote %d address(es) to %s (%d added, %d kept, %d dropped)%n",
            unique.size(), file, fresh, kept, existing.size() - kept);
    }
}

package com.blockchain.cli;

import com.blockchain.api.HttpApi;
import com.blockchain.core.Blockchain;
import com.blockchain.model.ChainParams;
import com.blockchain.net.P2PNode;
import com.blockchain.net.PeerAddress;
import com.blockchain.net.SeedList;
import com.blockchain.persistence.ChainStore;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@code --headless} node: the same chain, handshake and seed list as the interactive shell, minus
 * the shell.
 *
 * <ul>
 *   <li><b>Stop with SIGTERM.</b> {@link System#in} is never read; {@link #close()} runs from the
 *       shutdown hook, so {@code systemctl stop} saves and shuts down cleanly.</li>
 *   <li><b>One process.</b> The node, the P2P port and the optional read-only explorer API, bound
 *       to loopback, run together. The API is off until {@code --api} is given.</li>
 *   <li><b>The chain survives a restart.</b> {@code --save} loads the file if it is there,
 *       re-validating it from genesis, and saves it on a timer and on exit.</li>
 * </ul>
 */
public final class SeedMode implements AutoCloseable {

    public static final int DEFAULT_SAVE_EVERY_SECONDS = 60;

    /** Shortest allowed interval between timed saves. */
    private static final int MIN_SAVE_EVERY_SECONDS = 5;

    private final Options options;
    private final PrintStream out;
    private final ChainStore store = new ChainStore();
    /**
     * Released once, by close(); both await() and the saver thread wait on it.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Not final, because start() may replace it with the chain loaded from --save.
     */
    private Blockchain chain;
    private P2PNode net;
    private HttpApi api;
    /**
     * The height in the save file: set in start() when a chain is loaded, else -1 until the first save.
     */
    private int lastSavedHeight = -1;

    /**
     * Everything comes from the command line on purpose: a headless node has no terminal to answer a
     * prompt, so anything it would need to ask is something it must have been told.
     *
     * @param seeds    peers to dial at start, alongside whatever {@code seedList} holds
     * @param seedList a seed list file; the addresses for this chain are dialled on startup
     * @param apiPort  port for the read-only explorer, or 0 for none
     * @param savePath chain file to load on start and save into on a timer, or null for memory only
     */
    public record Options(int listenPort, List<PeerAddress> seeds, Path seedList,
                          int apiPort, Path savePath, int saveEverySeconds) {

        /** Parses the {@code --headless} options; flags of other modes are refused. */
        public static Options parse(String[] args) {
            // Defaults: P2P on 9000, API off (0), saving every 60 s.
            int listenPort = P2PNode.DEFAULT_PORT;
            int apiPort = 0;
            int saveEvery = DEFAULT_SAVE_EVERY_SECONDS;
            Path seedList = null;
            Path savePath = null;
            List<PeerAddress> seeds = new ArrayList<>();
            for (String arg : args) {
                if (arg.equals("--headless")) {
                    // the mode itself, already chosen
                } else if (arg.startsWith("--listen=")) {
                    listenPort = port(arg, "--listen");
                } else if (arg.startsWith("--seed=")) {
                    // This is the same parser --peer uses in PeerCheck.
                    seeds.add(PeerAddress.parse(arg.substring("--seed=".length())));
                } else if (arg.startsWith("--seeds=")) {
                    seedList = Path.of(nonEmpty(arg, "--seeds"));
                } else if (arg.equals("--api")) {
                    // A bare --api means the default port; `--api=PORT` picks another.
                    apiPort = HttpApi.DEFAULT_PORT;
                } else if (arg.startsWith("--api=")) {
                    apiPort = port(arg, "--api");
                } else if (arg.startsWith("--save=")) {
                    savePath = Path.of(nonEmpty(arg, "--save"));
                } else if (arg.startsWith("--save-every=")) {
                    saveEvery = number(arg, "--save-every");
                    // There is no upper bound, only the 5-second minimum.
                    if (saveEvery < MIN_SAVE_EVERY_SECONDS) {
                        throw new IllegalArgumentException("--save-every must be at least "
                            + MIN_SAVE_EVERY_SECONDS + " seconds");
                    }
                } else if (arg.startsWith("--") && !arg.startsWith("--fast")
                        && !arg.startsWith("--genesis") && !arg.startsWith("--threads=")) {
                    // any other --flag means nothing here; anything not dash-prefixed is left alone
                    throw new IllegalArgumentException("unknown option '" + arg
                        + "'; --headless takes --listen=PORT, --seed=HOST:PORT, --seeds=FILE,"
                        + " --api[=PORT], --save=FILE, --save-every=SECONDS");
                }
            }
            return new Options(listenPort, List.copyOf(seeds), seedList, apiPort, savePath, saveEvery);
        }

        private static int port(String arg, String flag) {
            int p = number(arg, flag);
            // 0 is accepted: for --listen it lets the OS pick a port, and for --api it leaves the
            // API off, since start() needs a port above 0.
            if (p < 0 || p > 65535) {
                throw new IllegalArgumentException(flag + " must be a port number, got " + p);
            }
            return p;
        }

        private static int number(String arg, String flag) {
            String v = nonEmpty(arg, flag);
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(flag + " expects a number, got '" + v + "'");
            }
        }

        private static String nonEmpty(String arg, String flag) {
            // Everything after the first '=' is kept; `--save=` is blank and refused.
            String v = arg.substring(arg.indexOf('=') + 1);
            if (v.isBlank()) {
                throw new IllegalArgumentException(flag + " needs a value: " + flag + "=...");
            }
            return v;
        }
    }

    public SeedMode(ChainParams params, Options options, PrintStream out) {
        this.options = options;
        this.out = out;
        this.chain = new Blockchain(params);
    }

    /** Brings the node up and returns; everything from here runs on its own threads. */
    public void start() throws IOException {
        // With no file yet the node starts from genesis, and the first timed save creates the
        // file.
        if (options.savePath() != null && Files.isRegularFile(options.savePath())) {
            // replaces the chain outright, and the saved file is re-validated block by block from genesis
            chain = store.load(options.savePath());
            out.println("loaded " + chain.blocks().size() + " blocks from " + options.savePath()
                + " and re-validated them from genesis");
            // The baseline is the loaded height, so an unchanged loaded chain is not rewritten on
            // the first tick.
            lastSavedHeight = chain.height();
        }

        net = new P2PNode(chain);
        // without this line every reject and handshake result happens in total silence
        net.onEvent(line -> out.println("  [net] " + line));
        // listen() returns the bound port, which is the OS-chosen one when --listen=0.
        int port = net.listen(options.listenPort());
        out.println("seed listening on port " + port
            + ", network magic " + HexFormat.of().formatHex(net.magic()));

        for (PeerAddress seed : options.seeds()) {
            net.addSeed(seed); // dialled in the background
            out.println("peer " + seed + "; dialling in the background");
        }
        if (options.seedList() != null) {
            try {
                // The list is loaded with this chain's parameters, so only entries for this chain
                // are dialled.
                SeedList.Seeds seeds = SeedList.load(options.seedList(), chain.params());
                out.println("seed list " + options.seedList() + ": " + seeds.addresses().size()
                    + " address(es) for this chain");
                // The file's note is shown only when it yields no addresses for this chain.
                if (seeds.addresses().isEmpty() && !seeds.note().isBlank()) {
                    out.println("  note: " + seeds.note());
                }
                for (PeerAddress address : seeds.addresses()) net.addSeed(address);
            } catch (IOException e) {
                // A bad list must not keep a node off the network.
                out.println("warning: cannot read seed list " + options.seedList() + ": " + e.getMessage()
                    + "; running with the peers given on the command line");
            }
        }

        if (options.apiPort() > 0) {
            // The supplier reads the field on each call and binds to loopback only.
            api = new HttpApi(() -> chain, HttpApi.DEFAULT_HOST, options.apiPort(),
                Cli.detectWebDirectory());
            api.start();
            out.println("explorer API on " + api.localUrl() + "/api (loopback only)");
        }

        if (options.savePath() != null) {
            Thread saver = new Thread(this::saveLoop, "seed-saver");
            // A daemon thread never keeps the JVM alive; close() does the final save itself.
            saver.setDaemon(true);
            saver.start();
            out.println("saving to " + options.savePath() + " every "
                + options.saveEverySeconds() + "s and on exit");
        }

        out.println("seed up: " + chain.blocks().size() + " blocks, " + net.targetPeers()
            + " peer slots. Stop with SIGTERM or 'systemctl stop'.");
    }

    P2PNode node() { return net; }

    /**
     * The port the P2P node is actually reachable on — the bound port, which is what matters when
     * the operator asked for {@code --listen=0}, i.e. an OS-assigned one. Throws before
     * {@link #start()}.
     */
    public int listeningPort() {
        if (net == null) throw new IllegalStateException("not started");
        return net.listeningPort();
    }

    Blockchain chain() { return chain; }

    /** Blocks until {@link #close()} is called — which the shutdown hook does on SIGTERM. */
    public void await() throws InterruptedException {
        stopped.await();
    }

    private void saveLoop() {
        while (true) {
            try {
                // This returns true only once close() has counted down, which ends the loop; a
                // timeout returns false and leads to a save.
                if (stopped.await(options.saveEverySeconds(), TimeUnit.SECONDS)) return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            saveIfMoved();
        }
    }

    /** Returns whether the file now holds the chain. */
    private synchronized boolean saveIfMoved() {
        int height = chain.height();
        // With no new blocks since the last successful save, nothing is written.
        if (height == lastSavedHeight) return true;
        try {
            store.save(options.savePath(), chain);
            // The height advances only after a save succeeds, so a failed save is retried next
            // round.
            lastSavedHeight = height;
            return true;
        } catch (IOException e) {
            // a failed save is worth a line and a retry next round, not worth the node
            out.println("warning: cannot save the chain: " + e.getMessage());
            return false;
        }
    }

    /** Idempotent: the shutdown hook and an orderly stop may both run it. */
    @Override
    public void close() {
        // compareAndSet lets exactly one caller through; a second call returns at once.
        if (!closed.compareAndSet(false, true)) return;
        if (options.savePath() != null) {
            // The chain is saved before the network closes, while it is still complete and
            // reachable.
            if (saveIfMoved()) out.println("saved " + chain.blocks().size() + " blocks to " + options.savePath());
        }
        if (api != null) api.close();
        if (net != null) net.close();
        // The latch is released last, so await() returns only after saving and closing are done;
        // this also stops the saver.
        stopped.countDown();
    }
}

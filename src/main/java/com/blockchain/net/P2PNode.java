package com.blockchain.net;

import com.blockchain.core.Blockchain;
import com.blockchain.core.Difficulty;
import com.blockchain.core.ValidationException;
import com.blockchain.model.Block;
import com.blockchain.model.BlockHeader;
import com.blockchain.model.ChainParams;
import com.blockchain.model.Transaction;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * A Bitcoin-style P2P node. It can live in one process for tests, or connect to
 * another node over a real TCP socket.
 *
 * <pre>
 *   Node A (this JVM)                      Node B (another JVM)
 *   ├─ listen(port)  ◄── TCP ────────────── connect(addr(hostB,port))
 *   └─ version → verack ─────────────────► version → verack
 *      getheaders ──────────────────────►  headers
 *   ◄─────────────────────────── getdata ─ ...
 *   block ──────────────────────────────►  accept, relay
 * </pre>
 *
 * <p>It exchanges headers, full blocks, transactions and peer addresses, and reports what happens
 * to {@link #onEvent event listeners}.
 *
 * <p>Each connection is read on its own thread; chain changes arriving from peers are serialised
 * under a single lock.
 */
public final class P2PNode implements AutoCloseable {

    public static final int DEFAULT_PORT = 9000;
    public static final int DEFAULT_MAX_PEERS = 16;

    /** Most blocks requested at once from a peer. */
    public static final int MAX_BLOCK_BATCH = 128;

    /** Default ceiling of queued outbound bytes per peer (8 MiB). */
    public static final long DEFAULT_MAX_QUEUED_BYTES = 8L * 1024 * 1024;

    /** Most headers sent in one reply. */
    static final int MAX_HEADERS_PER_MESSAGE = 2000;

    /** Most locators a single getheaders may carry. */
    private static final int MAX_LOCATORS = 64;

    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 120_000;
    private static final int HANDSHAKE_TIMEOUT_SECONDS = 10;
    /** Read timeout used until the handshake completes. */
    private static final int HANDSHAKE_READ_TIMEOUT_MS = 5_000;
    private static final long SYNC_INTERVAL_SECONDS = 10;
    private static final long PING_INTERVAL_SECONDS = 30;

    /* --- Peer discovery --------------------------------------------------------------------- */

    /** How often to check whether more outgoing connections are needed. */
    private static final long DISCOVERY_INTERVAL_SECONDS = 10;

    /** The outgoing connections we try to hold; we fill it from the book, only until it is full. */
    public static final int DEFAULT_TARGET_PEERS = 8;

    /** Logs every received frame and broadcast when the system property is set. */
    private static final boolean TRACE = Boolean.getBoolean("zamcoin.net.trace");

    private final Blockchain chain;
    private final ChainParams params;
    private final byte[] magic;
    /**
     * Drawn once per node; used for self-detection and to break ties between duplicate
     * connections.
     */
    private final long nonce = new SecureRandom().nextLong();

    private final int maxPeers;
    private final int maxBlockBatch;
    private final long maxQueuedBytes;
    private final int handshakeTimeoutSeconds;
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private final Set<String> banned = ConcurrentHashMap.newKeySet();
    /**
     * The block hashes this node has applied or announced, kept so that work already handled is not
     * handled again. It is seeded once at construction and never pruned.
     */
    private final Set<String> knownBlocks = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean();
    /** Serializes every chain mutation arriving from peers. */
    private final Object chainLock = new Object();
    /**
     * A side chain collected from blocks that did not extend our chain directly, held back rather
     * than discarded. Touched only under {@link #chainLock}.
     */
    private List<Block> candidate = List.of();

    /** What we have heard about other nodes, and whom to dial to make up our connection count. */
    private final AddressBook book = new AddressBook();
    private final int targetPeers;
    /** Addresses with a connection attempt in flight, so no address is dialled twice at once. */
    private final Set<String> dialing = ConcurrentHashMap.newKeySet();

    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(daemonFactory("p2p-timer"));
    private final ExecutorService dialer =
            Executors.newSingleThreadExecutor(daemonFactory("p2p-dial"));

    private ServerSocket listener;
    private Thread acceptThread;
    private volatile Consumer<String> events = line -> { };

    public P2PNode(Blockchain chain) {
        this(chain, DEFAULT_MAX_PEERS);
    }

    public P2PNode(Blockchain chain, int maxPeers) {
        this(chain, maxPeers, MAX_BLOCK_BATCH);
    }

    /** Package-private seam so tests can use a realistically small batch instead of 128 real blocks. */
    P2PNode(Blockchain chain, int maxPeers, int maxBlockBatch) {
        this(chain, maxPeers, maxBlockBatch, DEFAULT_MAX_QUEUED_BYTES);
    }

    /** Package-private seam so tests can exercise backpressure with a realistic small value. */
    P2PNode(Blockchain chain, int maxPeers, int maxBlockBatch, long maxQueuedBytes) {
        this(chain, maxPeers, maxBlockBatch, maxQueuedBytes, HANDSHAKE_TIMEOUT_SECONDS);
    }

    /** Package-private seam so tests can exercise handshake expiry without waiting in production. */
    P2PNode(Blockchain chain, int maxPeers, int maxBlockBatch, long maxQueuedBytes,
            int handshakeTimeoutSeconds) {
        if (maxPeers < 1) throw new IllegalArgumentException("maxPeers must be at least 1");
        if (maxBlockBatch < 1) throw new IllegalArgumentException("maxBlockBatch must be at least 1");
        if (maxQueuedBytes < 1) {
            throw new IllegalArgumentException("maxQueuedBytes must be at least 1");
        }
        if (handshakeTimeoutSeconds < 1) {
            throw new IllegalArgumentException("handshakeTimeoutSeconds must be at least 1");
        }
        this.handshakeTimeoutSeconds = handshakeTimeoutSeconds;
        // The book never evicts an address some connection is using.
        book.neverEvict(this::isConnectedTo);
        this.maxBlockBatch = maxBlockBatch;
        this.maxQueuedBytes = maxQueuedBytes;
        this.chain = chain;
        this.params = chain.params();
        this.magic = Wire.magic(params);
        this.maxPeers = maxPeers;
        // Never exceeds maxPeers: maxPeers 4 gives 4, the default 16 gives 8.
        this.targetPeers = Math.min(maxPeers, DEFAULT_TARGET_PEERS);
        // Seeded from our chain so blocks we already hold are never requested.
        for (Block b : chain.blocks()) knownBlocks.add(b.hash());
        scheduler.scheduleWithFixedDelay(this::periodicSync, SYNC_INTERVAL_SECONDS,
                SYNC_INTERVAL_SECONDS, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(this::pingPeers, PING_INTERVAL_SECONDS,
                PING_INTERVAL_SECONDS, TimeUnit.SECONDS);
        // Discovery first runs after one second; sync and ping wait a full interval.
        scheduler.scheduleWithFixedDelay(this::maintainPeers, 1, DISCOVERY_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    public Blockchain chain() { return chain; }

    public byte[] magic() { return magic.clone(); }

    public void onEvent(Consumer<String> listener) {
        // A null listener becomes a no-op, so emit never has to check for null.
        this.events = listener == null ? line -> { } : listener;
    }

    /**
     * Listen for inbound connections. Pass {@code 0} to let the OS choose a free
     * port, then read it back with {@link #listeningPort()}.
     */
    public int listen(int port) throws IOException {
        if (listener != null) throw new IllegalStateException("already listening on port " + listener.getLocalPort());
        if (closed.get()) throw new IllegalStateException("node is closed");
        ServerSocket ss = new ServerSocket();
        // Must be set before bind to take effect.
        ss.setReuseAddress(true);
        try {
            ss.bind(new InetSocketAddress(port), 32);
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        this.listener = ss;
        Thread t = new Thread(() -> acceptLoop(ss), "p2p-accept-" + ss.getLocalPort());
        t.setDaemon(true);
        this.acceptThread = t;
        t.start();
        return ss.getLocalPort();
    }

    public int listeningPort() {
        return listener == null ? -1 : listener.getLocalPort();
    }

    /** Tell this node where to find the network: the seed is remembered and dialled. */
    public void addSeed(PeerAddress address) {
        remember(address, "seed", true);
    }

    /** Remember an address and dial it. */
    public void addAddress(PeerAddress address) {
        remember(address, "manual", true);
    }

    /** The addresses this node knows. */
    public List<AddressBook.Entry> knownAddresses() {
        return book.snapshot();
    }

    /** The address book, for listing and tests. */
    AddressBook book() {
        return book;
    }

    /** The number of outgoing connections this node keeps. */
    public int targetPeers() {
        return targetPeers;
    }

    private void remember(PeerAddress address, String source, boolean dialNow) {
        if (isSelf(address)) {
            emit("ignoring " + address + ": it is this node's own listening address");
            return;
        }
        book.add(address, source, chain.clock().millis());
        if (dialNow && !closed.get()) dialAsync(address, true);
    }

    /**
     * Dial a peer and start the version / verack handshake. Blocks up to
     * {@link #CONNECT_TIMEOUT_MS}; the handshake continues in the background.
     *
     * @return the open connection
     * @throws IOException if the address is refused, the peer limit is reached, or the TCP
     *         connection cannot be established
     */
    public Peer connect(PeerAddress address) throws IOException {
        if (closed.get()) throw new IllegalStateException("node is closed");
        // Only these two spellings are refused here; other routes back to ourselves are caught by
        // the nonce check during the handshake.
        if ((address.host().equals("localhost") || address.host().equals("127.0.0.1"))
                && listener != null && address.port() == listener.getLocalPort()) {
            throw new IOException("refusing to connect to ourselves");
        }
        if (banned.contains(address.host())) {
            throw new IOException("address is banned: " + address.host());
        }
        // Unready connections count toward the limit too.
        if (peers.size() >= maxPeers) {
            throw new IOException("peer limit of " + maxPeers + " reached");
        }
        Socket socket = new Socket();
        // Blocks up to CONNECT_TIMEOUT_MS; when reached through dialAsync this runs on the dialer
        // thread.
        socket.connect(new InetSocketAddress(address.host(), address.port()), CONNECT_TIMEOUT_MS);
        socket.setSoTimeout(READ_TIMEOUT_MS);
        socket.setTcpNoDelay(true);
        Peer peer = new Peer(socket, magic, false, maxQueuedBytes);
        start(peer);
        return peer;
    }

    public List<PeerInfo> peers() {
        List<PeerInfo> out = new ArrayList<>(peers.size());
        for (Peer p : peers) {
            out.add(new PeerInfo(p.address().toString(), p.inbound(), p.isReady(),
                    p.height(), p.agent(), p.listenPort()));
        }
        return out;
    }

    public int readyPeers() {
        return (int) peers.stream().filter(Peer::isReady).count();
    }

    public boolean isBanned(String host) {
        return banned.contains(host);
    }

    /* --- Broadcasting ------------------------------------------------------------------------ */

    /** Announce a block we just mined or verified to every connected peer. */
    public void broadcastBlock(Block block) {
        // Marked known before announcing, so an inv echoed back by a peer is not requested again.
        knownBlocks.add(block.hash());
        broadcastInventory(2, block.hash(), null);
    }

    /** Announce a transaction we accepted into our mempool to every peer. */
    public void broadcastTransaction(Transaction tx) {
        broadcastInventory(1, tx.txId(), null);
    }

    @Override
    public void close() {
        // compareAndSet makes close run once; later calls return at once.
        if (!closed.compareAndSet(false, true)) return;
        // shutdownNow also drops pending handshake expiries, timer tasks and queued dials.
        scheduler.shutdownNow();
        dialer.shutdownNow();
        if (listener != null) {
            try { listener.close(); } catch (IOException ignored) { }
        }
        for (Peer p : peers) p.close();
        peers.clear();
    }

    /* --- Connection handling ----------------------------------------------------------------- */

    private void acceptLoop(ServerSocket ss) {
        while (!closed.get()) {
            try {
                Socket socket = ss.accept();
                // Checked before any handshake; a surplus socket is closed without a message.
                if (peers.size() >= maxPeers) {
                    socket.close();
                    continue;
                }
                socket.setSoTimeout(READ_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                Peer peer = new Peer(socket, magic, true, maxQueuedBytes);
                // The ban check needs the Peer's parsed address, so the Peer is built first and
                // closed straight away if banned.
                if (banned.contains(peer.address().host())) {
                    emit("refused inbound connection from banned host " + peer.address().host());
                    peer.close();
                    continue;
                }
                start(peer);
            } catch (IOException e) {
                // Closing the listener in close() ends the loop here; any other accept failure is
                // skipped and accepting continues.
                if (closed.get() || ss.isClosed()) return;
                // otherwise keep accepting
            }
        }
    }

    private void start(Peer peer) {
        if (closed.get()) { peer.close(); return; }
        // Added before the handshake, so an unready connection already counts toward maxPeers and
        // toward maintainPeers' shortfall.
        peers.add(peer);
        try {
            // The handshake runs under HANDSHAKE_READ_TIMEOUT_MS; verack restores READ_TIMEOUT_MS.
            peer.setReadTimeout(HANDSHAKE_READ_TIMEOUT_MS);
        } catch (IOException e) {
            peer.close();
            peers.remove(peer);
            return;
        }
        // An open connection is not yet a peer: close it unless it completes the handshake in time.
        postLater(() -> {
            // Runs once; a connection that became ready in time is left alone.
            if (!peer.isReady()) {
                emit("handshake with " + peer.address() + " timed out");
                peer.close();
            }
        }, handshakeTimeoutSeconds, TimeUnit.SECONDS);
        Thread t = new Thread(() -> runPeer(peer), "p2p-peer-" + peer.address());
        t.setDaemon(true);
        t.start();
    }

    /** Reads and dispatches messages from one peer until the peer disconnects or misbehaves. */
    private void runPeer(Peer peer) {
        emit("connected to " + peer);
        try {
            // Greet first; verack follows once we know the peer speaks this protocol.
            peer.send("version", versionPayload());
            while (!closed.get() && !peer.isClosed()) {
                Wire.Frame frame = peer.receive();
                if (TRACE) {
                    emit("recv " + frame.command() + " (" + frame.payload().length + " bytes) from "
                            + peer.address());
                }
                // Until verack arrives, every frame goes to handshakeFrame, which accepts only
                // version and verack and bans on anything else.
                if (!peer.isReady()) {
                    handshakeFrame(peer, frame);
                } else {
                    dispatch(peer, frame);
                }
            }
        } catch (ProtocolException e) {
            // Misbehaviour ends the session and bans the peer's host.
            ban(peer, e.getMessage());
        } catch (IOException e) {
            emit("disconnected from " + peer.address() + ": " + e.getMessage());
        } finally {
            // Every way a session ends passes here, including a close by the handshake timer or by
            // a failed broadcast. Either the loop sees isClosed or the blocked read fails.
            peers.remove(peer);
            peer.close();
        }
    }

    private byte[] versionPayload() {
        return new Messages.Version(Wire.PROTOCOL_VERSION, chain.clock().millis(),
                nonce, chain.height(), Wire.USER_AGENT, Math.max(0, listeningPort())).encode();
    }

    private void handshakeFrame(Peer peer, Wire.Frame frame) throws IOException {
        switch (frame.command()) {
            case "version" -> {
                Messages.Version version = Messages.Version.decode(frame.payload());
                if (version.protocol() != Wire.PROTOCOL_VERSION) {
                    throw new ProtocolException("peer speaks protocol " + version.protocol()
                            + ", this node speaks " + Wire.PROTOCOL_VERSION);
                }
                // The nonce is drawn once per node, so a matching nonce means we reached ourselves
                // through an address the textual checks did not catch.
                if (version.nonce() == nonce) {
                    throw new ProtocolException("connection to self detected");
                }
                peer.noteVersion(version.startHeight(), version.agent(), version.listenPort(),
                        version.nonce());
                // verack is sent only after the protocol and nonce checks pass.
                peer.send("verack", Messages.empty());
            }
            case "verack" -> {
                // A verack before the peer's version would skip the protocol and self checks above.
                if (peer.height() < 0) {
                    throw new ProtocolException("verack before version");
                }
                peer.markReady();
                // Restores the normal read timeout in place of the short one set for the
                // handshake.
                peer.setReadTimeout(READ_TIMEOUT_MS);
                // A connection closed as a duplicate gets no sync, tip or address request; runPeer
                // stops once it sees isClosed.
                if (dropIfDuplicate(peer)) {
                    return;
                }
                // Re-check every connection for duplicates on the timer thread.
                post(this::dedupeAll);
                // Remember the listening address the peer advertised, learned from this connection.
                PeerAddress advertised = peer.advertisedAddress();
                if (advertised != null && !isSelf(advertised)) {
                    // The source is the peer's connection key, which addressesFor uses so that
                    // this address is not echoed back to it.
                    book.add(advertised, peer.address().key(), chain.clock().millis());
                }
                emit("handshake complete with " + peer.address()
                        + " (height " + peer.height() + ", agent " + peer.agent()
                        + (advertised == null ? "" : ", listening on " + advertised) + ")");
                requestSync(peer);
                announceTipIfAhead(peer);
                requestAddresses(peer);
            }
            default -> throw new ProtocolException("expected version or verack, got '"
                    + frame.command() + "'");
        }
    }

    private void dispatch(Peer peer, Wire.Frame frame) throws IOException {
        switch (frame.command()) {
            // The reply echoes the nonce the pinger sent.
            case "ping" -> peer.send("pong",
                    Messages.Nonce.decode(frame.payload()).encode());
            case "pong" -> { /* liveness already established by the read */ }
            case "getheaders" -> sendHeaders(peer, frame.payload());
            case "headers" -> receiveHeaders(peer, frame.payload());
            case "inv" -> receiveInventory(peer, frame.payload());
            case "getdata" -> serveInventory(peer, frame.payload());
            case "block" -> receiveBlock(peer, frame.payload());
            case "tx" -> receiveTransaction(peer, frame.payload());
            case "getaddr" -> sendAddresses(peer);
            case "addr" -> receiveAddresses(peer, frame.payload());
            case "reject" -> {
                Messages.Reject reject = Messages.Reject.decode(frame.payload());
                emit("peer " + peer.address() + " rejected one of our messages: " + reject.reason());
            }
            case "version", "verack" -> throw new ProtocolException(
                    "repeated handshake message '" + frame.command() + "'");
            // Every command a ready peer may send must be listed here; anything else ends the
            // session with a ban of the host.
            default -> throw new ProtocolException("unknown command '" + frame.command() + "'");
        }
    }

    /* --- Headers ----------------------------------------------------------------------------- */

    private void sendHeaders(Peer peer, byte[] payload) throws IOException {
        Messages.GetHeaders request = Messages.GetHeaders.decode(payload);
        List<Block> blocks = chain.blocks();
        // Find the newest block the peer lists; the reply starts just after it
        Set<String> locators = new HashSet<>(request.locators());
        // With no locator on our chain, start stays -1 and the reply is an empty headers message.
        // Scanning newest first makes the most recent shared block win.
        int start = -1;
        for (int i = blocks.size() - 1; i >= 0; i--) {
            if (locators.contains(blocks.get(i).hash())) {
                start = i;
                break;
            }
        }
        List<BlockHeader> headers = new ArrayList<>();
        if (start >= 0) {
            for (int i = start + 1; i < blocks.size() && headers.size() < MAX_HEADERS_PER_MESSAGE; i++) {
                Block block = blocks.get(i);
                // The stop hash itself is not sent. With NULL_HASH, only the
                // MAX_HEADERS_PER_MESSAGE cap ends the reply.
                if (block.hash().equals(request.stopHash())) {
                    break;
                }
                headers.add(block.header());
            }
        }
        peer.send("headers", new Messages.Headers(headers).encode());
    }

    private void receiveHeaders(Peer peer, byte[] payload) throws IOException {
        Messages.Headers message = Messages.Headers.decode(payload);
        if (message.headers().isEmpty()) {
            return;
        }

        List<Block> blocks = chain.blocks();
        String parent = message.headers().get(0).prevHash();
        // Only the first header has to attach to our chain; the rest must chain onto it. A batch
        // that does not attach leads to a fresh getheaders, subject to the peer's sync limit.
        int attach = indexOfHash(blocks, parent);
        if (attach < 0) {
            // The headers do not attach to our chain: ask again with our locators.
            requestSync(peer);
            return;
        }
        // Work is counted from genesis through the attach point and then header by header, so the
        // total is comparable with chain.cumulativeWork(). Headers forking below our tip win only
        // if their branch outweighs everything we hold above the attach point.
        BigInteger work = Difficulty.cumulativeWork(blocks.subList(0, attach + 1));
        String previous = parent;
        List<String> advertised = new ArrayList<>();
        for (BlockHeader header : message.headers()) {
            // These three checks prove the links and the proof of work of the headers alone; block
            // contents are judged only when the blocks arrive.
            if (!header.prevHash().equals(previous)) {
                throw new ProtocolException("headers are not linked to each other");
            }
            BigInteger target = header.target();
            if (target.compareTo(params.powLimit()) > 0) {
                throw new ProtocolException("header target is easier than the proof-of-work limit");
            }
            if (header.hashValue().compareTo(target) > 0) {
                throw new ProtocolException("header " + header.hash() + " does not meet its own target");
            }
            work = work.add(Difficulty.work(target));
            advertised.add(header.hash());
            previous = header.hash();
        }

        // A branch no heavier than ours is dropped here, after its headers were checked, and
        // nothing is downloaded.
        if (work.compareTo(chain.cumulativeWork()) <= 0) {
            return;
        }

        List<String> wanted = advertised;
        // Only the first maxBlockBatch blocks are requested. For example, 2000 headers with the
        // default batch of 128 fetch the first 128.
        if (wanted.size() > maxBlockBatch) {
            wanted = wanted.subList(0, maxBlockBatch);
        }
        List<Messages.Inventory> items = new ArrayList<>(wanted.size());
        for (String hash : wanted) {
            items.add(new Messages.Inventory(2, hash));
        }
        peer.expectBlocks(wanted);
        peer.send("getdata", new Messages.GetData(items).encode());
        emit("downloading " + wanted.size() + " block(s) from " + peer.address());
        // A follow-up getheaders goes out only when some headers were left unrequested and the
        // peer's continuation allowance permits. Accepting a block from this peer resets that
        // allowance.
        if (message.headers().size() > wanted.size() && peer.spendContinuation()) {
            sendGetHeaders(peer);
        }
    }

    /* --- Inventory --------------------------------------------------------------------------- */

    private void receiveInventory(Peer peer, byte[] payload) throws IOException {
        // One token per inv message, whatever its size; a message over the limit is dropped
        // without reply.
        if (!peer.inventoryAnnounced().tryAcquire(1, chain.clock().millis())) {
            return;
        }
        Messages.Inv inv = Messages.Inv.decode(payload);
        List<Messages.Inventory> wanted = new ArrayList<>();
        for (Messages.Inventory item : inv.items()) {
            // 2 marks a block, as in broadcastBlock; any other type is treated as a transaction.
            if (item.type() == 2) {
                if (!knownBlocks.contains(item.hash())
                        && !peer.isExpected(item.hash())
                        // Skip blocks already held in a pending side chain.
                        && !containsCandidate(item.hash())) {
                    wanted.add(item);
                }
            } else {
                if (!chain.isKnownTransaction(item.hash())
                        && !chain.mempool().contains(item.hash())) {
                    wanted.add(item);
                }
            }
        }
        if (!wanted.isEmpty()) {
            peer.send("getdata", new Messages.GetData(wanted).encode());
        }
    }

    private void serveInventory(Peer peer, byte[] payload) throws IOException {
        Messages.GetData request = Messages.GetData.decode(payload);
        // One token per requested item. Over the limit, the whole request gets a single reject and
        // nothing is served.
        if (!peer.inventoryServed().tryAcquire(request.items().size(), chain.clock().millis())) {
            peer.send("reject", new Messages.Reject(4,
                    "too many items requested; slow down").encode());
            return;
        }
        for (Messages.Inventory item : request.items()) {
            if (item.type() == 2) {
                Block block = findBlock(item.hash());
                if (block == null) {
                    peer.send("reject", new Messages.Reject(1,
                            "unknown block " + item.hash()).encode());
                } else {
                    peer.send("block", BlockCodec.encode(block));
                }
            } else {
                Transaction tx = findTransaction(item.hash());
                if (tx == null) {
                    peer.send("reject", new Messages.Reject(2,
                            "unknown transaction " + item.hash()).encode());
                } else {
                    peer.send("tx", TxCodec.encode(tx));
                }
            }
        }
    }

    private void receiveBlock(Peer peer, byte[] payload) throws IOException {
        Block block = BlockCodec.decode(payload);
        // Whatever became of this block, we asked for it: it is no longer outstanding.
        peer.consumeExpected(block.hash());

        // What to say once the chain lock is released; events are emitted outside the lock.
        String event;
        boolean needSync = false;
        boolean accepted = false;
        synchronized (chainLock) {
            // Checked inside the lock, so when two peers deliver the same block at once only one
            // applies it and the other returns here quietly.
            if (knownBlocks.contains(block.hash())) {
                return;
            }

            try {
                // Succeeds only for a valid block that extends the current tip; anything else
                // lands in the fork path below.
                chain.addBlock(block);
                knownBlocks.add(block.hash());
                // The best chain has advanced, so any side chain being collected is dropped.
                candidate = List.of();
                // The sender just served our new tip, so its recorded height is raised to ours.
                peer.noteHeight(Math.max(peer.height(), chain.height()));
                peer.resetContinuation();
                accepted = true;
                event = "block " + block.hash().substring(0, 12) + " at height " + chain.height()
                        + " from " + peer.address();
            } catch (ValidationException e) {
                // Not a block that belongs next. It may belong to a side chain that only becomes
                // usable once its links have been collected.
                ForkOutcome outcome = absorbForkBlock(peer, block);
                event = outcome.event();
                needSync = outcome.needSync();
            }
        }

        if (event != null) {
            emit(event);
        }
        if (needSync) {
            requestSync(peer);
        }

        // Relay outside the chain lock, and only for a block we have truly adopted.
        if (accepted) {
            // A chain adopted through the fork path is not relayed from here, and the sender is
            // never sent its own block back.
            broadcastInventory(2, block.hash(), peer);
        }
    }

    /** What {@link #absorbForkBlock} wants emitted once the chain lock is released. */
    private record ForkOutcome(String event, boolean needSync) { }

    /**
     * Take in a block that does not extend our tip. Called from {@link #receiveBlock}, under
     * {@code chainLock}, after {@code addBlock} has refused it.
     *
     * <p>The block either extends the side chain being collected or starts a new one from its
     * parent in our chain; the collected chain is then compared with ours by work.
     */
    private ForkOutcome absorbForkBlock(Peer peer, Block block) {
        List<Block> held = candidate;
        // Only the tail of the held side chain can be extended. A block whose parent sits
        // elsewhere in it is looked up in our best chain instead. If the parent is found only in
        // the held side chain, the block takes the unknown-parent path.
        if (!held.isEmpty() && held.get(held.size() - 1).hash().equals(block.prevHash())) {
            // The next link in a side-chain we have been collecting.
            List<Block> grown = new ArrayList<>(held);
            grown.add(block);
            candidate = grown;
        } else {
            // A new side-chain: our best chain up to the parent, from which this block hangs.
            List<Block> blocks = chain.blocks();
            int parent = indexOfHash(blocks, block.prevHash());
            if (parent < 0) {
                // The parent is unknown: drop what we were holding and let a sync fill the gap.
                candidate = List.of();
                return new ForkOutcome("block " + block.hash().substring(0, 12) + " from "
                        + peer.address() + " has an unknown parent; asking for headers", true);
            }
            // The side chain is our whole chain from genesis up to the parent, plus the new block,
            // so its cumulative work compares like for like with ours. With blocks 0 to 10 and a
            // block whose parent is block 7, the fork is blocks 0 to 7 plus the new one, nine
            // blocks. A refused block whose parent is our tip becomes our chain plus one block,
            // which outworks ours, so replaceChain makes the final call on it.
            List<Block> fork = new ArrayList<>(blocks.subList(0, parent + 1));
            fork.add(block);
            candidate = fork;
        }
        return new ForkOutcome(commitCandidate(), false);
    }

    /**
     * Adopt the held fork if it outworks our chain. The fork is kept while it is not heavier, and
     * cleared once it is handed to {@code replaceChain}, whatever the outcome.
     *
     * @return the event to report, or {@code null} if nothing happened
     */
    private String commitCandidate() {
        if (candidate.isEmpty()) {
            return null;
        }
        BigInteger work = Difficulty.cumulativeWork(candidate);
        // Equal work keeps our chain; only strictly more work replaces it.
        if (work.compareTo(chain.cumulativeWork()) <= 0) {
            return null;
        }
        // The held fork is cleared before replaceChain runs, so a refusal or an exception leaves
        // nothing behind to be tried again.
        List<Block> branch = candidate;
        candidate = List.of();
        try {
            if (chain.replaceChain(branch)) {
                for (Block b : branch) {
                    knownBlocks.add(b.hash());
                }
                return "reorganised onto a heavier chain of " + branch.size()
                        + " blocks, tip " + chain.tip().hash().substring(0, 12);
            }
            return "ignored a fork that is not heavier than ours";
        } catch (ValidationException e) {
            return "rejected a fork: " + e.getMessage();
        }
    }

    private void receiveTransaction(Peer peer, byte[] payload) throws IOException {
        Transaction tx = TxCodec.decode(payload);
        try {
            chain.submitTransaction(tx);
        } catch (ValidationException e) {
            peer.send("reject", new Messages.Reject(3, e.getMessage()).encode());
            return;
        }
        emit("transaction " + tx.txId().substring(0, 12) + " from " + peer.address());
        broadcastInventory(1, tx.txId(), peer);
    }

    /* --- Duplicate connections ------------------------------------------------------------------- */

    /**
     * Two nodes may dial each other at the same time and end up with two connections. When another
     * ready connection advertises the same listening address as {@code peer} (whose advertised host
     * matches its connection host), exactly one of the two is closed. Which one is decided by
     * comparing our nonce with the peer's together with the direction of {@code peer}, so that both
     * ends agree.
     *
     * @return whether {@code peer} was dropped.
     */
    private boolean dropIfDuplicate(Peer peer) {
        PeerAddress advertised = peer.advertisedAddress();
        // Without a trustworthy advertised address there is no way to know this is the same peer.
        if (advertised == null || !advertised.host().equalsIgnoreCase(peer.address().host())) {
            return false;
        }
        for (Peer other : peers) {
            if (other == peer || !other.isReady()) {
                continue;
            }
            PeerAddress otherAdvertised = other.advertisedAddress();
            // Compared by host as well as port.
            if (otherAdvertised == null || !otherAdvertised.key().equals(advertised.key())) {
                continue;
            }
            // True means this connection is kept and the other one is closed. Both ends keep the
            // connection dialled by the node with the smaller nonce. If A's nonce is below B's, A
            // keeps its outbound link (nonce < peerNonce, not inbound). B sees that same link as
            // inbound with its own nonce above A's, so it keeps it too. Equal nonces never reach
            // here, because the handshake rejects them as a self-connection.
            boolean keepThis = nonce < peer.peerNonce() ? !peer.inbound() : peer.inbound();
            if (keepThis) {
                // Keep this connection and drop the other one.
                other.close();
                peers.remove(other);
                emit("dropped a duplicate connection to " + advertised);
                return false;
            }
            emit("closing a duplicate connection to " + advertised + "; keeping the other one");
            peer.close();
            return true;
        }
        return false;
    }

    /** {@link #dropIfDuplicate} applied to every ready connection, stopping at the first dropped. */
    private void dedupeAll() {
        if (closed.get()) {
            return;
        }
        for (Peer peer : peers) {
            if (peer.isReady() && dropIfDuplicate(peer)) {
                return;
            }
        }
    }

    /* --- Peer discovery --------------------------------------------------------------------- */

    /** Ask a peer for the addresses it knows, once per connection. */
    private void requestAddresses(Peer peer) throws IOException {
        if (peer.markAddressesRequested()) {
            peer.send("getaddr", Messages.empty());
        }
    }

    /** Answer a request for addresses, subject to the peer's rate limit. */
    private void sendAddresses(Peer peer) throws IOException {
        if (!peer.addrServed().tryAcquire(1, chain.clock().millis())) {
            return;
        }
        List<PeerAddress> shared = addressesFor(peer.address(), peer.advertisedAddress());
        if (shared.isEmpty()) {
            return;
        }
        peer.send("addr", new Messages.Addr(shared).encode());
    }

    /**
     * The addresses to share with {@code peer}: at most 64, leaving out the peer itself, addresses
     * it told us about, our own address and banned hosts.
     */
    List<PeerAddress> addressesFor(PeerAddress peer) {
        return addressesFor(peer, null);
    }

    /**
     * As {@link #addressesFor(PeerAddress)}, but also withholding the peer's advertised listening
     * address.
     */
    List<PeerAddress> addressesFor(PeerAddress peer, PeerAddress advertised) {
        String peerKey = peer.key();
        String advertisedKey = advertised == null ? null : advertised.key();
        List<PeerAddress> out = new ArrayList<>();
        for (AddressBook.Entry entry : book.snapshot()) {
            // Checked before adding, so at most 64 addresses are returned, in the book's snapshot
            // order.
            if (out.size() == Messages.MAX_ADDRESSES) {
                break;
            }
            PeerAddress address = entry.address();
            // The destination cannot need to be told about itself.
            if (address.key().equals(peerKey) || address.key().equals(advertisedKey)) {
                continue;
            }
            // We were told of it by that peer: echoing it back teaches nothing and wastes a slot.
            if (entry.source().equals(peerKey)) {
                continue;
            }
            // Our own address is never shared.
            if (isSelf(address)) {
                continue;
            }
            // Nor is a banned host.
            if (banned.contains(address.host())) {
                continue;
            }
            out.add(address);
        }
        return out;
    }

    private void receiveAddresses(Peer peer, byte[] payload) throws IOException {
        // One token per addr message; a message over the limit is ignored entirely.
        if (!peer.addrReceived().tryAcquire(1, chain.clock().millis())) {
            return;
        }
        Messages.Addr message = Messages.Addr.decode(payload);
        int learned = 0;
        for (PeerAddress address : message.addresses()) {
            if (isSelf(address) || banned.contains(address.host())) {
                continue;
            }
            // Counts only the additions the book reports as new.
            if (book.add(address, peer.address().key(), chain.clock().millis())) {
                learned++;
            }
        }
        if (learned > 0) {
            emit("learned " + learned + " address(es) from " + peer.address()
                    + "; " + book.size() + " known");
            // New knowledge is sometimes exactly what fills the next connection.
            post(this::maintainPeers);
        }
    }

    /**
     * Keep connected to {@link #targetPeers()} peers by dialling from the book whenever we are short.
     * A no-op once full, so it is safe to run often.
     */
    void maintainPeers() {
        if (closed.get()) {
            return;
        }
        // Reconciled first, so the count below is a count of peers rather than of sockets.
        dedupeAll();
        // Inbound, outbound and unready connections all count, and so do dials in flight. With a
        // target of 8, 5 connections and 1 dial pending, up to 2 addresses are dialled.
        int missing = Math.min(targetPeers, maxPeers) - (peers.size() + dialing.size());
        if (missing <= 0) {
            return;
        }
        for (PeerAddress address : book.candidates(missing, this::notWorthDialling)) {
            dialAsync(address, false);
        }
    }

    /**
     * Whether some connected peer is at this address, either by its connection address or by the
     * listening address it advertised. The book never evicts such an address.
     */
    private boolean isConnectedTo(PeerAddress address) {
        for (Peer peer : peers) {
            if (peer.address().key().equals(address.key())
                    || address.equals(peer.advertisedAddress())) {
                return true;
            }
        }
        return false;
    }

    private void dialAsync(PeerAddress address, boolean report) {
        String key = address.key();
        // Adding the key claims the dial, and fails if a dial to the same key is already in
        // flight. The claim is released in finally, or below if the executor refuses the task, so
        // a key never stays claimed.
        if (closed.get() || banned.contains(address.host()) || isSelf(address)
                || !dialing.add(key)) {
            return;
        }
        try {
            // A single dialer thread runs dials one at a time, each waiting up to
            // CONNECT_TIMEOUT_MS.
            dialer.execute(() -> {
                try {
                    // Re-checked on the dialer thread, since closing or new connections may happen
                    // while the task is queued.
                    if (closed.get() || peers.size() >= maxPeers) {
                        return;
                    }
                    long now = chain.clock().millis();
                    book.markAttempt(address, now);
                    connect(address);
                    book.markSuccess(address, now);
                } catch (IOException e) {
                    book.markFailure(address, chain.clock().millis());
                    // Only seeds and manual addresses report failures; discovery dials fail
                    // quietly.
                    if (report && !closed.get()) {
                        emit("cannot reach " + address + ": " + e.getMessage());
                    }
                } catch (IllegalStateException ignored) {
                    // The node closed while we were dialling.
                } finally {
                    dialing.remove(key);
                }
            });
        } catch (RejectedExecutionException closing) {
            dialing.remove(key);
        }
    }

    /** Post follow-up work without treating a node which is closing as an exception. */
    private void postLater(Runnable command, long delay, TimeUnit unit) {
        try {
            // The single scheduler thread runs posted work, handshake expiries and timer tasks one
            // at a time.
            scheduler.schedule(command, delay, unit);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Post immediate work without treating a node which is closing as an exception. */
    private void post(Runnable command) {
        try {
            scheduler.execute(command);
        } catch (RejectedExecutionException ignored) {
            // The node is closing; there is no network left to keep connected to.
        }
    }

    /** Whether an address is not worth calling: banned, us, being dialled, or already connected. */
    private boolean notWorthDialling(PeerAddress address) {
        if (banned.contains(address.host()) || isSelf(address) || dialing.contains(address.key())) {
            return true;
        }
        for (Peer peer : peers) {
            if (peer.address().key().equals(address.key())) {
                return true;
            }
            // A connected peer may be known to the book by its advertised listening address.
            PeerAddress advertised = peer.advertisedAddress();
            if (advertised != null && advertised.key().equals(address.key())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether this address is our own listening address: the listening port on a loopback,
     * wildcard or bound host.
     */
    private boolean isSelf(PeerAddress address) {
        // With no listener nothing counts as self; the port must match before any host is
        // compared.
        if (listener == null || address.port() != listener.getLocalPort()) {
            return false;
        }
        String host = address.host().toLowerCase(Locale.ROOT);
        return host.equals("localhost") || host.equals("127.0.0.1")
                || host.equals("::1") || host.equals("0.0.0.0")
                || host.equals(listener.getInetAddress().getHostAddress());
    }

    /**
     * If we are ahead of a peer, announce our tip so that it pulls the missing
     * blocks from us. This covers a pair of nodes that each mined for a while
     * before meeting.
     */
    private void announceTipIfAhead(Peer peer) throws IOException {
        // At equal height nothing is announced.
        if (chain.height() <= peer.height()) return;
        String tipHash = chain.tip().hash();
        Messages.Inventory item = new Messages.Inventory(2, tipHash);
        Messages.Inv inv = new Messages.Inv(List.of(item));
        peer.send("inv", inv.encode());
    }

    /** Ask a peer for headers beyond our tip, if its sync limit allows. */
    private void requestSync(Peer peer) throws IOException {
        if (!peer.trySync(chain.clock().millis())) {
            return;
        }
        sendGetHeaders(peer);
    }

    private void sendGetHeaders(Peer peer) throws IOException {
        peer.send("getheaders",
                new Messages.GetHeaders(locators(), Messages.NULL_HASH).encode());
    }

    /**
     * Build a block locator: recent hashes, then exponentially sparser ones back
     * to genesis, so any fork point can be found with a logarithmic number of hashes.
     */
    List<String> locators() {
        List<Block> blocks = chain.blocks();
        List<String> locators = new ArrayList<>();
        int index = blocks.size() - 1;
        int step = 1;
        int count = 0;
        // Capped at MAX_LOCATORS − 1 entries so genesis always fits. The first eleven hashes are
        // consecutive, then the gap doubles. For 100 blocks the locator is indexes 99 to 89, 87,
        // 83, 75, 59, 27, then genesis 0: seventeen hashes.
        while (index >= 0 && locators.size() < MAX_LOCATORS - 1) {
            locators.add(blocks.get(index).hash());
            count++;
            if (count > 10) {
                step *= 2;
            }
            index -= step;
        }
        // Assumes the chain holds at least its genesis block; an empty list would throw here.
        String genesis = blocks.get(0).hash();
        if (!locators.contains(genesis)) {
            if (locators.size() >= MAX_LOCATORS) {
                locators.remove(locators.size() - 1);
            }
            locators.add(genesis);
        }
        return locators;
    }

    /* --- Internals --------------------------------------------------------------------------- */

    private void broadcastInventory(int type, String hash, Peer except) {
        Messages.Inventory item = new Messages.Inventory(type, hash);
        byte[] payload = new Messages.Inv(List.of(item)).encode();
        if (TRACE) {
            long targets = peers.stream().filter(p -> p != except && p.isReady()).count();
            emit("broadcast inv " + hash.substring(0, 12) + " to " + targets + " peer(s)");
        }
        for (Peer peer : peers) {
            if (peer == except || !peer.isReady()) continue;
            try {
                peer.send("inv", payload);
            } catch (IOException e) {
                emit("dropped " + peer.address() + ": " + e.getMessage());
                // Closing is enough; the peer's reader thread removes it from the list.
                peer.close();
            }
        }
    }

    private void periodicSync() {
        if (closed.get()) return;
        for (Peer peer : peers) {
            if (!peer.isReady()) continue;
            // Only peers claiming a greater height are asked, and each is still subject to its
            // sync limit.
            if (peer.height() > chain.height()) {
                try {
                    requestSync(peer);
                } catch (IOException e) {
                    peer.close();
                }
            }
        }
    }

    private static int indexOfHash(List<Block> blocks, String hash) {
        // Newest first, since lookups usually hit near the tip; returns -1 when absent.
        for (int i = blocks.size() - 1; i >= 0; i--) {
            if (blocks.get(i).hash().equals(hash)) return i;
        }
        return -1;
    }

    private void pingPeers() {
        if (closed.get()) return;
        for (Peer peer : peers) {
            if (!peer.isReady()) continue;
            try {
                // Keeps traffic on every ready connection at a quarter of READ_TIMEOUT_MS.
                peer.send("ping", new Messages.Nonce(chain.clock().millis()).encode());
            } catch (IOException e) {
                emit("dropped " + peer.address() + ": " + e.getMessage());
                peer.close();
            }
        }
    }

    private Block findBlock(String hash) {
        for (Block block : chain.blocks()) {
            if (block.hash().equals(hash)) {
                return block;
            }
        }
        // A block held for a side chain is not part of the best chain, but we can still serve it.
        synchronized (chainLock) {
            for (Block block : candidate) {
                if (block.hash().equals(hash)) {
                    return block;
                }
            }
        }
        return null;
    }

    private Transaction findTransaction(String txId) {
        for (Transaction tx : chain.mempool().snapshot()) {
            if (tx.txId().equals(txId)) return tx;
        }
        return chain.findTransaction(txId).orElse(null);
    }

    private boolean containsCandidate(String hash) {
        synchronized (chainLock) {
            for (Block block : candidate) {
                if (block.hash().equals(hash)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void ban(Peer peer, String reason) {
        // Keyed by host alone, so every port on that host is refused from now on, for inbound,
        // dialling and address sharing. Nothing ever removes an entry.
        banned.add(peer.address().host());
        emit("banned " + peer.address().host() + ": " + reason);
        peer.close();
    }

    private void emit(String line) {
        events.accept(line);
    }

    private static ThreadFactory daemonFactory(String name) {
        return runnable -> {
            Thread t = new Thread(runnable, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** A read-only snapshot of a connected peer, for display or metrics. */
    public record PeerInfo(String address, boolean inbound, boolean ready,
                           int height, String agent, int listenPort) { }
}

package com.blockchain.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One live connection to another node.
 *
 * <p><strong>Sending never happens on the caller's thread.</strong> Every frame is
 * queued and written by this peer's own writer thread, so a peer that stops reading
 * can stall only its own writer, never the caller.
 *
 * <p>All state written by the serve loop and read elsewhere is either final,
 * volatile, atomic, or behind one of the peer's own locks.
 */
public final class Peer implements AutoCloseable {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final byte[] magic;
    private final PeerAddress address;
    private final boolean inbound;
    private final AtomicBoolean closed = new AtomicBoolean();

    /** Fewest milliseconds between two syncs served to one peer. */
    private static final long MIN_SYNC_INTERVAL_MS = 1_000;

    /** Continuations granted per stretch; see {@link #spendContinuation()}. */
    private static final int MAX_CONTINUATIONS = 32;

    /** At most this many frames may wait in one peer's outbound queue. */
    private static final int MAX_QUEUED_MESSAGES = 512;

    /** Outbound frames waiting for this peer's writer thread to put them on the wire. */
    private final BlockingQueue<Wire.Frame> outbound = new ArrayBlockingQueue<>(MAX_QUEUED_MESSAGES);
    /** Payload bytes currently waiting. Queue length alone lets 512 max-size frames be pinned. */
    private final AtomicLong queuedBytes = new AtomicLong();
    private final long maxQueuedBytes;
    private final Thread writer;
    /** Blocks this peer is known to have announced: a promise of data, not delivered data. */
    private final List<String> expectedBlocks = new ArrayList<>();
    private final Object syncGate = new Object();
    private final AtomicBoolean addressesRequested = new AtomicBoolean();
    private final RateLimiter addrServed = new RateLimiter(1, 10_000);
    private final RateLimiter inventoryServed = new RateLimiter(Messages.MAX_INVENTORY, 60_000);
    private final RateLimiter inventoryAnnounced = new RateLimiter(20, 10_000);
    private final RateLimiter addrReceived = new RateLimiter(2, 60_000);
    private volatile int listenPort;
    private volatile long peerNonce;
    /** The earliest time the next sync may be served to this peer. */
    private long nextSyncAt;
    /** Continuations remaining for the current stretch; see {@link #spendContinuation()}. */
    private int continuationBudget = MAX_CONTINUATIONS;

    private volatile boolean ready;
    private volatile int height = -1;
    private volatile String agent = "";

    Peer(Socket socket, byte[] magic, boolean inbound, long maxQueuedBytes) throws IOException {
        this.socket = socket;
        this.magic = magic.clone();
        this.inbound = inbound;
        this.maxQueuedBytes = maxQueuedBytes;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream());
        this.address = new PeerAddress(socket.getInetAddress().getHostAddress(), socket.getPort());
        this.writer = new Thread(this::drain, "p2p-writer-" + address);
        writer.setDaemon(true);
        writer.start();
    }

    public PeerAddress address() {
        return address;
    }

    /** Claims the right to ask this peer for addresses: at most once per connection. */
    boolean markAddressesRequested() {
        return addressesRequested.compareAndSet(false, true);
    }

    public boolean inbound() {
        return inbound;
    }

    /** True once the version handshake has completed and the peer may carry traffic. */
    public boolean isReady() {
        return ready;
    }

    public boolean isClosed() {
        return closed.get() || socket.isClosed();
    }

    /** The peer's chain height as it last reported, or -1 before the handshake. */
    public int height() {
        return height;
    }

    /** The software the peer declared it runs, empty before the handshake. */
    public String agent() {
        return agent;
    }

    void markReady() {
        ready = true;
    }

    /** Applies a deadline, in milliseconds, to every socket read. */
    void setReadTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    void noteVersion(int height, String agent, int listenPort, long nonce) {
        this.height = height;
        this.agent = agent;
        this.listenPort = listenPort;
        this.peerNonce = nonce;
    }

    /** The port the peer declared it accepts connections on, or 0 when it declared none. */
    public int listenPort() {
        return listenPort;
    }

    long peerNonce() {
        return peerNonce;
    }

    /**
     * The address the peer says it listens on, or {@code null} when it listens nowhere.
     * The host is the address this connection actually came from: a dialling peer
     * cannot point anyone else at a third machine by naming it.
     */
    PeerAddress advertisedAddress() {
        return listenPort < 1 ? null : new PeerAddress(address.host(), listenPort);
    }

    RateLimiter addrServed() {
        return addrServed;
    }

    RateLimiter inventoryServed() {
        return inventoryServed;
    }

    RateLimiter inventoryAnnounced() {
        return inventoryAnnounced;
    }

    RateLimiter addrReceived() {
        return addrReceived;
    }

    void noteHeight(int height) {
        this.height = height;
    }

    /**
     * Queues one framed message for sending and returns immediately. Ordering is
     * preserved because a single writer thread sends everything.
     */
    public void send(String command, byte[] payload) throws IOException {
        if (isClosed()) {
            throw new IOException("peer " + address + " is closed");
        }
        // Count before queuing, so concurrent senders see the reservation.
        int size = payload.length;
        if (queuedBytes.addAndGet(size) > maxQueuedBytes) {
            queuedBytes.addAndGet(-size);
            throw new IOException("outbound queue for " + address + " is full");
        }
        if (!outbound.offer(new Wire.Frame(command, payload))) {
            queuedBytes.addAndGet(-size);
            throw new IOException("outbound queue for " + address + " is full");
        }
    }

    long queuedBytes() {
        return queuedBytes.get();
    }

    private void drain() {
        try {
            while (!closed.get()) {
                Wire.Frame frame = outbound.take();
                queuedBytes.addAndGet(-frame.payload().length);
                Wire.write(out, magic, frame.command(), frame.payload());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            // A failed write may leave a partial message on the stream, so the
            // connection is unusable: drop it.
            close();
        }
    }

    /**
     * Reads the next message from the wire on the caller's thread. Blocks until a
     * whole frame has arrived.
     */
    Wire.Frame receive() throws IOException {
        return Wire.read(in, magic);
    }

    /**
     * Replaces the blocks this peer is known to hold. A promise of data, not data in
     * hand: a peer can announce a block it never sends.
     */
    void expectBlocks(List<String> hashes) {
        synchronized (expectedBlocks) {
            expectedBlocks.clear();
            expectedBlocks.addAll(hashes);
        }
    }

    /** Takes the promise for {@code hash}, returning true if the peer had made it. */
    boolean consumeExpected(String hash) {
        synchronized (expectedBlocks) {
            return expectedBlocks.remove(hash);
        }
    }

    /**
     * True when a sync may be served to this peer now, recording that one was. At
     * most one sync is served per {@link #MIN_SYNC_INTERVAL_MS}.
     */
    boolean trySync(long now) {
        synchronized (syncGate) {
            if (now < nextSyncAt) {
                return false;
            }
            nextSyncAt = now + MIN_SYNC_INTERVAL_MS;
            return true;
        }
    }

    /**
     * True when another continuation may be granted for the current stretch,
     * spending one from the budget. The budget is restored by
     * {@link #resetContinuation()}.
     */
    boolean spendContinuation() {
        synchronized (syncGate) {
            if (continuationBudget <= 0) {
                return false;
            }
            continuationBudget--;
            return true;
        }
    }

    /** Tops up the continuations for a new stretch. */
    void resetContinuation() {
        synchronized (syncGate) {
            continuationBudget = MAX_CONTINUATIONS;
        }
    }

    /** True when this peer has announced {@code hash} without sending it since. */
    boolean isExpected(String hash) {
        synchronized (expectedBlocks) {
            return expectedBlocks.contains(hash);
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            writer.interrupt();
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already as closed as it is going to get.
            }
        }
    }

    @Override
    public String toString() {
        String dir = inbound ? "in" : "out";
        return address + " (" + dir + (ready ? ", ready" : ", handshake")
                + (height >= 0 ? ", height " + height : "") + ")";
    }
}

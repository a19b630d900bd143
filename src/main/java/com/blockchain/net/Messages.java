package com.blockchain.net;

import com.blockchain.crypto.Hashes;
import com.blockchain.model.BlockHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * The payloads of the wire messages, one record per kind. {@link Wire} frames them;
 * these records give the bytes inside the frame their meaning.
 *
 * <p>Each record's {@code encode()} writes its fields in declaration order, and its static
 * {@code decode(byte[])} reads exactly that back. Anything short, over a limit, or followed
 * by stray bytes throws {@link ProtocolException}, so a malformed payload ends the session.
 *
 * <p>Hashes travel as their 32 raw bytes, counts as compactSize, text as UTF-8 with a
 * compactSize length.
 */
public final class Messages {

    /** The stop hash that asks for as many headers as one reply may carry. */
    public static final String NULL_HASH = "0".repeat(64);

    /** Most locators a getheaders may carry, as {@link P2PNode} builds them. */
    static final int MAX_LOCATORS = 64;

    /**
     * Most items in one inv or getdata: the size of a peer's serving budget, so a single
     * request can never ask for more than the budget holds.
     */
    static final int MAX_INVENTORY = 512;

    /** Most addresses in one addr, as many as {@link P2PNode} ever shares at once. */
    static final int MAX_ADDRESSES = 64;

    /** Longest user agent admitted, in bytes. */
    static final int MAX_AGENT = 256;

    /** Longest reject reason admitted, in bytes. */
    static final int MAX_REASON = 1024;

    private Messages() {
    }

    /** The payload of {@code verack} and {@code getaddr}: nothing at all. */
    public static byte[] empty() {
        return new byte[0];
    }

    /**
     * The opening message of a connection.
     *
     * @param protocol    the protocol version the sender speaks
     * @param time        the sender's clock, epoch milliseconds
     * @param nonce       drawn once per node, to detect a connection to ourselves
     * @param startHeight the sender's chain height
     * @param agent       the sender's software, as {@code agent:semver}
     * @param listenPort  the port the sender accepts connections on, or 0 for none
     */
    public record Version(int protocol, long time, long nonce, int startHeight, String agent,
                          int listenPort) {

        public byte[] encode() {
            return new ByteWriter()
                    .u32(protocol)
                    .u64(time)
                    .u64(nonce)
                    .u32(startHeight)
                    .varString(agent)
                    .u32(listenPort)
                    .toByteArray();
        }

        public static Version decode(byte[] payload) {
            ByteReader reader = new ByteReader(payload);
            int protocol = (int) reader.u32();
            long time = reader.u64();
            long nonce = reader.u64();
            long startHeight = reader.u32();
            String agent = reader.varString(MAX_AGENT);
            long listenPort = reader.u32();
            reader.expectEnd();
            // A height or port out of range would surface later as an exception the session
            // does not expect; refuse it here.
            if (startHeight > Integer.MAX_VALUE) {
                throw new ProtocolException("start height " + startHeight + " is out of range");
            }
            if (listenPort > 65535) {
                throw new ProtocolException("listening port " + listenPort + " is out of range");
            }
            return new Version(protocol, time, nonce, (int) startHeight, agent, (int) listenPort);
        }
    }

    /** The payload of {@code ping} and {@code pong}: a pong echoes the ping's nonce. */
    public record Nonce(long nonce) {

        public byte[] encode() {
            return new ByteWriter().u64(nonce).toByteArray();
        }

        public static Nonce decode(byte[] payload) {
            ByteReader reader = new ByteReader(payload);
            long nonce = reader.u64();
            reader.expectEnd();
            return new Nonce(nonce);
        }
    }

    /** Why one of the peer's messages was refused; the code is a single byte. */
    public record Reject(int code, String reason) {

        public byte[] encode() {
            return new ByteWriter().u8(code).varString(reason).toByteArray();
        }

        public static Reject decode(byte[] payload) {
            ByteReader reader = new ByteReader(payload);
            int code = reader.u8();
            String reason = reader.varString(MAX_REASON);
            reader.expectEnd();
            return new Reject(code, reason);
        }
    }

    /**
     * A request for the headers after the newest locator the recipient holds, up to but not
     * including {@code stopHash}; {@link #NULL_HASH} sets no stop.
     */
    public record GetHeaders(List<String> locators, String stopHash) {

        public byte[] encode() {
            ByteWriter writer = new ByteWriter().compactSize(locators.size());
            for (String locator : locators) {
                writer.bytes(Hashes.fromHex(locator));
            }
            return writer.bytes(Hashes.fromHex(stopHash)).toByteArray();
        }

        public static GetHeaders decode(byte[] payload) {
            ByteReader reader = new ByteReader(payload);
            long count = reader.compactSize(MAX_LOCATORS);
            List<String> locators = new ArrayList<>((int) count);
            for (long i = 0; i < count; i++) {
                locators.add(Hashes.toHex(reader.bytes(32)));
            }
            String stopHash = Hashes.toHex(reader.bytes(32));
            reader.expectEnd();
            return new GetHeaders(List.copyOf(locators), stopHash);
        }
    }

    /** Consecutive block headers, each as its {@value BlockHeader#LENGTH} bytes. */
    public record Headers(List<BlockHeader> headers) {

        public byte[] encode() {
            ByteWriter writer = new ByteWriter().compactSize(headers.size());
            for (BlockHeader header : headers) {
                writer.bytes(header.bytes());
            }
            return writer.toByteArray();
        }

        public static Headers decode(byte[] payload) {
            ByteReader reader = new ByteReader(payload);
            long count = reader.compactSize(P2PNode.MAX_HEADERS_PER_MESSAGE);
            List<BlockHeader> headers = new ArrayList<>((int) count);
            for (long i = 0; i < count; i++) {
                headers.add(BlockCodec.readHeader(reader));
            }
            reader.expectEnd();
            return new Headers(List.copyOf(headers));
        }
    }

    /**
     * One item of inventory.
     *
     * @param type 2 for a block, 1 for a transaction
     * @param hash the block hash or transaction id
     */
    public record Inventory(int type, String hash) {

        private void write(ByteWriter writer) {
            writer.u32(type).bytes(Hashes.fromHex(hash));
        }

        private static Inventory read(ByteReader reader) {
            int type = (int) reader.u32();
            return new Inventory(type, Hashes.toHex(reader.bytes(32)));
        }
    }

    /** An announcement: the sender has these items. */
    public record Inv(List<Inventory> items) {

        public byte[] encode() {
            return encodeItems(items);
        }

        public static Inv decode(byte[] payload) {
            return new Inv(decodeItems(payload));
        }
    }

    /** A request for the full block or transaction behind each item. */
    public record GetData(List<Inventory> items) {

        public byte[] encode() {
            return encodeItems(items);
        }

        public static GetData decode(byte[] payload) {
            return new GetData(decodeItems(payload));
        }
    }

    /** Addresses of other nodes, each as its host text and port. */
    public record Addr(List<PeerAddress> addresses) {

        public byte[] encode() {
            ByteWriter writer = new ByteWriter().compactSize(addresses.size());
            for (PeerAddress address : addresses) {
                writer.varString(address.host()).u32(address.port());
            }
            return writer.toByteArray();
        }

        public static Addr decode(byte[] payload) {
            ByteReader reader = new ByteReader(payload);
            long count = reader.compactSize(MAX_ADDRESSES);
            List<PeerAddress> addresses = new ArrayList<>((int) count);
            for (long i = 0; i < count; i++) {
                String host = reader.varString(PeerAddress.MAX_HOST_LENGTH);
                long port = reader.u32();
                try {
                    // The constructor refuses a bad host or port, including one past int range.
                    addresses.add(new PeerAddress(host, (int) port));
                } catch (IllegalArgumentException e) {
                    throw new ProtocolException("unusable address: " + e.getMessage(), e);
                }
            }
            reader.expectEnd();
            return new Addr(List.copyOf(addresses));
        }
    }

    /* Inv and GetData share one layout: a count, then each item's type and hash. */

    private static byte[] encodeItems(List<Inventory> items) {
        ByteWriter writer = new ByteWriter().compactSize(items.size());
        for (Inventory item : items) {
            item.write(writer);
        }
        return writer.toByteArray();
    }

    private static List<Inventory> decodeItems(byte[] payload) {
        ByteReader reader = new ByteReader(payload);
        long count = reader.compactSize(MAX_INVENTORY);
        List<Inventory> items = new ArrayList<>((int) count);
        for (long i = 0; i < count; i++) {
            items.add(Inventory.read(reader));
        }
        reader.expectEnd();
        return List.copyOf(items);
    }
}

package com.blockchain.net;

import com.blockchain.core.Genesis;
import com.blockchain.crypto.Hashes;
import com.blockchain.model.ChainParams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Framing for the wire: how one message becomes bytes and back.
 *
 * <p>A frame is a 24-byte header followed by the payload:
 *
 * <pre>
 *   magic     4 bytes   the network, checked before anything allocates
 *   command   12 bytes  lower-case ASCII, NUL padded
 *   length    4 bytes   of the payload only
 *   checksum  4 bytes   first four bytes of the payload's double SHA-256
 * </pre>
 *
 * <p><strong>The length is checked before the payload is allocated, and the
 * checksum is checked before the payload is handed on.</strong> So is the magic, so
 * a stray connection costs only a header. Otherwise a peer could claim a huge
 * payload and exhaust memory before anything is read.
 */
public final class Wire {

    /** The protocol version this codec speaks. */
    public static final int PROTOCOL_VERSION = 2;

    /** User agent we declare, as {@code agent:semver}. */
    public static final String USER_AGENT = "zamcoin:1.1.0";

    /** Largest payload we will ever allocate for, enforced before any byte of it is read. */
    public static final int MAX_PAYLOAD = 4 * 1024 * 1024;

    /** Header size in bytes. */
    public static final int ENVELOPE_LENGTH = 24;

    private static final int COMMAND_LENGTH = 12;

    /** The longest command an envelope may carry: the whole command field. */
    private static final int MAX_COMMAND_LENGTH = COMMAND_LENGTH;

    private Wire() {
    }

    /** The four bytes that open every frame on the network {@code params} defines. */
    public static byte[] magic(ChainParams params) {
        byte[] genesisHash = Hashes.fromHex(Genesis.block(params).hash());
        byte[] magic = new byte[4];
        System.arraycopy(genesisHash, 0, magic, 0, 4);
        return magic;
    }

    /** Writes one framed message. */
    public static void write(OutputStream out, byte[] magic, String command, byte[] payload)
            throws IOException {
        byte[] commandField = encodeCommand(command);
        if (payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException(
                    "payload of " + payload.length + " bytes exceeds the limit of " + MAX_PAYLOAD);
        }

        ByteWriter header = new ByteWriter();
        header.bytes(magic).bytes(commandField).u32(payload.length);
        header.bytes(checksum(payload));

        synchronized (out) {
            out.write(header.toByteArray());
            out.write(payload);
            out.flush();
        }
    }

    /**
     * Reads one framed message.
     *
     * <p>Blocks until a whole frame has arrived or the stream ends.
     *
     * @throws EOFException      when the stream ends
     * @throws ProtocolException on a foreign network's magic, a malformed command,
     *                           an oversized payload or a checksum mismatch
     * @throws IOException       on any other I/O failure
     */
    public static Frame read(InputStream in, byte[] expectedMagic) throws IOException {
        // The whole header is read before the length is trusted, so an oversized
        // length is rejected before the payload buffer below is ever allocated.
        byte[] header = new byte[ENVELOPE_LENGTH];
        int first = in.read();
        if (first < 0) {
            throw new EOFException("peer closed the connection");
        }
        header[0] = (byte) first;
        readFully(in, header, 1, ENVELOPE_LENGTH - 1);

        // The common mistake is pointing a node at the wrong host or port. Say so,
        // plainly, instead of failing later inside a parser.
        if (header[0] != expectedMagic[0] || header[1] != expectedMagic[1]
                || header[2] != expectedMagic[2] || header[3] != expectedMagic[3]) {
            throw new ProtocolException("message magic " + Hashes.toHex(slice(header, 0, 4))
                    + " does not belong to this network");
        }

        String command = decodeCommand(slice(header, 4, COMMAND_LENGTH));

        ByteReader envelope = new ByteReader(slice(header, 16, 8));
        long length = envelope.u32();
        if (length > MAX_PAYLOAD) {
            throw new ProtocolException("payload of " + length
                    + " bytes exceeds the limit of " + MAX_PAYLOAD);
        }
        byte[] expectedChecksum = slice(header, 20, 4);

        byte[] payload = new byte[(int) length];
        readFully(in, payload, 0, payload.length);

        if (!Hashes.constantTimeEquals(expectedChecksum, checksum(payload))) {
            throw new ProtocolException("checksum mismatch on a '" + command + "' message");
        }
        return new Frame(command, payload);
    }

    /** Fills {@code buf} from the stream, looping over short reads. */
    private static void readFully(InputStream in, byte[] buf, int offset, int length)
            throws IOException {
        int done = 0;
        while (done < length) {
            int n = in.read(buf, offset + done, length - done);
            if (n < 0) {
                throw new EOFException("peer closed the connection mid-message");
            }
            done += n;
        }
    }

    private static byte[] slice(byte[] source, int from, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, from, result, 0, length);
        return result;
    }

    /** First four bytes of the double SHA-256 of {@code payload}. */
    static byte[] checksum(byte[] payload) {
        return slice(Hashes.doubleSha256(payload), 0, 4);
    }

    /** Lower-case ASCII command, NUL padded to the field width. */
    private static byte[] encodeCommand(String command) {
        if (command == null || command.isEmpty() || command.length() > MAX_COMMAND_LENGTH) {
            throw new IllegalArgumentException(
                    "command must be 1 to " + MAX_COMMAND_LENGTH + " characters: " + command);
        }
        byte[] encoded = command.getBytes(StandardCharsets.US_ASCII);
        for (byte b : encoded) {
            if (b < 'a' || b > 'z') {
                throw new IllegalArgumentException("command must be lower-case ASCII: " + command);
            }
        }
        byte[] field = new byte[COMMAND_LENGTH];
        System.arraycopy(encoded, 0, field, 0, encoded.length);
        return field;
    }

    /** The command field back to text, verifying the padding is where it should be. */
    private static String decodeCommand(byte[] field) {
        int end = 0;
        while (end < field.length && field[end] != 0) {
            if (field[end] < 'a' || field[end] > 'z') {
                throw new ProtocolException("command contains a non lower-case ASCII byte");
            }
            end++;
        }
        if (end == 0) {
            throw new ProtocolException("empty command");
        }
        for (int i = end; i < field.length; i++) {
            if (field[i] != 0) {
                throw new ProtocolException("command has data after its NUL padding");
            }
        }
        return new String(field, 0, end, StandardCharsets.US_ASCII);
    }

    /**
     * One decoded frame: the command and its still-encoded payload.
     *
     * <p>The payload is decoded by the recipient, not here, so that {@code Wire}
     * stays ignorant of what any command means.
     */
    public record Frame(String command, byte[] payload) {
    }
}

package com.blockchain.net;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a payload field by field, the counterpart of {@link ByteWriter}. Running short, a
 * length above its limit, or bytes left over at {@link #expectEnd()} throw
 * {@link ProtocolException}.
 */
public final class ByteReader {

    private final byte[] data;
    private int position;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public int u8() {
        return (int) number(1);
    }

    public long u32() {
        return number(4);
    }

    public long u64() {
        return number(8);
    }

    public byte[] bytes(int length) {
        if (length < 0 || length > remaining()) {
            throw new ProtocolException("message ends early: wanted " + length
                    + " bytes, " + remaining() + " left");
        }
        byte[] out = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return out;
    }

    /**
     * @param max the largest value accepted
     * @throws ProtocolException if the value is above {@code max}
     */
    public long compactSize(long max) {
        int marker = u8();
        long value = switch (marker) {
            case 0xfd -> number(2);
            case 0xfe -> number(4);
            case 0xff -> number(8);
            default -> marker;
        };
        if (value < 0 || value > max) {
            throw new ProtocolException("length " + Long.toUnsignedString(value)
                    + " exceeds the limit of " + max);
        }
        return value;
    }

    /** A compactSize length of at most {@code max}, then that many bytes. */
    public byte[] varBytes(int max) {
        return bytes((int) compactSize(max));
    }

    /** UTF-8 text of at most {@code max} bytes. */
    public String varString(int max) {
        return new String(varBytes(max), StandardCharsets.UTF_8);
    }

    /** Bytes not yet read. */
    private int remaining() {
        return data.length - position;
    }

    /** @throws ProtocolException if any bytes are left unread */
    public void expectEnd() {
        if (remaining() != 0) {
            throw new ProtocolException(remaining() + " unexpected bytes after the message");
        }
    }

    private long number(int length) {
        long value = 0;
        for (byte b : bytes(length)) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}

package com.blockchain.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds a payload field by field. Multi-byte numbers are big-endian.
 */
public final class ByteWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ByteWriter bytes(byte[] data) {
        out.writeBytes(data);
        return this;
    }

    public ByteWriter u8(int value) {
        out.write(value);
        return this;
    }

    /** The low 32 bits of {@code value}. */
    public ByteWriter u32(long value) {
        return number(value, 4);
    }

    public ByteWriter u64(long value) {
        return number(value, 8);
    }

    /**
     * A count or length: one byte below {@code 0xfd}, otherwise a marker byte ({@code 0xfd},
     * {@code 0xfe} or {@code 0xff}) followed by 2, 4 or 8 bytes.
     */
    public ByteWriter compactSize(long value) {
        if (value >= 0 && value < 0xfd) {
            return u8((int) value);
        }
        if (value >= 0 && value <= 0xFFFF) {
            return u8(0xfd).number(value, 2);
        }
        if (value >= 0 && value <= 0xFFFF_FFFFL) {
            return u8(0xfe).number(value, 4);
        }
        return u8(0xff).number(value, 8);
    }

    /** A compactSize length, then the bytes. */
    public ByteWriter varBytes(byte[] data) {
        return compactSize(data.length).bytes(data);
    }

    /** The UTF-8 bytes of {@code text}, as {@link #varBytes}. */
    public ByteWriter varString(String text) {
        return varBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private ByteWriter number(long value, int length) {
        for (int shift = 8 * (length - 1); shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift));
        }
        return this;
    }
}

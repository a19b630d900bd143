package com.blockchain.net;

import java.util.Locale;

/**
 * Where another node can be reached: a host and a TCP port.
 *
 * <p>IPv6 literals such as {@code 2001:db8::1} go through the same formatting and
 * parsing as {@code 198.51.100.7}.
 *
 * <h2>What counts as a host</h2>
 *
 * <p>A host is restricted to ASCII letters, digits, and {@code . - : _}, at most
 * {@link #MAX_HOST_LENGTH} characters. That admits IPv6 literals (hence {@code ':'})
 * and rules out whitespace, markup characters, percent-encoding and every non-ASCII
 * look-alike of a hostname.
 *
 * <p>Whether the name <em>resolves</em> is not checked here; that is left to the
 * socket at dial time.
 */
public record PeerAddress(String host, int port) {

    /** Longest host an address may carry: the DNS name limit, in ASCII characters. */
    public static final int MAX_HOST_LENGTH = 253;

    public PeerAddress {
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("host must not be blank");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port out of range: " + port);
        }
        if (!isPlausibleHost(host)) {
            throw new IllegalArgumentException("implausible host name '" + host + "'");
        }
    }

    /**
     * True when {@code host} could name a machine: not blank, short enough, and made
     * only of ASCII letters, digits, and {@code . - : _}.
     *
     * <p>An allowlist: control characters, line terminators and markup characters
     * all fall outside the character set.
     */
    public static boolean isPlausibleHost(String host) {
        return host != null && !host.isBlank()
                && host.length() <= MAX_HOST_LENGTH
                && host.chars().allMatch(ch -> (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-' || ch == ':' || ch == '_');
    }

    /**
     * Parses {@code host:port}, splitting at the <em>last</em> colon.
     *
     * <p>The last colon, not the first: an IPv6 literal contains colons, and
     * {@code fe80::1:9735} means host {@code fe80::1}, port {@code 9735}.
     *
     * <p>Brackets ({@code [::1]:9735}) are accepted and stripped.
     */
    public static PeerAddress parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("address must not be null");
        }
        String trimmed = text.trim();
        int colon = trimmed.lastIndexOf(':');
        if (colon < 1 || colon == trimmed.length() - 1) {
            throw new IllegalArgumentException("expected host:port, got '" + trimmed + "'");
        }
        String host = trimmed.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int port;
        try {
            port = Integer.parseInt(trimmed.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("port is not a number in '" + trimmed + "'", e);
        }
        return new PeerAddress(host, port);
    }

    /** {@code host:port}, with IPv6 hosts bracketed so the last colon still splits correctly. */
    @Override
    public String toString() {
        boolean ipv6 = host.contains(":");
        return ipv6 ? "[" + host + "]:" + port : host + ":" + port;
    }

    /** A case-stable key: two spellings of one endpoint must not become two table rows. */
    public String key() {
        return toString().toLowerCase(Locale.ROOT);
    }
}

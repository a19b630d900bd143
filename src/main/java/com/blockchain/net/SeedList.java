package com.blockchain.net;

import com.blockchain.core.Genesis;
import com.blockchain.json.Json;
import com.blockchain.model.ChainParams;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The bootstrap seed list: an ordinary JSON file the operator owns.
 *
 * <p>The file pins the network it was written for by naming the genesis hash, so a
 * node pointed at another chain's seeds fails at load with one clear error instead
 * of dialling peers it can never talk to.
 */
public final class SeedList {

    /** Format version, not chain version: a reader that does not know the format stops. */
    private static final int FORMAT = 1;

    /** A parsed seed list: where to dial, and the operator's note. */
    public record Seeds(List<PeerAddress> addresses, String note) {
    }

    private SeedList() {
    }

    /** Loads {@code path}, requiring it to belong to {@code params}' network. */
    public static Seeds load(Path path, ChainParams params) throws IOException {
        Map<String, Object> root;
        try {
            root = Json.parseObject(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException("seed list is malformed: " + e.getMessage(), e);
        }
        return parse(root, params);
    }

    /** Parses a seed list already read as JSON. */
    public static Seeds parse(Map<String, Object> root, ChainParams params) throws IOException {
        int format = integer(root, "format", FORMAT);
        if (format != FORMAT) {
            throw new IOException("unsupported seed list format: " + format);
        }
        String expected = Genesis.block(params).hash();
        if (!(root.get("network") instanceof String network) || network.isBlank()) {
            throw new IOException("seed list does not name its network; expected \""
                    + "network\": \"" + expected + "\"");
        }
        if (!network.equals(expected)) {
            throw new IOException("seed list belongs to chain " + network
                    + ", this node is on " + expected);
        }
        if (!(root.get("seeds") instanceof List<?> raw)) {
            throw new IOException("seed list has no \"seeds\" array");
        }
        List<PeerAddress> addresses = new ArrayList<>(raw.size());
        for (Object entry : raw) {
            if (!(entry instanceof String s)) {
                throw new IOException("seed entries must be strings, found " + entry);
            }
            try {
                addresses.add(PeerAddress.parse(s));
            } catch (IllegalArgumentException e) {
                throw new IOException("seed entry '" + s + "' is not host:port: " + e.getMessage(), e);
            }
        }
        String note = root.get("note") instanceof String n ? n : "";
        return new Seeds(List.copyOf(addresses), note);
    }

    /**
     * Writes a seed list atomically where the file system allows, so a reader never
     * sees a half-written file.
     */
    public static void write(Path path, ChainParams params, List<PeerAddress> addresses,
                             String note) throws IOException {
        // Deduplicate and order by address, so the same seeds always produce the same file.
        List<PeerAddress> sorted = new ArrayList<>(new LinkedHashSet<>(addresses));
        sorted.sort((a, b) -> a.toString().compareTo(b.toString()));

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("format", FORMAT);
        root.put("network", Genesis.block(params).hash());
        if (note != null && !note.isBlank()) {
            root.put("note", note);
        }
        List<Object> seeds = new ArrayList<>(sorted.size());
        for (PeerAddress a : sorted) {
            seeds.add(a.toString());
        }
        root.put("seeds", seeds);

        Path absolute = path.toAbsolutePath();
        Path parent = absolute.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path temp = Files.createTempFile(parent, ".seeds", ".json.tmp");
        try {
            Files.writeString(temp, Json.writePretty(root) + "\n", StandardCharsets.UTF_8);
            try {
                Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // On failure the temp file must not linger to be mistaken for input.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Resolves a DNS seed name to {@link PeerAddress}es on the chain's port: a DNS
     * seed names hosts, while the port is the network's fact.
     *
     * <p>Blank answers are skipped; an answer that is not a plausible host is an error.
     */
    public static List<PeerAddress> resolve(String name, int port, HostResolver resolver)
            throws IOException {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port out of range: " + port);
        }
        String[] addresses = resolver.resolve(name);
        if (addresses == null) {
            return List.of();
        }
        List<PeerAddress> out = new ArrayList<>(addresses.length);
        for (String address : addresses) {
            if (address == null || address.isBlank()) {
                continue;
            }
            try {
                out.add(new PeerAddress(address, port));
            } catch (IllegalArgumentException e) {
                throw new IOException("DNS seed " + name + " published an unusable address '"
                        + address + "': " + e.getMessage(), e);
            }
        }
        return out;
    }

    /** How {@link #resolve} asks DNS, so tests can answer without touching the network. */
    @FunctionalInterface
    public interface HostResolver {

        /**
         * Every address {@code name} resolves to, in the order the resolver returns them.
         *
         * @throws IOException when the name does not resolve
         */
        String[] resolve(String name) throws IOException;

        /** The operating system's resolver. */
        static HostResolver system() {
            return name -> {
                InetAddress[] found = InetAddress.getAllByName(name);
                String[] out = new String[found.length];
                for (int i = 0; i < found.length; i++) {
                    out[i] = found[i].getHostAddress();
                }
                return out;
            };
        }
    }

    private static int integer(Map<String, Object> root, String key, int fallback) throws IOException {
        Object value = root.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())) {
            return n.intValue();
        }
        throw new IOException("field '" + key + "' is not a whole number");
    }
}

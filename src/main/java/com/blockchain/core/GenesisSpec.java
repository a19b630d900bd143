package com.blockchain.core;

import com.blockchain.crypto.Address;
import com.blockchain.json.Json;
import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The genesis ceremony, and the frozen genesis file it produces.
 *
 * <p>The genesis block fixes the economics ({@link ChainParams}), the coinbase
 * payout, and the proof-of-work difficulty. This class turns those choices into
 * something checkable — a single JSON file that pins both the parameters and
 * the block hash they produce.
 *
 * <p>Two uses share the file. The ceremony ({@link #run}) proves out a draft:
 * it mines the nonce when none is given and builds the block. Loading
 * ({@link #load}) re-derives the block from the parameters and refuses the file
 * if its recorded hash, subsidy or merkle root disagree.
 */
public final class GenesisSpec {

    /** File format version. Written on every save, checked on every load. */
    private static final int FORMAT = 1;

    /** Identifies the project in the written file. */
    private static final String CHAIN = "zamcoin";

    /** Every field a ceremony draft may set; anything else is a typo, caught here. */
    private static final Set<String> KNOWN_FIELDS = Set.of(
            "version", "coin", "initialSubsidy", "halvingInterval", "coinbaseMaturity",
            "retargetInterval", "targetBlockTimeSeconds", "maxAdjustmentFactor",
            "powLimitBits", "genesisTime", "genesisAddress", "genesisNonce", "note", "params");

    /**
     * What the operator proposes, plus what they chose not to answer.
     *
     * @param params         the draft parameters; {@code genesisNonce} is meaningful
     *                       only when {@code nonceProvided} is set
     * @param nonceProvided  whether the draft carries a nonce, or
     *                       leaves it to be mined
     * @param note           a heading describing what this ceremony decided
     */
    public record Draft(ChainParams params, boolean nonceProvided, String note) {}

    /**
     * A ceremony that ran to completion: its parameters and the block they produce.
     *
     * @param params  the proven parameters, nonce included
     * @param genesis the block they produce
     * @param note    what the file records about itself
     */
    public record Ceremony(ChainParams params, Block genesis, String note) {

        /** The eight leading hex digits of the block hash — a short network identifier. */
        public String magic() {
            // Throws if the hash string is shorter than eight characters. Two chains whose hashes
            // share these eight digits share the identifier.
            return genesis.hash().substring(0, 8);
        }
    }

    private GenesisSpec() {}

    /** Validate a raw draft and return the ceremony result. */
    public static Ceremony run(Map<String, Object> draft) {
        return prove(draft(draft));
    }

    /**
     * Parse a ceremony draft from an already-decoded JSON object, accepting an
     * operator's flat document or one that nests the ceremony parameters inside
     * {@code "params"}. The two layouts may be mixed — nested values win — but an
     * unrecognized field is an error, so a typo never silently falls back to a
     * default. {@code genesisNonce} left out means “mine it”.
     */
    public static Draft draft(Map<String, Object> raw) {
        // Merge before the unknown-field check, so keys nested under "params" are checked too.
        // "params" is itself a known field because a null "params" stays in the map unmerged.
        raw = fields(raw);
        for (String field : raw.keySet()) {
            if (!KNOWN_FIELDS.contains(field)) {
                throw new IllegalArgumentException("unknown ceremony field '" + field + "'");
            }
        }
        // Every field the draft leaves out takes the standard parameters' value. The trailing 0L
        // nonce is a placeholder that the draft's nonce or mining replaces.
        ChainParams standard = ChainParams.standard();
        ChainParams params = new ChainParams(
                value(raw, "version", standard.version()),
                value(raw, "coin", standard.coin()),
                value(raw, "initialSubsidy", standard.initialSubsidy()),
                value(raw, "halvingInterval", standard.halvingInterval()),
                value(raw, "coinbaseMaturity", standard.coinbaseMaturity()),
                value(raw, "retargetInterval", standard.retargetInterval()),
                value(raw, "targetBlockTimeSeconds", standard.targetBlockTimeSeconds()),
                value(raw, "maxAdjustmentFactor", standard.maxAdjustmentFactor()),
                BigInteger.ONE.shiftLeft(bits(raw)),
                value(raw, "genesisTime", standard.genesisTime()),
                raw.containsKey("genesisAddress")
                        ? Address.requireValid(text(raw, "genesisAddress"))
                        : standard.genesisAddress(),
                0L);
        // Key presence decides, not value: "genesisNonce": null reaches number() and is rejected
        // rather than mined.
        boolean nonceProvided = raw.containsKey("genesisNonce");
        if (nonceProvided) {
            params = params.withGenesisNonce(value(raw, "genesisNonce", 0L));
        }
        // An absent note becomes ""; a present one must be non-blank text.
        String note = raw.containsKey("note") ? text(raw, "note") : "";
        return new Draft(params, nonceProvided, note);
    }

    /**
     * Prove out a parsed draft. A missing nonce is mined; the genesis block is
     * then built from the resulting parameters.
     */
    public static Ceremony prove(Draft draft) {
        ChainParams params = draft.params();
        if (!draft.nonceProvided()) {
            // Only an absent nonce is mined. An explicit nonce, 0 included, is kept as given.
            params = params.withGenesisNonce(Genesis.mineNonce(params));
        }
        return new Ceremony(params, Genesis.block(params), draft.note());
    }

    /**
     * Write a proven ceremony to {@code path}. Refuses to overwrite an existing
     * file: a genesis file that can be clobbered in place is not a commitment.
     */
    public static void write(Path path, Ceremony ceremony) throws IOException {
        // The existence check runs before any directory is created or byte written, so a refused
        // call changes nothing on disk.
        if (Files.exists(path)) {
            throw new IOException("refusing to overwrite " + path);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        ChainParams chain = ceremony.params();
        params.put("version", chain.version());
        params.put("coin", chain.coin());
        params.put("initialSubsidy", chain.initialSubsidy());
        params.put("halvingInterval", chain.halvingInterval());
        params.put("coinbaseMaturity", chain.coinbaseMaturity());
        params.put("retargetInterval", chain.retargetInterval());
        params.put("targetBlockTimeSeconds", chain.targetBlockTimeSeconds());
        params.put("maxAdjustmentFactor", chain.maxAdjustmentFactor());
        // Stored as hex text because the limit exceeds a long. For example, 2^232 is written as
        // "1" followed by 58 zeros, and load() parses it back with radix 16. This layout differs
        // from a draft: powLimit, format, chain and genesis are not draft fields, so draft()
        // rejects a written file.
        params.put("powLimit", chain.powLimit().toString(16));
        params.put("genesisTime", chain.genesisTime());
        params.put("genesisAddress", chain.genesisAddress());
        params.put("genesisNonce", chain.genesisNonce());

        Map<String, Object> genesis = new LinkedHashMap<>();
        genesis.put("hash", ceremony.genesis().hash());
        genesis.put("merkleRoot", ceremony.genesis().header().merkleRoot());
        // The subsidy at height 0 is recorded so load() can re-derive and compare it.
        genesis.put("subsidy", chain.subsidy(0));

        Map<String, Object> file = new LinkedHashMap<>();
        file.put("format", FORMAT);
        file.put("chain", CHAIN);
        // A blank note is omitted rather than written, because text() rejects blank values on
        // load. Loading then yields "".
        if (!ceremony.note().isBlank()) {
            file.put("note", ceremony.note());
        }
        file.put("params", params);
        file.put("genesis", genesis);
        // The path is made absolute so a bare file name still has a parent. getParent() is null
        // only for a root.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(path, Json.writePretty(file) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Load the genesis file at {@code path}, rebuilding its block and checking
     * every recorded figure against what the parameters actually produce. A file
     * that disagrees with itself is refused rather than partially trusted.
     */
    public static Ceremony load(Path path) throws IOException {
        Map<String, Object> file;
        int format;
        try {
            // Parse failures arrive as IllegalArgumentException and are rewrapped, so callers
            // handle only IOException.
            file = Json.parseObject(Files.readString(path, StandardCharsets.UTF_8));
            // A missing format reads as 0 and fails this check.
            format = integer(file, "format", 0);
        } catch (IllegalArgumentException e) {
            throw new IOException("genesis file is malformed: " + e.getMessage(), e);
        }
        if (format != FORMAT) {
            throw new IOException("unsupported genesis file format: " + format);
        }

        ChainParams params;
        Map<String, Object> p;
        try {
            p = object(file, "params");
            // Loading has no standard fallbacks. A missing long field throws, while a missing int
            // field reads as 0. A bad powLimit throws NumberFormatException, which the
            // IllegalArgumentException catch covers.
            params = new ChainParams(
                    integer(p, "version", 0),
                    number(p, "coin"),
                    number(p, "initialSubsidy"),
                    integer(p, "halvingInterval", 0),
                    integer(p, "coinbaseMaturity", 0),
                    integer(p, "retargetInterval", 0),
                    number(p, "targetBlockTimeSeconds"),
                    integer(p, "maxAdjustmentFactor", 0),
                    new BigInteger(text(p, "powLimit"), 16),
                    number(p, "genesisTime"),
                    text(p, "genesisAddress"),
                    number(p, "genesisNonce"));
        } catch (IllegalArgumentException e) {
            throw new IOException("genesis file is malformed: " + e.getMessage(), e);
        }

        Map<String, Object> g;
        String recordedHash;
        try {
            g = object(file, "genesis");
            recordedHash = text(g, "hash");
        } catch (IllegalArgumentException e) {
            throw new IOException("genesis file is malformed: " + e.getMessage(), e);
        }
        Block genesis;
        try {
            genesis = Genesis.block(params);
        } catch (IllegalArgumentException e) {
            throw new IOException("genesis file is unusable: " + e.getMessage()
                    + "; if its parameters were edited after the ceremony, run the ceremony again", e);
        }
        // Compared as strings, so a recorded hash differing only in letter case counts as a
        // mismatch.
        if (!genesis.hash().equals(recordedHash)) {
            throw new IOException("genesis file does not match its parameters: recorded "
                    + recordedHash + ", parameters produce " + genesis.hash());
        }

        // The file also records the coinbase subsidy and the merkle root; both follow
        // deterministically from the parameters, so re-derive them and demand agreement.
        String note;
        try {
            // The IOExceptions thrown inside this block pass through untouched; the catch only
            // rewraps a missing or mistyped field.
            long subsidy = number(g, "subsidy");
            String merkleRoot = text(g, "merkleRoot");
            if (subsidy != params.subsidy(0)) {
                throw new IOException("genesis file records subsidy " + subsidy
                        + " but its parameters produce " + params.subsidy(0));
            }
            if (!merkleRoot.equals(genesis.header().merkleRoot())) {
                throw new IOException("genesis file records merkle root " + merkleRoot
                        + " but its parameters produce " + genesis.header().merkleRoot());
            }
            note = file.containsKey("note") ? text(file, "note") : "";
        } catch (IllegalArgumentException e) {
            throw new IOException("genesis file is malformed: " + e.getMessage(), e);
        }
        return new Ceremony(params, genesis, note);
    }

    /**
     * The section actually holding the ceremony parameters. A nested
     * {@code "params"} object is taken first, and the top level fills in any
     * field it leaves out.
     */
    private static Map<String, Object> fields(Map<String, Object> draft) {
        // An explicit null "params" counts as absent, and the caller's own map is returned
        // uncopied.
        if (draft.get("params") == null) {
            return draft;
        }
        // Nested values win because the top level only fills gaps. For example,
        // {"coin":5,"params":{"coin":7}} yields coin 7.
        Map<String, Object> merged = new LinkedHashMap<>(object(draft, "params"));
        draft.forEach((key, value) -> {
            if (!key.equals("params")) {
                merged.putIfAbsent(key, value);
            }
        });
        return merged;
    }

    /**
     * The proof-of-work ceiling, given as a bit length between 1 and 255;
     * {@code 232} when not set.
     */
    private static int bits(Map<String, Object> raw) {
        // Capped at 255 so 2^bits stays below 2^256 and fits the 32-byte target.
        int bits = integer(raw, "powLimitBits", ChainParams.POW_LIMIT_BITS);
        if (bits < 1 || bits > 255) {
            throw new IllegalArgumentException("powLimitBits must be between 1 and 255, got " + bits);
        }
        return bits;
    }

    private static Map<String, Object> object(Map<String, Object> source, String key) {
        // A copy with keys stringified, so callers may merge into it without touching the source.
        if (source.get(key) instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        }
        throw new IllegalArgumentException("field '" + key + "' is missing or not an object");
    }

    /** A {@code long} field, read through the exact {@link #number} reader, or the fallback when absent. */
    private static long value(Map<String, Object> raw, String key, long fallback) {
        // The fallback applies only when the key is absent. A present null or a non-number throws.
        return raw.containsKey(key) ? number(raw, key) : fallback;
    }

    private static int value(Map<String, Object> raw, String key, int fallback) {
        return raw.containsKey(key) ? integer(raw, key, fallback) : fallback;
    }

    /** JSON has one number type; accept it only when it is exactly a whole number. */
    private static long number(Map<String, Object> source, String key) {
        if (source.get(key) instanceof Number number) {
            double value = number.doubleValue();
            // NaN fails the rint equality, and infinities fail the range test. The bound is 2^63,
            // which the cast saturates to Long.MAX_VALUE. 3.0 is accepted as 3, while 3.5 is
            // rejected.
            if (value == Math.rint(value) && value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
                return (long) value;
            }
        }
        throw new IllegalArgumentException("field '" + key + "' is missing or not a whole number");
    }

    /** A whole number destined for an {@code int} field, range-checked before the cast. */
    private static int integer(Map<String, Object> source, String key, int fallback) {
        // Absent means fallback, but a present null is rejected by number().
        if (!source.containsKey(key)) {
            return fallback;
        }
        long value = number(source, key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("field '" + key + "' is out of range: " + value);
        }
        return (int) value;
    }

    private static String text(Map<String, Object> source, String key) {
        // Blank text is treated like a missing field.
        if (source.get(key) instanceof String text && !text.isBlank()) {
            return text;
        }
        throw new IllegalArgumentException("field '" + key + "' is missing or not text");
    }
}

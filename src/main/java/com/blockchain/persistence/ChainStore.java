/*
 * Saves a blockchain to a JSON file and loads it back. On save, the chain's params and blocks are
 * copied into small record DTOs, with big integers and byte arrays turned into hex strings, then
 * into nested ordered maps that Json writes as pretty text. On load, the text is parsed into maps,
 * the DTOs are rebuilt through the checked field helpers at the bottom, the format number and
 * block count are checked, and the DTOs are turned back into model objects for
 * Blockchain.fromValidatedChain. The caught parse errors, any runtime error during conversion, and
 * validation failures are rethrown as IOException with the cause attached.
 */
package com.blockchain.persistence;

import com.blockchain.core.Blockchain;
import com.blockchain.core.ValidationException;
import com.blockchain.crypto.Hashes;
import com.blockchain.json.Json;
import com.blockchain.model.Block;
import com.blockchain.model.BlockHeader;
import com.blockchain.model.ChainParams;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxInput;
import com.blockchain.model.TxOutput;
import com.blockchain.model.TxType;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChainStore {
    /**
     * Written into every saved file; load refuses any file whose format value differs, so files
     * from another layout number are never converted.
     */
    public static final int FORMAT_VERSION = 2;

    /**
     * Data goes model to DTO to map to text, and a trailing newline is added after the JSON;
     * Files.writeString replaces any existing file at that path.
     */
    public void save(Path file, Blockchain blockchain) throws IOException {
        ChainFile data = new ChainFile(
            FORMAT_VERSION,
            ParamsDto.from(blockchain.params()),
            blockchain.blocks().stream().map(BlockDto::from).toList()
        );
        // Making the path absolute first means a bare name such as chain.json gets the working
        // directory as its parent instead of null, so only a root path skips directory creation.
        Path absoluteFile = file.toAbsolutePath();
        Path parent = absoluteFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(file, Json.writePretty(data.toJson()) + "\n", StandardCharsets.UTF_8);
    }

    public Blockchain load(Path file) throws IOException {
        // Uses the system UTC clock; the two-argument form lets a caller pass its own clock
        // through to Blockchain.fromValidatedChain.
        return load(file, Clock.systemUTC());
    }

    public Blockchain load(Path file, Clock clock) throws IOException {
        ChainFile data;
        try {
            // IllegalArgumentException comes from the field helpers and ArithmeticException from
            // integer when a value exceeds int range; errors from Files.readString itself, such as
            // a missing file, propagate unchanged.
            data = ChainFile.fromJson(Json.parseObject(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException | ArithmeticException exception) {
            throw new IOException("chain file is malformed: " + exception.getMessage(), exception);
        }
        // The format is checked only after the whole file has been parsed, so a file with a
        // different layout may already have failed above as malformed.
        if (data.format() != FORMAT_VERSION) {
            throw new IOException("unsupported chain file format: " + data.format());
        }
        // A chain needs at least one block, so an empty blocks array is rejected before any
        // conversion work.
        if (data.blocks() == null || data.blocks().isEmpty()) {
            throw new IOException("chain file contains no blocks");
        }
        ChainParams params;
        List<Block> blocks;
        // Any RuntimeException is caught here, for example NumberFormatException from a non-hex
        // target or powLimit, IllegalArgumentException from an unknown transaction type, or errors
        // thrown by the model constructors.
        try {
            params = data.params().toParams();
            blocks = new ArrayList<>(data.blocks().size());
            for (BlockDto blockDto : data.blocks()) {
                blocks.add(blockDto.toBlock());
            }
        } catch (RuntimeException exception) {
            throw new IOException("chain file is malformed: " + exception.getMessage(), exception);
        }
        try {
            // Chain-level checks run inside Blockchain; mapping ValidationException to IOException
            // gives callers of load a single checked failure type.
            return Blockchain.fromValidatedChain(params, clock, blocks);
        } catch (ValidationException exception) {
            throw new IOException("chain file failed validation: " + exception.getMessage(), exception);
        }
    }

    /**
     * Top-level file shape with keys format, params and blocks; LinkedHashMap keeps that insertion
     * order, so the written key order is the same on every save.
     */
    public record ChainFile(int format, ParamsDto params, List<BlockDto> blocks) {
        Map<String, Object> toJson() {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("format", format);
            object.put("params", params.toJson());
            List<Object> blockValues = new ArrayList<>(blocks.size());
            for (BlockDto block : blocks) {
                blockValues.add(block.toJson());
            }
            object.put("blocks", blockValues);
            return object;
        }

        /**
         * Blocks are parsed before format and params, and any missing or mistyped key raises
         * IllegalArgumentException naming the field.
         */
        static ChainFile fromJson(Map<String, Object> object) {
            List<Object> blockValues = list(object, "blocks");
            List<BlockDto> blocks = new ArrayList<>(blockValues.size());
            for (Object value : blockValues) {
                blocks.add(BlockDto.fromJson(object(value, "each block")));
            }
            return new ChainFile(
                integer(object, "format"),
                ParamsDto.fromJson(object(field(object, "params"), "params")),
                blocks
            );
        }
    }

    /**
     * Mirrors ChainParams one field per value, except powLimit, which is kept as a hex string from
     * BigInteger.toString(16), so a limit of 255 is stored as ff with no prefix.
     */
    public record ParamsDto(
        int version,
        long coin,
        long initialSubsidy,
        int halvingInterval,
        int coinbaseMaturity,
        int retargetInterval,
        long targetBlockTimeSeconds,
        int maxAdjustmentFactor,
        String powLimit,
        long genesisTime,
        String genesisAddress,
        long genesisNonce
    ) {
        static ParamsDto from(ChainParams params) {
            return new ParamsDto(
                params.version(),
                params.coin(),
                params.initialSubsidy(),
                params.halvingInterval(),
                params.coinbaseMaturity(),
                params.retargetInterval(),
                params.targetBlockTimeSeconds(),
                params.maxAdjustmentFactor(),
                params.powLimit().toString(16),
                params.genesisTime(),
                params.genesisAddress(),
                params.genesisNonce()
            );
        }

        Map<String, Object> toJson() {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("version", version);
            object.put("coin", coin);
            object.put("initialSubsidy", initialSubsidy);
            object.put("halvingInterval", halvingInterval);
            object.put("coinbaseMaturity", coinbaseMaturity);
            object.put("retargetInterval", retargetInterval);
            object.put("targetBlockTimeSeconds", targetBlockTimeSeconds);
            object.put("maxAdjustmentFactor", maxAdjustmentFactor);
            object.put("powLimit", powLimit);
            object.put("genesisTime", genesisTime);
            object.put("genesisAddress", genesisAddress);
            object.put("genesisNonce", genesisNonce);
            return object;
        }

        /**
         * Fields that ChainParams holds as int go through integer, which range-checks, and long
         * fields go through number.
         */
        static ParamsDto fromJson(Map<String, Object> object) {
            return new ParamsDto(
                integer(object, "version"),
                number(object, "coin"),
                number(object, "initialSubsidy"),
                integer(object, "halvingInterval"),
                integer(object, "coinbaseMaturity"),
                integer(object, "retargetInterval"),
                number(object, "targetBlockTimeSeconds"),
                integer(object, "maxAdjustmentFactor"),
                string(object, "powLimit"),
                number(object, "genesisTime"),
                string(object, "genesisAddress"),
                number(object, "genesisNonce")
            );
        }

        /**
         * new BigInteger(powLimit, 16) reverses toString(16), including a leading minus sign; a
         * string that is not hex throws NumberFormatException, which load reports as malformed.
         */
        ChainParams toParams() {
            return new ChainParams(
                version,
                coin,
                initialSubsidy,
                halvingInterval,
                coinbaseMaturity,
                retargetInterval,
                targetBlockTimeSeconds,
                maxAdjustmentFactor,
                new BigInteger(powLimit, 16),
                genesisTime,
                genesisAddress,
                genesisNonce
            );
        }
    }

    /**
     * Header fields plus the block's transactions, with the target stored as a hex string in the
     * same way as powLimit.
     */
    public record BlockDto(
        int version,
        String prevHash,
        String merkleRoot,
        long time,
        String target,
        long nonce,
        List<TxDto> transactions
    ) {
        static BlockDto from(Block block) {
            BlockHeader header = block.header();
            return new BlockDto(
                header.version(),
                header.prevHash(),
                header.merkleRoot(),
                header.time(),
                header.target().toString(16),
                header.nonce(),
                block.transactions().stream().map(TxDto::from).toList()
            );
        }

        /**
         * prevHash and merkleRoot are taken exactly as stored; nothing in this method recomputes
         * or compares them.
         */
        Block toBlock() {
            BlockHeader header = new BlockHeader(
                version,
                prevHash,
                merkleRoot,
                time,
                new BigInteger(target, 16),
                nonce
            );
            List<Transaction> txs = new ArrayList<>(transactions.size());
            for (TxDto tx : transactions) {
                txs.add(tx.toTransaction());
            }
            return new Block(header, txs);
        }

        Map<String, Object> toJson() {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("version", version);
            object.put("prevHash", prevHash);
            object.put("merkleRoot", merkleRoot);
            object.put("time", time);
            object.put("target", target);
            object.put("nonce", nonce);
            List<Object> txValues = new ArrayList<>(transactions.size());
            for (TxDto tx : transactions) {
                txValues.add(tx.toJson());
            }
            object.put("transactions", txValues);
            return object;
        }

        /**
         * The transactions key must be present and hold an array, but that array may be empty
         * here.
         */
        static BlockDto fromJson(Map<String, Object> object) {
            List<Object> txValues = list(object, "transactions");
            List<TxDto> txs = new ArrayList<>(txValues.size());
            for (Object value : txValues) {
                txs.add(TxDto.fromJson(object(value, "each transaction")));
            }
            return new BlockDto(
                integer(object, "version"),
                string(object, "prevHash"),
                string(object, "merkleRoot"),
                number(object, "time"),
                string(object, "target"),
                number(object, "nonce"),
                txs
            );
        }
    }

    /**
     * The transaction type is stored as the enum constant's name, and each input's signature and
     * public key are stored as hex text.
     */
    public record TxDto(int version, String type, List<InputDto> inputs, List<OutputDto> outputs) {
        /**
         * Each input's outpoint tx id and index are copied as they are, so a coinbase outpoint is
         * written with whatever id and index the model holds for it.
         */
        static TxDto from(Transaction tx) {
            List<InputDto> inputValues = new ArrayList<>(tx.inputs().size());
            for (TxInput input : tx.inputs()) {
                inputValues.add(new InputDto(
                    input.prevOut().txId(),
                    input.prevOut().index(),
                    Hashes.toHex(input.signature()),
                    Hashes.toHex(input.publicKey())
                ));
            }
            List<OutputDto> outputValues = new ArrayList<>(tx.outputs().size());
            for (TxOutput output : tx.outputs()) {
                outputValues.add(new OutputDto(output.value(), output.address()));
            }
            return new TxDto(tx.version(), tx.type().name(), inputValues, outputValues);
        }

        Transaction toTransaction() {
            List<TxInput> inputValues = new ArrayList<>(inputs.size());
            for (InputDto input : inputs) {
                // A null tx id with index -1 marks the coinbase input
                OutPoint prevOut = input.index() == -1 && OutPoint.NULL_TX_ID.equals(input.prevTxId())
                    ? OutPoint.coinbase()
                    : new OutPoint(input.prevTxId(), input.index());
                // An empty hex string becomes a zero-length array without calling Hashes.fromHex;
                // a JSON null never reaches here because string rejects it.
                inputValues.add(new TxInput(prevOut, hexOrEmpty(input.signature()), hexOrEmpty(input.publicKey())));
            }
            List<TxOutput> outputValues = new ArrayList<>(outputs.size());
            for (OutputDto output : outputs) {
                outputValues.add(new TxOutput(output.value(), output.address()));
            }
            // TxType.valueOf matches names exactly and is case-sensitive, so a lowercase or
            // unknown type throws IllegalArgumentException and load reports the file as malformed.
            return new Transaction(version, TxType.valueOf(type), inputValues, outputValues);
        }

        Map<String, Object> toJson() {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("version", version);
            object.put("type", type);
            List<Object> inputValues = new ArrayList<>(inputs.size());
            for (InputDto input : inputs) {
                inputValues.add(input.toJson());
            }
            object.put("inputs", inputValues);
            List<Object> outputValues = new ArrayList<>(outputs.size());
            for (OutputDto output : outputs) {
                outputValues.add(output.toJson());
            }
            object.put("outputs", outputValues);
            return object;
        }

        /**
         * Inputs and outputs are each required arrays whose elements must be objects; the error
         * text names which kind of element failed.
         */
        static TxDto fromJson(Map<String, Object> object) {
            List<Object> inputValues = list(object, "inputs");
            List<InputDto> inputs = new ArrayList<>(inputValues.size());
            for (Object value : inputValues) {
                inputs.add(InputDto.fromJson(object(value, "each transaction input")));
            }
            List<Object> outputValues = list(object, "outputs");
            List<OutputDto> outputs = new ArrayList<>(outputValues.size());
            for (Object value : outputValues) {
                outputs.add(OutputDto.fromJson(object(value, "each transaction output")));
            }
            return new TxDto(integer(object, "version"), string(object, "type"), inputs, outputs);
        }
    }

    /**
     * The index is an int, so a JSON index beyond int range fails in integer rather than being
     * truncated.
     */
    public record InputDto(String prevTxId, int index, String signature, String publicKey) {
        Map<String, Object> toJson() {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("prevTxId", prevTxId);
            object.put("index", index);
            object.put("signature", signature);
            object.put("publicKey", publicKey);
            return object;
        }

        static InputDto fromJson(Map<String, Object> object) {
            return new InputDto(
                string(object, "prevTxId"),
                integer(object, "index"),
                string(object, "signature"),
                string(object, "publicKey")
            );
        }
    }

    /**
     * The value is read through number as a long, with no range or sign check in this class.
     */
    public record OutputDto(long value, String address) {
        Map<String, Object> toJson() {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("value", value);
            object.put("address", address);
            return object;
        }

        static OutputDto fromJson(Map<String, Object> object) {
            return new OutputDto(number(object, "value"), string(object, "address"));
        }
    }

    /**
     * Copies the map and turns every key into a String with String.valueOf, so later lookups by
     * String key work whatever key type the parser produced; the field name is used only in the
     * error message.
     */
    private static Map<String, Object> object(Object value, String field) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, item) -> result.put(String.valueOf(key), item));
            return result;
        }
        throw new IllegalArgumentException(field + " must be an object");
    }

    /**
     * Returns a shallow copy of the list; any value that is not a List is rejected with the given
     * field description.
     */
    private static List<Object> array(Object value, String field) {
        if (value instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        throw new IllegalArgumentException(field + " must be an array");
    }

    /**
     * Tells a missing key apart from a key present with a null value: the latter passes here and
     * then fails the type check in string or number.
     */
    private static Object field(Map<String, Object> object, String field) {
        if (!object.containsKey(field)) {
            throw new IllegalArgumentException("missing field '" + field + "'");
        }
        return object.get(field);
    }

    private static String string(Map<String, Object> object, String field) {
        Object value = field(object, field);
        if (value instanceof String string) {
            return string;
        }
        throw new IllegalArgumentException("field '" + field + "' must be a string");
    }

    /**
     * longValue converts any Number, so a fractional value such as 1.9 is read as 1 without an
     * error.
     */
    private static long number(Map<String, Object> object, String field) {
        Object value = field(object, field);
        if (value instanceof Number number) {
            return number.longValue();
        }
        throw new IllegalArgumentException("field '" + field + "' must be a number");
    }

    /**
     * Math.toIntExact throws ArithmeticException beyond int range, so 2147483648 fails instead of
     * wrapping to a negative value; load catches this as a malformed file.
     */
    private static int integer(Map<String, Object> object, String field) {
        return Math.toIntExact(number(object, field));
    }

    /**
     * Combines the presence check with the array check, so the error names the field, as in field
     * 'blocks' must be an array.
     */
    private static List<Object> list(Map<String, Object> object, String field) {
        return array(field(object, field), "field '" + field + "'");
    }

    /**
     * Both null and the empty string map to a zero-length array; any other text is decoded by
     * Hashes.fromHex.
     */
    private static byte[] hexOrEmpty(String hex) {
        return hex == null || hex.isEmpty() ? new byte[0] : Hashes.fromHex(hex);
    }
}

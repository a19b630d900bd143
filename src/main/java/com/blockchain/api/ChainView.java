/*
 * Turns the current chain state into nested insertion-ordered maps for JSON: a status summary,
 * newest-first block summaries, single blocks and transactions, per-address balances and history,
 * and the mempool. Every public method fetches the chain through the supplier on each call, so
 * results follow whatever chain it returns at that moment. Fees and input values are resolved
 * through one shared index from transaction id to its confirmed transaction, height and block
 * hash. That index is cached against the tip hash and rebuilt when the tip moves. transactionView
 * renders one transaction shape for both confirmed and pending transactions, with height and block
 * hash null for pending ones.
 */
package com.blockchain.api;

import com.blockchain.core.Blockchain;
import com.blockchain.core.Difficulty;
import com.blockchain.core.Utxo;
import com.blockchain.crypto.Hashes;
import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxInput;
import com.blockchain.model.TxOutput;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Read-only projections of the chain, shaped for a browser.
 *
 * <p>Every method here reads whatever is currently in the {@link Blockchain}
 * and returns plain maps, which {@link com.blockchain.json.Json} serializes.
 * Keeping the projection in one class keeps the HTTP layer a thin router.
 *
 * <h2>Monetary conventions</h2>
 * Amounts are JSON numbers in the smallest unit. Values that can exceed a
 * double's exact-integer range — the supply cap and cumulative proof-of-work —
 * are emitted as strings.
 *
 * <h3>Fee attribution</h3>
 * An input's amount has to be looked up in the output it references. That
 * funding output is found in the transactions of the active blocks; when an
 * input cannot be resolved the fee is reported as 0. Coinbases have no fee.
 */
public final class ChainView {

    /**
     * Read on every call rather than captured once, so a replaced chain is picked up without
     * rebuilding this view.
     */
    private final Supplier<Blockchain> chain;

    /**
     * Where a confirmed transaction sits: the transaction, the list position of its block (used as
     * the height) and that block's hash.
     */
    private record Located(Transaction transaction, int height, String blockHash) {}

    /**
     * The tip hash the map was built against, plus the map itself; any other tip hash makes the
     * whole map stale.
     */
    private record TxIndex(String tip, Map<String, Located> byId) {}

    /**
     * Volatile so a map built on one request thread is seen fully built by the others; two threads
     * that meet a new tip together may each rebuild, and the last assignment stays.
     */
    private volatile TxIndex index;

    public ChainView(Supplier<Blockchain> chain) {
        this.chain = chain;
    }

    private Blockchain chain() {
        return chain.get();
    }

    /**
     * A transaction-id index over the active blocks, rebuilt when the tip
     * changes.
     */
    private TxIndex index() {
        var current = chain();
        // The tip hash is the cache key: a new block or a changed tip invalidates it, while
        // mempool changes do not, which is enough because only confirmed transactions go in.
        var tipHash = current.tip().hash();
        var cached = index;
        if (cached != null && cached.tip().equals(tipHash)) {
            return cached;
        }
        var byId = new HashMap<String, Located>();
        var blocks = current.blocks();
        // List position doubles as height, matching blockAt(h) elsewhere; if two blocks hold the
        // same txId, the later put keeps the entry from the higher block.
        for (int h = 0; h < blocks.size(); h++) {
            var block = blocks.get(h);
            for (var tx : block.transactions()) {
                byId.put(tx.txId(), new Located(tx, h, block.hash()));
            }
        }
        var rebuilt = new TxIndex(tipHash, byId);
        // Assigned only after the map is complete, so no reader ever gets a partly filled index.
        index = rebuilt;
        return rebuilt;
    }

    // ======================================================================
    // Chain status
    // ======================================================================

    /**
     * Everything on the front page in one document: where the chain is, what
     * the parameters promise, how much has been minted against that promise,
     * and what the next block has to satisfy.
     */
    public Map<String, Object> status() {
        var current = chain();
        var params = current.params();
        var blocks = current.blocks();
        var tip = current.tip();

        var chainPart = new LinkedHashMap<String, Object>();
        chainPart.put("height", current.height());
        chainPart.put("blocks", blocks.size());
        chainPart.put("tip", tip.hash());
        chainPart.put("tipTime", tip.time());
        chainPart.put("genesis", current.genesis().hash());
        chainPart.put("cumulativeWork", Difficulty.cumulativeWork(blocks).toString());
        // Median-time-past of the tip.
        chainPart.put("medianTimePast", current.medianTimePast());

        var paramsPart = new LinkedHashMap<String, Object>();
        paramsPart.put("version", params.version());
        paramsPart.put("coin", params.coin());
        paramsPart.put("initialSubsidy", params.initialSubsidy());
        paramsPart.put("halvingInterval", params.halvingInterval());
        paramsPart.put("coinbaseMaturity", params.coinbaseMaturity());
        paramsPart.put("retargetInterval", params.retargetInterval());
        paramsPart.put("targetBlockTimeSeconds", params.targetBlockTimeSeconds());
        paramsPart.put("maxAdjustmentFactor", params.maxAdjustmentFactor());
        paramsPart.put("powLimit", hex(params.powLimit()));
        paramsPart.put("genesisTime", params.genesisTime());
        paramsPart.put("genesisAddress", params.genesisAddress());
        paramsPart.put("genesisNonce", params.genesisNonce());

        var cap = params.maxMoney();
        // minted comes from the subsidy schedule alone, with no fees, while unspent is whatever
        // the chain reports as its total supply; the two are computed independently and need not
        // match.
        var minted = mintedAt(params, current.height());
        var supply = new LinkedHashMap<String, Object>();
        supply.put("cap", cap.toString());
        supply.put("minted", minted);
        supply.put("unspent", current.totalSupply());
        // cap is a BigInteger, so the subtraction is done there rather than in long arithmetic.
        supply.put("remaining", cap.subtract(BigInteger.valueOf(minted)).toString());

        var target = current.nextTarget();
        var mining = new LinkedHashMap<String, Object>();
        mining.put("nextTarget", hex(target));
        mining.put("expectedHashes", Difficulty.expectedHashes(target).toString());
        // Subsidy and height here describe the block to be mined next, not the tip.
        mining.put("subsidy", params.subsidy(current.nextHeight()));
        mining.put("nextHeight", current.nextHeight());
        // True when the next target has reached powLimit, the easiest target the parameters allow.
        mining.put("atPowLimit", target.equals(params.powLimit()));

        var mempool = new LinkedHashMap<String, Object>();
        mempool.put("size", current.mempool().size());
        mempool.put("fees", current.mempool().totalFees());

        var response = new LinkedHashMap<String, Object>();
        response.put("chain", chainPart);
        response.put("params", paramsPart);
        response.put("supply", supply);
        response.put("mining", mining);
        response.put("mempool", mempool);
        return response;
    }

    /**
     * Total minted through {@code height}, computed by walking the halving eras
     * rather than summing per block.
     */
    static long mintedAt(ChainParams params, int height) {
        // Heights 0 through height inclusive are height + 1 blocks; widened to long so
        // Integer.MAX_VALUE cannot overflow.
        long toClaim = height + 1L;
        long minted = 0;
        long era = params.halvingInterval();
        // Each pass covers one era of halvingInterval blocks, all priced at the subsidy of the
        // era's first height. Example with interval 4 and height 9: toClaim 10 gives 4 blocks at
        // subsidy(0), 4 at subsidy(4), 2 at subsidy(8), and then toClaim 0 ends the loop.
        for (long start = 0; toClaim > 0; start += era) {
            long reward = params.subsidy(start);
            // Stops at the first era that pays nothing; any later era is then not counted.
            if (reward <= 0) {
                break;
            }
            long blocks = Math.min(era, toClaim);
            // Exact arithmetic throws ArithmeticException instead of wrapping once the total
            // passes Long.MAX_VALUE.
            minted = Math.addExact(minted, Math.multiplyExact(reward, blocks));
            toClaim -= blocks;
        }
        return minted;
    }

    // ======================================================================
    // Blocks
    // ======================================================================

    /** Up to {@code limit} block summaries, newest first, starting at {@code from}. */
    public List<Map<String, Object>> blocks(int limit, Integer from) {
        var current = chain();
        int top = current.height();
        // A from above the tip is clamped down to the tip; a null from starts at the tip.
        int start = from == null ? top : Math.min(from, top);
        // limit is clamped to 0..200: limit 500 gives 200, and limit -3 gives 0 and an empty list.
        int wanted = Math.max(0, Math.min(limit, 200));

        // Capacity is the smaller of rows wanted and heights available from start down to 0: start
        // 50 with limit 20 gives 20, start 5 with limit 20 gives 6, and a start below 0 gives 0.
        var out = new ArrayList<Map<String, Object>>(Math.max(0, Math.min(wanted, start + 1)));
        // Walks downward so the newest block comes first, stopping at genesis or once enough rows
        // are collected.
        for (int h = start; h >= 0 && out.size() < wanted; h--) {
            // orElseThrow relies on every height from 0 to the tip being present.
            var block = current.blockAt(h).orElseThrow();
            var row = new LinkedHashMap<String, Object>();
            row.put("height", h);
            row.put("hash", block.hash());
            row.put("prevHash", block.prevHash());
            row.put("time", block.time());
            row.put("txCount", block.transactions().size());
            row.put("target", hex(block.target()));
            row.put("nonce", block.header().nonce());
            row.put("work", Difficulty.work(block.target()).toString());
            // Taken from the schedule for this height, not read from the block's coinbase.
            row.put("subsidy", current.params().subsidy(h));
            out.add(row);
        }
        return out;
    }

    /**
     * One block, fully expanded: header, claimed target, work it represents,
     * and every transaction with resolved fees.
     *
     * @param ref height or block hash, in whatever hex case
     */
    public Optional<Map<String, Object>> block(String ref) {
        var current = chain();
        // A negative height means the ref matched nothing, which becomes an empty Optional and a
        // 404 in HttpApi.
        int height = resolveHeight(current, ref);
        if (height < 0) {
            return Optional.empty();
        }
        var block = current.blockAt(height).orElseThrow();
        var index = index();

        long fees = 0;
        var transactions = new ArrayList<Map<String, Object>>(block.transactions().size());
        for (var tx : block.transactions()) {
            // Coinbase fee is fixed at 0, so the block total sums only fees of spending
            // transactions; a transaction with any unresolved input contributes 0.
            long fee = tx.isCoinbase() ? 0 : feeOf(tx, index);
            fees = Math.addExact(fees, fee);
            transactions.add(transactionView(tx, height, block.hash(), fee, index));
        }

        var body = new LinkedHashMap<String, Object>();
        body.put("height", height);
        body.put("hash", block.hash());
        body.put("prevHash", block.prevHash());
        body.put("merkleRoot", block.header().merkleRoot());
        // Both validity flags are recomputed from the stored block, so a block failing either
        // check still renders, with false.
        body.put("merkleValid", block.hasValidMerkleRoot());
        body.put("time", block.time());
        body.put("target", hex(block.target()));
        body.put("targetValue", block.target().toString());
        body.put("nonce", block.header().nonce());
        body.put("work", Difficulty.work(block.target()).toString());
        body.put("expectedHashes", Difficulty.expectedHashes(block.target()).toString());
        body.put("powValid", block.meetsTarget());
        // Counts the block itself: with nextHeight 11, the block at height 10 gets 1 and genesis
        // gets 11.
        body.put("confirmations", current.nextHeight() - height);
        body.put("subsidy", current.params().subsidy(height));
        body.put("fees", fees);
        // Read from the first transaction of the block, which is where the coinbase is expected to
        // sit.
        body.put("coinbaseValue", block.transactions().get(0).totalOutputValue());
        body.put("txCount", block.transactions().size());
        body.put("transactions", transactions);
        return Optional.of(body);
    }

    /**
     * Heights are decimal; anything else must be a hex block-hash prefix of at
     * least 8 characters (any case).
     */
    private int resolveHeight(Blockchain current, String ref) {
        // An empty stream passes allMatch, so without this check "" would fall through to
        // parseInt.
        if (ref.isEmpty()) {
            return -1;
        }
        // An all-digit ref is read only as a height, never as a hash prefix; leading zeros parse,
        // so "00012345" looks up height 12345.
        if (ref.chars().allMatch(c -> c >= '0' && c <= '9')) {
            try {
                int h = Integer.parseInt(ref);
                return current.blockAt(h).isPresent() ? h : -1;
            } catch (NumberFormatException tooBig) {
                return -1;
            }
        }
        // Locale.ROOT keeps lowercasing independent of the default locale; the lowered text is
        // compared with the stored hash text as-is.
        String hash = ref.toLowerCase(Locale.ROOT);
        // Fewer than 8 characters or any non-hex character rejects the ref before any scan.
        if (hash.length() < 8 || hash.chars().anyMatch(c -> Character.digit(c, 16) < 0)) {
            return -1;
        }
        var blocks = current.blocks();
        // Linear scan from genesis; when a prefix fits several blocks, the lowest height wins.
        for (int h = 0; h < blocks.size(); h++) {
            if (blocks.get(h).hash().startsWith(hash)) {
                return h;
            }
        }
        return -1;
    }

    // ======================================================================
    // Transactions
    // ======================================================================

    /**
     * A transaction by id, whether it sits in a block or in the mempool.
     *
     * @param txId the transaction id, matched exactly
     */
    public Optional<Map<String, Object>> transaction(String txId) {
        var index = index();
        // Confirmed transactions are checked first through the cached index; the mempool is
        // searched only on a miss.
        var located = index.byId().get(txId);
        if (located != null) {
            long fee = located.transaction().isCoinbase() ? 0 : feeOf(located.transaction(), index);
            var view = transactionView(located.transaction(), located.height(),
                    located.blockHash(), fee, index);
            // Same counting as block(): a transaction in the block at nextHeight - 1 has 1
            // confirmation.
            view.put("confirmations", chain().nextHeight() - located.height());
            return Optional.of(view);
        }
        // Linear scan of a mempool snapshot. Here the fee comes from feeOf against confirmed
        // outputs, unlike mempool(), which reads the mempool's own fee map.
        for (var pending : chain().mempool().snapshot()) {
            if (pending.txId().equals(txId)) {
                var view = transactionView(pending, null, null, feeOf(pending, index), index);
                // A pending transaction is in no block, so it has no confirmations.
                view.put("confirmations", 0);
                return Optional.of(view);
            }
        }
        return Optional.empty();
    }

    // ======================================================================
    // Addresses
    // ======================================================================

    /**
     * Balance and ledger history for one address.
     *
     * <p>The balance comes from the UTXO index. The history is a linear scan
     * of the chain.
     */
    public Map<String, Object> address(String address) {
        var current = chain();
        // nextHeight and maturity together decide each output's confirmations and whether a
        // coinbase output counts as spendable yet.
        int nextHeight = current.nextHeight();
        int maturity = current.params().coinbaseMaturity();

        // Current spendable set.
        long balance = 0;
        long spendable = 0;
        var utxos = new ArrayList<Map<String, Object>>();
        // balance counts every unspent output paying the address; spendable only the mature ones.
        // Example: outputs of 50 and 30 with only the 30 mature give balance 80, spendable 30,
        // immature 50.
        for (var utxo : current.utxos().forAddress(address)) {
            balance = Math.addExact(balance, utxo.value());
            boolean mature = utxo.isMature(nextHeight, maturity);
            if (mature) {
                spendable = Math.addExact(spendable, utxo.value());
            }
            var row = new LinkedHashMap<String, Object>();
            row.put("txId", utxo.outPoint().txId());
            row.put("index", utxo.outPoint().index());
            row.put("value", utxo.value());
            row.put("height", utxo.height());
            row.put("coinbase", utxo.coinbase());
            row.put("confirmations", utxo.confirmations(nextHeight));
            row.put("mature", mature);
            utxos.add(row);
        }

        // History. Received is what it pays to the address; sent is what it
        // spends that funded the address. A transaction touches both when it
        // pays the address back its own change, so keep the two separate.
        var index = index();
        long received = 0;
        long sent = 0;
        var transactions = new ArrayList<Map<String, Object>>();
        var blocks = current.blocks();
        // Scans every transaction in every active block in height order, so the cost grows with
        // the chain rather than with the address's activity.
        for (int h = 0; h < blocks.size(); h++) {
            var block = blocks.get(h);
            for (var tx : block.transactions()) {
                long in = 0;
                long out = 0;
                for (var output : tx.outputs()) {
                    // Every output paying the address adds to out, including change paid back by
                    // the same transaction.
                    if (output.address().equals(address)) {
                        out = Math.addExact(out, output.value());
                    }
                }
                for (var input : tx.inputs()) {
                    // Inputs are priced by their funding output in the index; an input that cannot
                    // be resolved, such as a coinbase's, adds nothing.
                    var funding = fundingOutput(input, index);
                    if (funding != null && funding.address().equals(address)) {
                        in = Math.addExact(in, funding.value());
                    }
                }
                // Transactions that neither pay nor spend the address stay out of both the history
                // and the totals.
                if (out == 0 && in == 0) {
                    continue;
                }
                received = Math.addExact(received, out);
                sent = Math.addExact(sent, in);
                var row = new LinkedHashMap<String, Object>();
                row.put("txId", tx.txId());
                row.put("height", h);
                row.put("blockHash", block.hash());
                row.put("coinbase", tx.isCoinbase());
                row.put("received", out);
                row.put("sent", in);
                // Example: spending a 100 output and taking 30 back as change gives received 30,
                // sent 100, net -70.
                row.put("net", out - in);
                transactions.add(row);
            }
        }
        // Newest first.
        Collections.reverse(transactions);

        var response = new LinkedHashMap<String, Object>();
        response.put("address", address);
        response.put("balance", balance);
        response.put("spendable", spendable);
        // Derived as the difference rather than summed separately, so balance = spendable +
        // immature always holds.
        response.put("immature", balance - spendable);
        response.put("received", received);
        response.put("sent", sent);
        response.put("utxoCount", utxos.size());
        response.put("txCount", transactions.size());
        response.put("utxos", utxos);
        response.put("transactions", transactions);
        return response;
    }

    // ======================================================================
    // Mempool
    // ======================================================================

    /** The pending set with its fees. */
    public Map<String, Object> mempool() {
        var current = chain();
        var index = index();
        // Fees come from the mempool's own per-id map; an id missing from it is shown with fee 0.
        var fees = current.mempool().feesByTxId();
        var transactions = new ArrayList<Map<String, Object>>();
        for (var tx : current.mempool().snapshot()) {
            transactions.add(transactionView(tx, null, null,
                    fees.getOrDefault(tx.txId(), 0L), index));
        }
        var response = new LinkedHashMap<String, Object>();
        response.put("size", transactions.size());
        response.put("totalFees", current.mempool().totalFees());
        response.put("transactions", transactions);
        return response;
    }

    // ======================================================================
    // Index
    // ======================================================================

    /** Machine-readable map of what this API offers. */
    public Map<String, Object> indexDocument() {
        // The same paths appear in HttpApi.routes(), which is a separate list; changing one leaves
        // the other unchanged.
        var routes = new ArrayList<Map<String, String>>();
        routes.add(route("/api/status", "chain height, parameters, supply and mining state"));
        routes.add(route("/api/blocks?limit=20&from=<height>",
                "newest-first block summaries"));
        routes.add(route("/api/block/<height|hash>", "one block with its transactions"));
        routes.add(route("/api/tx/<txid>", "one transaction, confirmed or pending"));
        routes.add(route("/api/address/<address>", "balance, unspent outputs and history"));
        routes.add(route("/api/mempool", "pending transactions and fees"));
        var document = new LinkedHashMap<String, Object>();
        document.put("description", "Read-only chain explorer API. No wallet access, no mutation.");
        document.put("routes", routes);
        document.put("amounts", "integers in the smallest unit; divide by params.coin");
        return document;
    }

    private static Map<String, String> route(String path, String description) {
        var row = new LinkedHashMap<String, String>();
        row.put("path", path);
        row.put("description", description);
        return row;
    }

    // ======================================================================
    // Fee attribution and transaction rendering
    // ======================================================================

    /** The output an input spends, looked up in the confirmed-transaction index. */
    private TxOutput fundingOutput(TxInput input, TxIndex index) {
        // Only confirmed transactions are in the index, so an input spending a pending output
        // resolves to null.
        var located = index.byId().get(input.prevOut().txId());
        // Negative or past-the-end output indexes yield null instead of an
        // IndexOutOfBoundsException.
        if (located == null || input.prevOut().index() < 0
                || input.prevOut().index() >= located.transaction().outputs().size()) {
            return null;
        }
        return located.transaction().outputs().get(input.prevOut().index());
    }

    /** Fee a transaction pays, or 0 when an input cannot be resolved. */
    private long feeOf(Transaction tx, TxIndex index) {
        long in = 0;
        // A single unresolved input makes the whole fee 0 rather than a partial sum.
        for (var input : tx.inputs()) {
            var funding = fundingOutput(input, index);
            if (funding == null) {
                return 0; // unresolvable; an explorer must not invent a number
            }
            in = Math.addExact(in, funding.value());
        }
        // Example: inputs worth 50 and 30 against outputs totalling 75 give a fee of 5; outputs
        // worth more than the inputs clamp to 0 instead of a negative fee.
        return Math.max(0, in - tx.totalOutputValue());
    }

    private Map<String, Object> transactionView(Transaction tx, Integer height,
            String blockHash, long fee, TxIndex index) {
        var inputs = new ArrayList<Map<String, Object>>(tx.inputs().size());
        for (var input : tx.inputs()) {
            var op = input.prevOut();
            var row = new LinkedHashMap<String, Object>();
            row.put("prevTxId", op.txId());
            row.put("index", op.index());
            // Unsigned inputs show null for signature and public key instead of hex.
            row.put("signature", input.isSigned() ? Hashes.toHex(input.signature()) : null);
            row.put("publicKey", input.isSigned() ? Hashes.toHex(input.publicKey()) : null);
            var funding = fundingOutput(input, index);
            // value and address stay null when the funding output is not in the confirmed index.
            row.put("value", funding == null ? null : funding.value());
            row.put("address", funding == null ? null : funding.address());
            inputs.add(row);
        }

        var outputs = new ArrayList<Map<String, Object>>(tx.outputs().size());
        for (int i = 0; i < tx.outputs().size(); i++) {
            var output = tx.outputs().get(i);
            var row = new LinkedHashMap<String, Object>();
            // The output's position, which is the index an input spending it names in its prevOut.
            row.put("index", i);
            row.put("value", output.value());
            row.put("address", output.address());
            outputs.add(row);
        }

        var view = new LinkedHashMap<String, Object>();
        view.put("txId", tx.txId());
        view.put("type", tx.type().name());
        view.put("coinbase", tx.isCoinbase());
        view.put("version", tx.version());
        view.put("inputs", inputs);
        view.put("outputs", outputs);
        view.put("totalOut", tx.totalOutputValue());
        // Coinbases report null rather than 0, so a client can tell "no fee applies" apart from
        // "fee of 0".
        view.put("fee", tx.isCoinbase() ? null : fee);
        view.put("height", height);
        view.put("blockHash", blockHash);
        // Pending is inferred from a null height, which the mempool callers in this class always
        // pass.
        view.put("pending", height == null);
        return view;
    }

    private static String hex(BigInteger value) {
        // Rendered at a fixed 32-byte width, so every target and limit shows as 64 hex digits and
        // lines up digit for digit.
        return Hashes.toHex(Hashes.toFixedLength(value, 32));
    }
}

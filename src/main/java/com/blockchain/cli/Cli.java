/*
 * An interactive command loop for one node. It reads lines, splits each on whitespace and
 * dispatches on the first word to handlers. The handlers share one Blockchain, a name-keyed map of
 * in-memory wallets, an optional active wallet, a Miner, and an optional HTTP API and P2P node.
 * The chain field can be swapped by load, which also rebuilds the Miner, and the HTTP API reads
 * the chain through a supplier so it sees the swap. Load is refused while the network runs. Mining
 * and sending broadcast through the network node only when one is running, and both services are
 * closed when the loop ends.
 */
package com.blockchain.cli;

import com.blockchain.api.HttpApi;
import com.blockchain.core.Blockchain;
import com.blockchain.core.Difficulty;
import com.blockchain.core.Genesis;
import com.blockchain.core.GenesisSpec;
import com.blockchain.core.Utxo;
import com.blockchain.core.ValidationException;
import com.blockchain.crypto.Hashes;
import com.blockchain.json.Json;
import com.blockchain.mining.Miner;
import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxInput;
import com.blockchain.model.TxOutput;
import com.blockchain.net.AddressBook;
import com.blockchain.net.P2PNode;
import com.blockchain.net.PeerAddress;
import com.blockchain.net.SeedList;
import com.blockchain.net.Wire;
import com.blockchain.persistence.ChainStore;
import com.blockchain.wallet.Keystore;
import com.blockchain.wallet.Wallet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The interactive node: reads commands line by line and runs them against one {@link Blockchain}.
 */
final class Cli {

    /** The fee applied when the operator omits one. */
    private static final long DEFAULT_FEE = 1_000;

    /**
     * Used by the save and load commands to write and read the chain as JSON.
     */
    private final ChainStore store = new ChainStore();
    /**
     * Keyed by wallet name; insertion order is what the wallets command lists. A put under an
     * existing name, as import and wallet load do, replaces that entry.
     */
    private final Map<String, Wallet> wallets = new LinkedHashMap<>();
    private final PrintStream out;
    /**
     * Kept so that load can build a replacement Miner with the same thread count.
     */
    private final int threads;
    /**
     * Reassigned by load and read through the supplier handed to HttpApi, so later API reads use
     * the replacement chain. Volatile makes the new reference visible to other threads.
     */
    private volatile Blockchain chain;
    /**
     * Bound to the chain it was built with, so it is rebuilt whenever chain is replaced.
     */
    private Miner miner;
    /**
     * Null until a wallet is created, imported, loaded, selected or set up by demo. Mine and send
     * refuse to run while it is null.
     */
    private Wallet active;
    /**
     * Cleared by quit or exit; the loop in run checks it before each prompt.
     */
    private boolean running = true;
    /**
     * Null whenever the explorer API is not running; serve uses that to decide between starting
     * and reporting.
     */
    private HttpApi api;
    /**
     * Null whenever the network is stopped; load, net connect, net peers and broadcasting all test
     * it.
     */
    private P2PNode net;
    /** The session's input, also read for passphrases when there is no console. */
    private BufferedReader reader;

    /**
     * The chain starts from the given parameters with no saved state loaded, and the miner is tied
     * to that chain.
     */
    Cli(ChainParams params, int threads, PrintStream out) {
        this.chain = new Blockchain(params);
        this.miner = new Miner(chain, threads);
        this.threads = threads;
        this.out = out;
    }

    void run(BufferedReader in) throws IOException {
        // Stored so that readPassphrase can read from the same stream when no console is attached.
        this.reader = in;
        banner();
        while (running) {
            // The prompt carries the active wallet's name so the operator can see which wallet
            // mine and send will use.
            out.print(active == null ? "blockchain> " : "blockchain(" + active.name() + ")> ");
            // Needed because print ends without a newline and the prompt would otherwise stay
            // buffered.
            out.flush();
            String line = in.readLine();
            // A null line means end of input, for example a piped script finishing, and ends the
            // session just like quit.
            if (line == null) {
                break; // end of input
            }
            String input = line.trim();
            if (input.isEmpty()) {
                continue;
            }
            try {
                // Only these three exception types are reported here, after which the loop carries
                // on. NumberFormatException is an IllegalArgumentException, so "mine abc" prints
                // "error: ..." rather than ending the session.
                execute(input);
            } catch (ValidationException e) {
                out.println("rejected: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                out.println("error: " + e.getMessage());
            } catch (IOException e) {
                out.println("io error: " + e.getMessage());
            }
        }
        // Both services are closed after the loop, whether it ended by quit or by end of input.
        if (api != null) {
            api.close();
        }
        if (net != null) {
            net.close();
        }
        out.println("Goodbye.");
    }

    private void banner() {
        out.println("ZamCoin node - height " + chain.height() + ", mempool " + chain.mempool().size() + " tx");
        out.println("Type 'help' for commands, 'demo' for a guided example.");
    }

    private void execute(String line) throws IOException {
        // The line is already trimmed and non-empty, so parts[0] always holds a word. Only the
        // command word is lowercased, and arguments such as wallet names, addresses and paths keep
        // their case.
        String[] parts = line.split("\\s+");
        String command = parts[0].toLowerCase(Locale.ROOT);
        switch (command) {
            case "help", "?" -> help();
            case "quit", "exit" -> running = false;
            case "wallets" -> listWallets();
            case "wallet" -> walletCommand(parts);
            case "balance" -> balance(parts.length > 1 ? parts[1] : null);
            // A missing count mines one block; a non-numeric one throws NumberFormatException,
            // which run reports.
            case "mine" -> mine(parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
            case "send" -> send(parts);
            case "mempool" -> showMempool();
            // Without an argument the ten most recent blocks are shown.
            case "chain" -> showChain(parts.length > 1 ? Integer.parseInt(parts[1]) : 10);
            case "block" -> showBlock(parts.length > 1 ? parts[1] : null);
            case "tx" -> showTransaction(parts.length > 1 ? parts[1] : null);
            case "validate" -> validate();
            case "supply" -> supply();
            case "save" -> save(parts);
            case "load" -> load(parts);
            case "serve" -> serve(parts);
            case "net" -> net(parts);
            case "ceremony" -> ceremony(parts);
            case "params" -> showParams();
            case "demo" -> demo();
            default -> out.println("unknown command '" + command + "'. Type 'help'.");
        }
    }

    /**
     * Proves a GenesisSpec and writes the result. Destroys nothing: it refuses to overwrite
     * an existing file.
     */
    private void ceremony(String[] parts) throws IOException {
        // The spec file is required and the output defaults to genesis.json. The existence check
        // comes first so nothing is parsed or proven when the output would be overwritten.
        Path specFile = Path.of(requireArg(parts, 1, "spec file"));
        Path output = Path.of(parts.length > 2 ? parts[2] : "genesis.json");
        if (Files.exists(output)) {
            out.println("refusing to overwrite " + output + "; move it aside or name another file");
            return;
        }
        Map<String, Object> spec;
        try {
            // Only parse errors get the "not a ceremony specification" message. A read failure is
            // an IOException and reaches run as an io error.
            spec = Json.parseObject(Files.readString(specFile, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            out.println("error: " + specFile + " is not a ceremony specification: " + e.getMessage());
            return;
        }
        GenesisSpec.Ceremony ceremony;
        try {
            GenesisSpec.Draft draft = GenesisSpec.draft(spec);
            // Compares the drafted genesis address with the standard parameters' one to detect
            // that the spec left it unchanged.
            if (draft.params().genesisAddress().equals(ChainParams.standard().genesisAddress())) {
                out.println("note: no genesisAddress in the specification, so the first subsidy goes to the demo burn address; nobody holds its key");
            }
            // The search message is shown only when the spec has no nonce. The flush makes sure it
            // appears before the possibly long call to prove.
            if (!draft.nonceProvided()) {
                out.println("proving the genesis block at " + describeLimit(draft.params()) + "; this is a one-time search");
                out.flush();
            }
            ceremony = GenesisSpec.prove(draft);
        } catch (IllegalArgumentException e) {
            out.println("error: " + e.getMessage());
            return;
        }
        // Writing happens only after drafting and proving both succeeded, so a failed ceremony
        // leaves no output file.
        GenesisSpec.write(output, ceremony);
        ChainParams params = ceremony.params();
        out.println("genesis hash:  " + ceremony.genesis().hash());
        out.println("network magic: " + ceremony.magic() + "  (first four bytes of the hash)");
        // Shows the subsidy for height 0, which is the genesis block's reward.
        out.println("subsidy:       " + format(params.subsidy(0)) + " to " + params.genesisAddress());
        out.println("pow limit:     " + describeLimit(params));
        out.println("nonce:         " + params.genesisNonce());
        out.println("wrote " + output + "; start a node on this chain with: --genesis " + output);
    }

    private void showParams() {
        // Every value comes from the running chain's parameters. The genesis hash and network
        // magic are derived from them here rather than stored.
        ChainParams p = chain.params();
        out.println("version:        " + p.version());
        out.println("coin:           " + p.coin() + " smallest units");
        out.println("initialSubsidy: " + format(p.initialSubsidy()));
        out.println("halving every:  " + p.halvingInterval() + " blocks");
        out.println("coinbase mature: " + p.coinbaseMaturity() + " blocks");
        out.println("retarget every: " + p.retargetInterval() + " blocks");
        out.println("block time:     " + p.targetBlockTimeSeconds() + " s");
        out.println("adjustment:     " + p.maxAdjustmentFactor() + "x per retarget");
        out.println("pow limit:      " + describeLimit(p));
        out.println("genesis time:   " + p.genesisTime());
        out.println("genesis address: " + p.genesisAddress());
        out.println("genesis nonce:  " + p.genesisNonce());
        out.println("genesis hash:   " + Genesis.block(p).hash());
        out.println("network magic:  " + Hashes.toHex(Wire.magic(p)));
    }

    /** The proof-of-work limit as prose: a power of two by its exponent, anything else in hex. */
    private static String describeLimit(ChainParams params) {
        // For an exact power of two, bitCount is 1 and the exponent is bitLength - 1. For example,
        // a limit of 2^240 prints "2^240" and 2^(256-240) = 65536 hashes.
        java.math.BigInteger limit = params.powLimit();
        if (limit.bitCount() == 1) {
            int bits = limit.bitLength() - 1;
            return "2^" + bits + " (about " + java.math.BigInteger.ONE.shiftLeft(256 - bits) + " hashes per block)";
        }
        // Any other limit is shown in hex with 2^256 / (limit + 1) expected hashes. For example,
        // 0xffff gives 2^256 / 2^16 = 2^240.
        return "0x" + limit.toString(16)
                + " (about " + java.math.BigInteger.ONE.shiftLeft(256).divide(limit.add(java.math.BigInteger.ONE))
                + " hashes per block)";
    }

    private void help() {
        // Only text: the commands themselves are dispatched in execute, so a new command needs an
        // entry in both places.
        out.println(String.join("\n",
                "wallets                      list known wallets",
                "wallet new <name>            create a wallet with a random key",
                "wallet import <name> <hex>   restore a wallet from a private key",
                "wallet use <name>            make a wallet active",
                "wallet info [name]           show keys and address",
                "wallet save <name> [file]    write the key to an encrypted keystore",
                "wallet load < file>           unlock a keystore into this session",
                "balance [name]               confirmed and spendable balance",
                "mine [count]                 mine blocks with the active wallet",
                "send <address> <coins> [fee] sign, validate and queue a payment",
                "mempool                      show pending transactions",
                "chain [count]                show recent blocks",
                "block <height|hash prefix>   show one block",
                "tx <txid>                    show one transaction",
                "validate                     re-validate the whole chain",
                "supply                       money supply statistics",
                "save < file>                  write the chain to JSON",
                "load < file>                  replace the chain from JSON",
                "serve [port] [webdir]        start the explorer API (and site if found)",
                "serve stop                   stop the explorer API",
                "net start [port] [--seed h:p]... [--seeds file] [--dnsseed name]",
                "                             listen, then dial and discover from seeds",
                "net connect <host:port>      dial another node and remember it",
                "net peers                    list connected peers",
                "net addrs                    list every address the node has heard of",
                "net stop                     close every peer and stop listening",
                "params                       show the consensus parameters this node enforces",
                "ceremony <spec> [file]       run a genesis ceremony and write the result",
                "demo                         run a short scripted example",
                "help, quit"));
    }

    private void saveWallet(String[] parts) throws IOException {
        // The name comes from parts[2], because parts[1] is the "save" subcommand.
        String name = requireArg(parts, 2, "wallet name");
        Wallet wallet = wallets.get(name);
        if (wallet == null) {
            out.println("no wallet named '" + name + "'");
            return;
        }
        // Default the file to the wallet's own name.
        Path target = Path.of(parts.length > 3 ? parts[3] : name + ".key.json");
        // Checked before prompting, so the operator never types a passphrase for a file that will
        // not be written.
        if (Files.exists(target)) {
            out.println("refusing to overwrite " + target + "; move it aside or name another file");
            return;
        }
        // Returns a copy owned by this method, which blanks it once the keystore is written,
        // including when save throws.
        char[] passphrase = readPassphraseTwice();
        try {
            Keystore.save(target, wallet, passphrase);
        } finally {
            java.util.Arrays.fill(passphrase, '\0');
        }
        // The cipher and iteration count in this message are fixed text, not read from Keystore.
        // Keep them in step with it.
        out.println("saved wallet '" + name + "' -> " + target
                + " (AES-256-GCM, PBKDF2-HMAC-SHA256, 600000 iterations)");
        // A fingerprint lets the operator confirm this is the wallet they expect without
        // ever displaying the key itself.
        out.println("keystore sha256: " + Hashes.toHex(Hashes.sha256(Files.readAllBytes(target))));
    }

    private void loadWallet(String[] parts) throws IOException {
        Path source = Path.of(requireArg(parts, 2, "keystore path"));
        // The header is read before prompting so the operator sees which wallet and address the
        // file holds before typing a passphrase.
        Keystore.Header header = Keystore.header(source);
        out.println("keystore holds wallet '" + header.name() + "' -> " + header.address());
        char[] passphrase = readPassphrase("passphrase: ");
        Wallet loaded;
        try {
            loaded = Keystore.load(source, passphrase);
        } finally {
            // Blanks the passphrase whether load succeeded or threw.
            java.util.Arrays.fill(passphrase, '\0');
        }
        // Tested before put, since put itself would hide whether a same-named wallet was already
        // in memory.
        boolean replaced = wallets.containsKey(loaded.name());
        wallets.put(loaded.name(), loaded);
        // A loaded wallet always becomes the active one.
        active = loaded;
        // Say plainly whether this overwrote an in-memory wallet.
        out.println((replaced ? "replaced in-memory wallet '" : "unlocked wallet '") + loaded.name()
                + "' -> " + loaded.address());
    }

    /**
     * Reads a passphrase without echoing it from the console when there is one, and as a
     * plain line from the session reader otherwise.
     */
    private char[] readPassphrase(String prompt) throws IOException {
        // System.console() is null when the process has no terminal, such as with piped input.
        // That case falls through to the session reader.
        java.io.Console console = System.console();
        if (console != null) {
            char[] chars = console.readPassword(prompt);
            // readPassword returns null at end of stream. An empty passphrase is rejected only on
            // this console path; the reader path accepts an empty line.
            if (chars == null) {
                throw new IOException("no passphrase read");
            }
            if (chars.length == 0) {
                throw new IllegalArgumentException("passphrase must not be empty");
            }
            return chars;
        }
        out.print(prompt);
        out.flush();
        // Reads the next line of the shared session input, so in a script the line after a wallet
        // save or load command is consumed as the passphrase, not run as a command.
        String line = reader.readLine();
        if (line == null) {
            throw new IOException("no passphrase on standard input");
        }
        return line.toCharArray();
    }

    /** New passphrase, typed twice; throws when the two do not match. */
    private char[] readPassphraseTwice() throws IOException {
        // Both prompts go through readPassphrase, so either may throw before the comparison. In
        // that case this finally block is never entered.
        char[] first = readPassphrase("new passphrase: ");
        char[] second = readPassphrase("repeat passphrase: ");
        try {
            // Arrays.equals compares both length and content.
            if (!java.util.Arrays.equals(first, second)) {
                throw new IllegalArgumentException("passphrases do not match");
            }
            // Under 12 characters only warns; the passphrase is still accepted.
            if (first.length < 12) {
                out.println("warning: a short passphrase is cheap to guess offline; the keystore is only as strong as it is");
            }
            // A clone is returned because the finally block blanks both originals. Returning first
            // itself would hand back an array of zero characters.
            return first.clone();
        } finally {
            java.util.Arrays.fill(first, '\0');
            java.util.Arrays.fill(second, '\0');
        }
    }

    private void walletCommand(String[] parts) throws IOException {
        if (parts.length < 2) {
            out.println("usage: wallet new|import|use|info|save|load ...");
            return;
        }
        // Only the subcommand is lowercased; wallet names keep their case, so "Alice" and "alice"
        // are different wallets.
        switch (parts[1].toLowerCase(Locale.ROOT)) {
            case "new" -> {
                String name = requireArg(parts, 2, "wallet name");
                // new refuses an existing name, unlike import, which replaces the entry through
                // put.
                if (wallets.containsKey(name)) {
                    out.println("a wallet named '" + name + "' already exists");
                    return;
                }
                Wallet wallet = Wallet.create(name);
                wallets.put(name, wallet);
                // A new wallet becomes active at once, so mine can follow directly.
                active = wallet;
                out.println("created wallet '" + name + "' -> " + wallet.address());
                out.println("private key: " + wallet.privateKeyHex() + "  (keep this secret)");
                out.println("to keep it, run: wallet save " + name + "   (encrypts it with a passphrase)");
            }
            case "import" -> {
                String name = requireArg(parts, 2, "wallet name");
                Wallet wallet = Wallet.fromPrivateKey(name, requireArg(parts, 3, "private key hex"));
                wallets.put(name, wallet);
                active = wallet;
                out.println("imported wallet '" + name + "' -> " + wallet.address());
            }
            case "use" -> {
                String name = requireArg(parts, 2, "wallet name");
                Wallet wallet = wallets.get(name);
                if (wallet == null) {
                    out.println("no wallet named '" + name + "'");
                } else {
                    active = wallet;
                    out.println("active wallet is now '" + name + "'");
                }
            }
            case "info" -> {
                // An unknown name gives null and is reported the same way as having no active
                // wallet.
                Wallet wallet = parts.length > 2 ? wallets.get(parts[2]) : active;
                if (wallet == null) {
                    out.println("no wallet selected");
                    return;
                }
                out.println("name:        " + wallet.name());
                out.println("address:     " + wallet.address());
                out.println("public key:  " + wallet.publicKeyHex());
                out.println("private key: " + wallet.privateKeyHex());
                out.println("balance:     " + format(wallet.balance(chain.utxos())));
            }
            case "save" -> saveWallet(parts);
            case "load" -> loadWallet(parts);
            default -> out.println("unknown wallet subcommand '" + parts[1] + "'");
        }
    }

    private void listWallets() {
        if (wallets.isEmpty()) {
            out.println("no wallets yet; try 'wallet new alice'");
            return;
        }
        for (Wallet wallet : wallets.values()) {
            // Compared by reference, so the star marks the exact object held in active.
            String marker = wallet == active ? "*" : " ";
            out.printf("%s %-12s %s  %s%n",
                    marker, wallet.name(), wallet.address(), format(wallet.balance(chain.utxos())));
        }
    }

    private void balance(String name) {
        // resolveWallet has already printed the reason when it returns null.
        Wallet wallet = resolveWallet(name);
        if (wallet == null) {
            return;
        }
        long confirmed = wallet.balance(chain.utxos());
        // Spendable differs from confirmed by coinbase outputs that are not yet mature at the next
        // height to be mined.
        long spendable = wallet.spendableBalance(chain.utxos(), chain.nextHeight(), chain.params().coinbaseMaturity());
        out.println(wallet.name() + ": confirmed " + format(confirmed)
                + ", spendable now " + format(spendable));
        List<Utxo> utxos = chain.utxos().forAddress(wallet.address());
        if (utxos.isEmpty()) {
            out.println("  (no unspent outputs)");
            return;
        }
        for (Utxo utxo : utxos) {
            // Blocks left equal maturity minus confirmations at the next height, floored at zero.
            // For example, maturity 100 with 30 confirmations prints "70 blocks to mature".
            String note = utxo.coinbase()
                    ? " coinbase, " + Math.max(0, chain.params().coinbaseMaturity()
                        - utxo.confirmations(chain.nextHeight())) + " blocks to mature"
                    : "";
            out.printf("  %s %s%s%n", format(utxo.value()), utxo.outPoint(), note);
        }
    }

    private void mine(int count) {
        if (active == null) {
            out.println("select a wallet first: 'wallet new miner'");
            return;
        }
        // Checked after the wallet test, so "mine 0" with no wallet reports the missing wallet
        // first.
        if (count < 1) {
            out.println("count must be at least 1");
            return;
        }
        for (int i = 0; i < count; i++) {
            Miner.MiningResult result = miner.mine(active, 64);
            // chain.height() is read after mine returns, and only the first 16 hex characters of
            // the hash are printed.
            out.printf("mined block %d %s… nonce=%d attempts=%d txs=%d reward=%s (%d ms)%n",
                    chain.height(),
                    result.block().hash().substring(0, 16),
                    result.block().header().nonce(),
                    result.attempts(),
                    result.transactionCount(),
                    format(result.coinbaseValue()),
                    result.durationMillis());
            // Each block is broadcast as soon as it is mined, inside the loop, not after the whole
            // batch.
            if (net != null) {
                net.broadcastBlock(result.block());
            }
        }
    }

    private void send(String[] parts) {
        if (active == null) {
            out.println("select a wallet first");
            return;
        }
        String to = requireArg(parts, 1, "recipient address");
        // The amount is in coins and is converted to smallest units by parseCoins.
        long amount = parseCoins(requireArg(parts, 2, "amount"));
        // A typed fee is in coins and converted, while DEFAULT_FEE is already in smallest units.
        long fee = parts.length > 3 ? parseCoins(parts[3]) : DEFAULT_FEE;
        Transaction tx = active.createTransaction(chain.utxos(), to, amount, fee, chain.nextHeight(), chain.params());
        // Broadcasting happens only after the chain accepts the transaction. A ValidationException
        // here skips it and reaches run as "rejected". The fee printed is the one
        // submitTransaction returns.
        long acceptedFee = chain.submitTransaction(tx);
        if (net != null) {
            net.broadcastTransaction(tx);
        }
        out.println("queued " + tx.txId());
        out.println("  amount " + format(amount) + " -> " + to);
        out.println("  fee    " + format(acceptedFee));
        out.println("  mine a block to confirm it");
    }

    private void showMempool() {
        // Only ids and fees are listed; the full transactions are looked up with the tx command.
        Map<String, Long> fees = chain.mempool().feesByTxId();
        if (fees.isEmpty()) {
            out.println("mempool is empty");
            return;
        }
        out.println("mempool: " + fees.size() + " transaction(s)");
        for (Map.Entry<String, Long> entry : fees.entrySet()) {
            out.println("  " + entry.getKey() + "  fee " + format(entry.getValue()));
        }
    }

    private void showChain(int count) {
        List<Block> blocks = chain.blocks();
        // The position in the blocks list is used as the height. With 50 blocks and count 10,
        // heights 40 to 49 are shown. With 5 blocks and count 10, all five are shown. A count of
        // zero or less still shows the tip.
        int from = Math.max(0, blocks.size() - Math.max(1, count));
        out.printf("%-7s %-18s %-5s %-11s %s%n", "height", "hash", "txs", "time", "expected hashes");
        for (int height = from; height < blocks.size(); height++) {
            Block block = blocks.get(height);
            out.printf("%-7d %-18s %-5d %-11d %d%n",
                    height,
                    block.hash().substring(0, 16) + "…",
                    block.transactions().size(),
                    block.time(),
                    Difficulty.expectedHashes(block.target()));
        }
    }

    private void showBlock(String arg) {
        if (arg == null) {
            out.println("usage: block <height|hash prefix>");
            return;
        }
        Block block = null;
        int height = -1;
        // An argument made only of digits is always taken as a height, so a hash prefix such as
        // "0042" is looked up as height 42. A digit string too long for an int throws
        // NumberFormatException, which run reports.
        if (!arg.chars().allMatch(Character::isDigit)) {
            for (int i = 0; i < chain.blocks().size(); i++) {
                Block candidate = chain.blocks().get(i);
                // A linear scan from genesis; the lowest block whose hash starts with the prefix
                // wins when several match.
                if (candidate.hash().startsWith(arg)) {
                    block = candidate;
                    height = i;
                    break;
                }
            }
        } else {
            height = Integer.parseInt(arg);
            block = chain.blockAt(height).orElse(null);
        }
        if (block == null) {
            out.println("no block matches '" + arg + "'");
            return;
        }
        out.println("height:      " + height);
        out.println("hash:        " + block.hash());
        out.println("previous:    " + block.prevHash());
        out.println("merkle root: " + block.header().merkleRoot());
        out.println("time:        " + block.time() + "  (" + Instant.ofEpochSecond(block.time()) + ")");
        out.println("target:      " + block.target().toString(16));
        out.println("nonce:       " + block.header().nonce());
        out.println("meets target: " + block.meetsTarget());
        out.println("transactions:");
        for (Transaction tx : block.transactions()) {
            out.println("  " + tx.txId() + "  " + tx.type()
                    + "  out " + format(tx.totalOutputValue()));
        }
    }

    private void showTransaction(String txid) {
        if (txid == null) {
            out.println("usage: tx <txid>");
            return;
        }
        Transaction tx = chain.findTransaction(txid).orElse(null);
        // Computed before the mempool search. A transaction absent from the chain is labelled "in
        // the mempool", which is only printed if the search below finds it.
        String location = tx == null ? "in the mempool" : "confirmed at height " + chain.heightOf(txid);
        if (tx == null) {
            // Searches a snapshot of the mempool for an exact id match; prefixes are not accepted
            // here.
            tx = chain.mempool().snapshot().stream().filter(t -> t.txId().equals(txid)).findFirst().orElse(null);
        }
        if (tx == null) {
            out.println("transaction not found: " + txid);
            return;
        }
        out.println("id:      " + tx.txId());
        out.println("type:    " + tx.type() + "  (" + location + ")");
        out.println("inputs:");
        for (TxInput in : tx.inputs()) {
            // Signed inputs are labelled "signed" and any other input as coinbase.
            out.println("  " + in.prevOut() + (in.isSigned() ? "  signed" : "  (coinbase)"));
        }
        out.println("outputs:");
        for (TxOutput output : tx.outputs()) {
            out.println("  " + format(output.value()) + " -> " + output.address());
        }
    }

    private void validate() {
        // If verify throws a ValidationException, it reaches run and is printed as rejected, and
        // the summary line is skipped.
        chain.verify();
        out.println("chain is valid: " + chain.blocks().size() + " blocks, "
                + chain.utxos().size() + " unspent outputs, work " + chain.cumulativeWork().toString(16));
    }

    private void supply() {
        long mined = chain.totalSupply();
        out.println("mined supply:   " + format(mined));
        // longValueExact throws if the maximum does not fit in a long.
        out.println("expected max:   " + format(chain.params().maxMoney().longValueExact()));
        // Shows the subsidy and target that apply to the next block to be mined, not to the tip.
        out.println("next subsidy:   " + format(chain.params().subsidy(chain.nextHeight())));
        out.println("next target:    " + chain.nextTarget().toString(16));
    }

    private void save(String[] parts) throws IOException {
        Path target = Path.of(requireArg(parts, 1, "file path"));
        // Writes the current chain as it stands.
        store.save(target, chain);
        out.println("saved " + chain.blocks().size() + " blocks to " + target.toAbsolutePath());
    }

    private void load(String[] parts) throws IOException {
        if (net != null) {
            // Peers hold a reference to the chain object; swapping it under them would leave
            // mining, gossip and queries disagreeing about what the chain is.
            out.println("stop the network first ('net stop'): peers hold a reference to the old chain");
            return;
        }
        Path source = Path.of(requireArg(parts, 1, "file path"));
        // Validated from genesis before anything else is allowed to read it.
        Blockchain loaded = store.load(source);
        this.chain = loaded;
        // The old miner still points at the old chain, so a new one is built. The HTTP API needs
        // no change because its supplier reads the field.
        this.miner = new Miner(loaded, threads);
        out.println("loaded " + loaded.blocks().size() + " blocks from " + source.toAbsolutePath()
                + " and re-validated them from genesis");
        out.println("tip " + loaded.tip().hash() + " at height " + loaded.height());
    }

    private void net(String[] parts) {
        // A bare "net" lists peers.
        String action = parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "peers";
        switch (action) {
            case "start" -> netStart(parts);
            case "connect" -> netConnect(requireArg(parts, 2, "host:port"));
            case "peers" -> showPeers();
            case "addrs" -> showKnownAddresses();
            case "stop" -> netStop();
            default -> out.println("usage: net start [port] [--seed host:port]... | net connect <host:port> | net peers | net addrs | net stop");
        }
    }

    private void netStart(String[] parts) {
        if (net != null) {
            out.println("the network is already running on port " + net.listeningPort());
            return;
        }
        // Zero is passed to listen when no port is given. The port actually bound is what listen
        // returns, and that is what gets printed.
        int port = 0;
        List<PeerAddress> seeds = new ArrayList<>();
        List<String> dnsSeeds = new ArrayList<>();
        Path seedFile = null;
        try {
            // Options start at index 2, after "net start". Each flag consumes the following word
            // through the extra i++, and a later bare port overrides an earlier one.
            for (int i = 2; i < parts.length; i++) {
                switch (parts[i]) {
                    case "--seed" -> {
                        // A missing value or a malformed host:port throws
                        // IllegalArgumentException, which the catch below reports before any node
                        // exists. For example, "net start --seed" prints "error: missing seed
                        // host:port".
                        seeds.add(PeerAddress.parse(requireArg(parts, i + 1, "seed host:port")));
                        i++;
                    }
                    case "--seeds" -> {
                        seedFile = Path.of(requireArg(parts, i + 1, "seed list file"));
                        i++;
                    }
                    case "--dnsseed" -> {
                        dnsSeeds.add(requireArg(parts, i + 1, "DNS seed name"));
                        i++;
                    }
                    default -> {
                        if (parts[i].matches("\\d+")) {
                            port = Integer.parseInt(parts[i]);
                        } else {
                            out.println("error: expected a port, --seed host:port, --seeds file or --dnsseed name; got '"
                                    + parts[i] + "'");
                            return;
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            out.println("error: " + e.getMessage());
            return;
        }

        // Created only after every argument parsed, so bad arguments never leave a half-started
        // node behind.
        P2PNode node = new P2PNode(chain);
        node.onEvent(line -> out.println("  [net] " + line));
        int bound;
        try {
            bound = node.listen(port);
        } catch (IOException e) {
            // Keep the node unregistered so later commands do not think the network is running.
            node.close();
            out.println("cannot listen: " + e.getMessage());
            return;
        }
        // Assigned only once listening succeeded, so the other net commands see a running node
        // only from here on.
        this.net = node;
        out.println("listening for peers on port " + bound + ", network magic "
                + java.util.HexFormat.of().formatHex(node.magic()));

        // Seeds are dialled in the background: an unreachable seed must never stall the prompt.
        for (PeerAddress seed : seeds) {
            node.addSeed(seed);
            out.println("seed " + seed + "; dialling in the background");
        }
        if (seedFile != null) {
            try {
                // The loaded list is filtered for this chain's parameters. Its note is printed
                // only when no usable address remained. A read failure is reported and the node
                // keeps running.
                SeedList.Seeds loadedSeeds = SeedList.load(seedFile, chain.params());
                out.println("seed list " + seedFile + ": " + loadedSeeds.addresses().size()
                        + " address(es) for this chain");
                if (loadedSeeds.addresses().isEmpty() && !loadedSeeds.note().isBlank()) {
                    out.println("  note: " + loadedSeeds.note());
                }
                for (PeerAddress seed : loadedSeeds.addresses()) {
                    node.addSeed(seed);
                }
            } catch (IOException e) {
                out.println("error: " + e.getMessage());
            }
        }
        for (String dnsSeed : dnsSeeds) {
            // Accept a bare host (port 9000) or an explicit host:port.
            PeerAddress resolver = dnsSeed.contains(":") ? PeerAddress.parse(dnsSeed)
                    : new PeerAddress(dnsSeed, P2PNode.DEFAULT_PORT);
            try {
                // Resolves through the system host resolver, using the seed's port for the
                // addresses it returns.
                List<PeerAddress> discovered = SeedList.resolve(
                        resolver.host(), resolver.port(), SeedList.HostResolver.system());
                out.println("DNS seed " + resolver.host() + " published " + discovered.size() + " address(es)");
                for (PeerAddress seed : discovered) {
                    node.addSeed(seed);
                }
            } catch (IOException e) {
                // An unresolvable seed is reported, but the node keeps running.
                out.println("cannot resolve DNS seed " + resolver.host() + ": " + e.getMessage());
            }
        }
        // Seeds and DNS results are handed to the node, which does its own dialling. This line
        // only reports the peer target.
        out.println("discovery: holding up to " + node.targetPeers()
                + " peers, addresses learned by gossip");
    }

    private void netConnect(String text) {
        if (net == null) {
            out.println("start the network first: 'net start'");
            return;
        }
        PeerAddress address;
        try {
            address = PeerAddress.parse(text);
        } catch (IllegalArgumentException e) {
            out.println("error: " + e.getMessage());
            return;
        }
        // The address is handed to the node, and the command returns without waiting for a
        // connection.
        net.addAddress(address);
        out.println("dialling " + address + "; the handshake completes shortly");
    }

    private void showPeers() {
        if (net == null) {
            out.println("the network is not running");
            return;
        }
        List<P2PNode.PeerInfo> peers = net.peers();
        if (peers.isEmpty()) {
            out.println("no peers; listening on port " + net.listeningPort()
                    + ", " + net.knownAddresses().size() + " address(es) known");
            return;
        }
        out.printf("%-24s %-9s %-8s %-7s %-8s %s%n",
                "peer", "direction", "state", "height", "listens", "agent");
        for (P2PNode.PeerInfo peer : peers) {
                // The listens column is either "-" for a listen port of 0 or the port number. Both
                // print through %s.
                out.printf("%-24s %-9s %-8s %-7d %-8s %s%n",
                    peer.address(), peer.inbound() ? "inbound" : "outbound",
                    peer.ready() ? "ready" : "handshake", peer.height(),
                    peer.listenPort() == 0 ? "-" : peer.listenPort(), peer.agent());
        }
        out.println(net.knownAddresses().size() + " address(es) known, target " + net.targetPeers() + " peers");
    }

    private void showKnownAddresses() {
        if (net == null) {
            out.println("the network is not running");
            return;
        }
        List<AddressBook.Entry> known = net.knownAddresses();
        if (known.isEmpty()) {
            out.println("no addresses known; add a seed with 'net start --seed host:port'");
            return;
        }
        out.printf("%-24s %-8s %-9s %-8s %s%n",
                "address", "source", "attempts", "failures", "last seen");
        // The post-increment test prints exactly 25 rows and then the count of the rest. With 30
        // known addresses, 25 rows are followed by "... 5 more". With exactly 25, no trailer line
        // is printed.
        int limit = 25;
        int shown = 0;
        for (AddressBook.Entry entry : known) {
            if (shown++ == limit) {
                out.println("... " + (known.size() - limit) + " more");
                break;
            }
            out.printf("%-24s %-8s %-9d %-8d %s%n",
                    entry.address(), entry.source(), entry.attempts(), entry.failures(),
                    ago(entry.lastSeen()));
        }
    }

    private String ago(long millis) {
        // Measured against the chain's clock; timestamps in the future clamp to zero. Integer
        // division truncates, so 4500 ms prints "4 s ago" and 800 ms prints "just now".
        long seconds = Math.max(0, (chain.clock().millis() - millis) / 1000);
        return seconds < 1 ? "just now" : seconds + " s ago";
    }

    private void netStop() {
        if (net == null) {
            out.println("the network is not running");
            return;
        }
        net.close();
        // Clearing the field lets net start run again and lets load proceed.
        net = null;
        out.println("network stopped");
    }

    private void demo() {
        out.println("running demo...");
        // New keys are made on every run. putIfAbsent keeps any wallet already stored under
        // "alice" or "bob", while the demo itself always uses and activates the new objects.
        Wallet alice = Wallet.create("alice");
        Wallet bob = Wallet.create("bob");
        wallets.putIfAbsent(alice.name(), alice);
        wallets.putIfAbsent(bob.name(), bob);
        active = alice;
        int maturity = chain.params().coinbaseMaturity();
        // Mines four more blocks than the maturity so the earliest coinbase rewards are spendable.
        // For example, maturity 100 means 104 blocks.
        int coinbases = maturity + 4;
        out.println("mining " + coinbases + " blocks so coinbase rewards mature (maturity is "
                + maturity + " blocks)...");
        for (int i = 0; i < coinbases; i++) {
            // Blocks mined here are not broadcast, even when the network is running.
            miner.mine(alice, 64);
            // Prints progress every 25 blocks so long runs show movement.
            if ((i + 1) % 25 == 0) {
                out.println("  height " + chain.height());
            }
        }
        out.println("alice mined " + coinbases + " blocks, balance "
                + format(alice.balance(chain.utxos())) + ", spendable "
                + format(alice.spendableBalance(chain.utxos(), chain.nextHeight(), maturity)));
        // 120 coins, converted to smallest units the same way typed amounts are.
        long payment = parseCoins("120");
        Transaction tx = alice.createTransaction(chain.utxos(), bob.address(), payment, DEFAULT_FEE,
                chain.nextHeight(), chain.params());
        chain.submitTransaction(tx);
        out.println("alice queued " + format(payment) + " to bob (" + bob.address() + ")");
        // Mined with alice as the recipient of the reward, so her final balance includes this
        // block's coinbase as well as her change.
        miner.mine(alice, 64);
        out.println("mined a block including the payment");
        out.println("alice " + format(alice.balance(chain.utxos())) + "  bob " + format(bob.balance(chain.utxos())));
        validate();
    }

    private void serve(String[] parts) {
        // "serve stop" is matched case-insensitively and never starts anything.
        if (parts.length > 1 && parts[1].equalsIgnoreCase("stop")) {
            if (api == null) {
                out.println("the explorer API is not running");
                return;
            }
            api.close();
            api = null;
            out.println("explorer API stopped");
            return;
        }
        if (api != null) {
            out.println("already serving on " + api.localUrl());
            return;
        }
        int port = HttpApi.DEFAULT_PORT;
        Path webDir = null;
        // Any word of digits is the port and any other word is the web directory; when either is
        // repeated, the last one wins.
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].matches("\\d+")) {
                port = Integer.parseInt(parts[i]);
            } else {
                webDir = Path.of(parts[i]);
            }
        }
        if (webDir == null) {
            webDir = detectWebDirectory();
        }
        try {
            // Loopback only.
            api = new HttpApi(() -> chain, HttpApi.DEFAULT_HOST, port, webDir);
            api.start();
        } catch (IOException e) {
            out.println("cannot start the explorer API: " + e.getMessage());
            // Reset so a failed start is not mistaken for a running API by the next serve.
            api = null;
            return;
        }
        out.println("explorer API on " + api.localUrl() + "/api  (bound to 127.0.0.1)");
        for (String route : HttpApi.routes()) {
            out.println("  " + route);
        }
        if (webDir != null) {
            out.println("site on " + api.localUrl() + "/  (from " + webDir.toAbsolutePath() + ")");
        } else {
            out.println("no web directory found; API only");
        }
    }

    /**
     * Finds the static site (a directory holding {@code index.html}) in or one level above
     * the working directory.
     */
    static Path detectWebDirectory() {
        // Relative to the working directory, checked in this order; the first holding a regular
        // index.html file wins.
        String[] candidates = {"web", "../web", "site", "../site"};
        for (String candidate : candidates) {
            Path path = Path.of(candidate);
            if (Files.isRegularFile(path.resolve("index.html"))) {
                return path;
            }
        }
        return null;
    }

    private Wallet resolveWallet(String name) {
        // A null name means the active wallet. A miss is reported here, so callers only need to
        // return on null.
        Wallet wallet = name == null ? active : wallets.get(name);
        if (wallet == null) {
            out.println(name == null ? "no active wallet" : "no wallet named '" + name + "'");
        }
        return wallet;
    }

    private String requireArg(String[] parts, int index, String what) {
        // Both a missing word and a blank one count as missing. The thrown message reaches run as
        // "error: missing ...".
        if (parts.length <= index || parts[index].isBlank()) {
            throw new IllegalArgumentException("missing " + what);
        }
        return parts[index];
    }

    /** Parses a coin amount like "12.5" into smallest units. Never touches floating point. */
    private long parseCoins(String text) {
        BigDecimal decimal;
        try {
            // BigDecimal keeps the decimal text exactly, and also accepts forms such as "1e2".
            // Zero is allowed; only a negative sign is rejected below.
            decimal = new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + text + "' is not a number");
        }
        if (decimal.signum() < 0) {
            throw new IllegalArgumentException("'" + text + "' must not be negative");
        }
        try {
            // longValueExact throws when a fraction remains after scaling by coin or the result
            // overflows a long; both get the decimal-places message. With a coin of 100 units,
            // "12.5" gives 1250, but "12.555" gives 1255.5 and is rejected.
            return decimal.multiply(BigDecimal.valueOf(chain.params().coin())).longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("amount must have at most 8 decimal places");
        }
    }

    private String format(long units) {
        // Formatting follows the current chain's parameters, so it follows the chain that load
        // installs.
        return chain.params().formatAmount(units);
    }

    /** Runs an interactive session on standard input and standard output. */
    static void start(ChainParams params, int threads) throws IOException {
        // try-with-resources closes the reader, and with it System.in, once the session ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            new Cli(params, threads, System.out).run(reader);
        }
    }

    /** Reads the mining thread count from {@code --threads=N}, defaulting to one per core. */
    static int parseThreads(String[] args) {
        // The first --threads= argument wins. A non-numeric value throws NumberFormatException,
        // and values below 1 are rejected.
        for (String arg : args) {
            if (arg.startsWith("--threads=")) {
                int threads = Integer.parseInt(arg.substring("--threads=".length()));
                if (threads < 1) {
                    throw new IllegalArgumentException("--threads must be at least 1");
                }
                return threads;
            }
        }
        // Without the flag, one thread per available processor is used, never fewer than one.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /** Copies the arguments into a mutable list. */
    static List<String> flags(String[] args) {
        // The copy is mutable, unlike the list List.of returns. List.of throws on a null element.
        return new ArrayList<>(List.of(args));
    }
}

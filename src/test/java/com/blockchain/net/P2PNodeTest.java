/*
 * Runs P2PNode over real loopback sockets, and the codecs directly. Two nodes handshake and relay
 * blocks and a transaction. A raw socket that sends a cut-short block gets its address banned and
 * dropped. Malformed payloads of several message kinds must decode to ProtocolException. Every
 * node built by node() is recorded in open and closed after each test, so listeners and peer
 * threads do not carry over. Network effects happen on other threads, so checks go through await,
 * which polls every 20 ms for up to 15 seconds.
 */
package com.blockchain.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.blockchain.core.Blockchain;
import com.blockchain.core.ProofOfWork;
import com.blockchain.crypto.Address;
import com.blockchain.crypto.Keys;
import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxOutput;

import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class P2PNodeTest {

    /**
     * closeAll closes these in insertion order; anything a test opens should be added here.
     */
    private final List<AutoCloseable> open = new ArrayList<>();

    @AfterEach
    void closeAll() throws Exception {
        for (AutoCloseable c : open) c.close();
    }

    private P2PNode node() {
        // Each node gets its own chain on the testing parameters, so two nodes start sharing only
        // their genesis block.
        P2PNode node = new P2PNode(new Blockchain(ChainParams.forTesting()));
        open.add(node);
        return node;
    }

    @Test
    void blocksAndTransactionsRelayBetweenTwoNodes() throws Exception {
        P2PNode a = node();
        P2PNode b = node();
        // Port 0 lets the system choose a free port; listen returns the one it bound.
        int portA = a.listen(0);
        b.listen(0);
        b.connect(new PeerAddress("127.0.0.1", portA));
        // Broadcasting before both handshakes finish could reach no peer, so the test waits for
        // each side to count one ready peer.
        await(() -> a.readyPeers() == 1 && b.readyPeers() == 1, "both ends ready");

        BigInteger key = Keys.newPrivateKey();
        byte[] publicKey = Keys.publicKey(key);
        String owner = Address.fromPublicKey(publicKey);
        // The block is added on a and broadcast; b reaches height 1 only by accepting it from the
        // network.
        Block first = mine(a, owner);
        await(() -> b.chain().height() == 1, "block 1 on b");
        assertEquals(first.hash(), b.chain().tip().hash());

        // Mature the coinbase of block 1 (maturity 3), relaying each block as it is mined.
        for (int i = 0; i < 3; i++) mine(a, owner);
        await(() -> b.chain().height() == 4, "block 4 on b");

        // Output 0 of block 1's coinbase pays owner, so key can sign for it now that three more
        // blocks have matured it.
        Transaction coinbase = first.transactions().get(0);
        long value = coinbase.outputs().get(0).value();
        // Paying value - 1,000 leaves a fee of 1,000.
        Transaction draft = Transaction.transfer(List.of(new OutPoint(coinbase.txId(), 0)),
                List.of(new TxOutput(value - 1_000, Address.fromSeed("p2p-test/payee"))));
        Transaction signed = draft.withSignatures(
                List.of(Keys.sign(draft.signingHash(0), key)), List.of(publicKey));
        // The transaction is accepted on a before it is broadcast; its arrival in b's mempool is
        // the only proof of relay.
        a.chain().submitTransaction(signed);
        a.broadcastTransaction(signed);
        await(() -> b.chain().mempool().contains(signed.txId()), "transaction in b's mempool");
    }

    @Test
    void peerSendingATruncatedBlockIsBanned() throws Exception {
        P2PNode node = node();
        int port = node.listen(0);
        byte[] magic = node.magic();
        // The genesis block is valid on both sides, so only the truncation can make the frame bad.
        byte[] block = BlockCodec.encode(node.chain().genesis());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            var out = socket.getOutputStream();
            // A hand-written version and verack make the node treat the socket as a peer before
            // the bad block arrives.
            Wire.write(out, magic, "version",
                    new Messages.Version(2, 0, 42, 0, "test", 0).encode());
            Wire.write(out, magic, "verack", Messages.empty());
            // Dropping the last byte leaves the payload one byte short of a whole block.
            Wire.write(out, magic, "block", Arrays.copyOf(block, block.length - 1));
            await(() -> node.isBanned("127.0.0.1"), "the ban");
        }
        // This wait runs after try-with-resources has closed the test's socket.
        await(() -> node.peers().isEmpty(), "the banned peer to be dropped");
    }

    @Test
    void malformedPayloadsAreProtocolErrorsNotModelErrors() {
        Block genesis = new Blockchain(ChainParams.forTesting()).genesis();
        byte[] good = BlockCodec.encode(genesis);
        assertEquals(genesis.hash(), BlockCodec.decode(good).hash());
        // One trailing byte is refused, so decode must consume the payload exactly.
        assertThrows(ProtocolException.class, () -> BlockCodec.decode(Arrays.copyOf(good, good.length + 1)));

        // A zero target, which the BlockHeader constructor refuses.
        byte[] zeroTarget = good.clone();
        // Bytes 76 to 107, 32 bytes, are zeroed as the encoded target; the constructor's refusal
        // must surface as ProtocolException.
        Arrays.fill(zeroTarget, 76, 108, (byte) 0);
        assertThrows(ProtocolException.class, () -> BlockCodec.decode(zeroTarget));

        // An output address the TxOutput constructor refuses, as a tx frame carries it.
        byte[] badAddress = TxCodec.encode(genesis.transactions().get(0));
        // The address is located by its US-ASCII bytes in the encoding; changing its first
        // character to 'z' yields an address the constructor refuses.
        byte[] address = genesis.transactions().get(0).outputs().get(0).address()
                .getBytes(StandardCharsets.US_ASCII);
        int at = indexOf(badAddress, address);
        badAddress[at] = 'z';
        assertThrows(ProtocolException.class, () -> TxCodec.decode(badAddress));

        // Here and below, encode accepts the oversized or bad value but decode must refuse it.
        List<String> locators = Collections.nCopies(65, genesis.hash());
        assertThrows(ProtocolException.class, () -> Messages.GetHeaders.decode(
                new Messages.GetHeaders(locators, Messages.NULL_HASH).encode()));
        assertThrows(ProtocolException.class, () -> Messages.Version.decode(
                new Messages.Version(2, 0, 1, 0, "x", 70_000).encode()));
        assertThrows(ProtocolException.class, () -> Messages.Addr.decode(
                new ByteWriter().compactSize(1).varString("127.0.0.1").u32(0).toByteArray()));
        // 513 inventory entries, each of type 2 naming the genesis hash, must be refused on
        // decode.
        List<Messages.Inventory> items = Collections.nCopies(513, new Messages.Inventory(2, genesis.hash()));
        assertThrows(ProtocolException.class, () -> Messages.GetData.decode(
                new Messages.GetData(items).encode()));
    }

    /** Mines the next block on {@code node}'s chain, paying {@code payTo}, and announces it. */
    private static Block mine(P2PNode node, String payTo) {
        Blockchain chain = node.chain();
        // The coinbase takes the subsidy for the next height, so the block is valid only as the
        // immediate successor of the current tip.
        long height = chain.nextHeight();
        Transaction coinbase = Transaction.coinbase(height, chain.params().subsidy(height), payTo);
        // The time is at least one second past the tip even when the clock lags: a clock of 100
        // with a tip at 100 gives 101.
        long time = Math.max(chain.clock().instant().getEpochSecond(), chain.tip().time() + 1);
        Block draft = Block.create(Block.CURRENT_VERSION, chain.tip().hash(), time,
                chain.nextTarget(), List.of(coinbase));
        // mine is called without a worker count; the block returned by addBlock is the one
        // announced.
        Block block = chain.addBlock(ProofOfWork.mine(draft).block());
        node.broadcastBlock(block);
        return block;
    }

    private static int indexOf(byte[] data, byte[] part) {
        // The bound stops before part would run past the end of data; the first full match wins.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) return i;
        }
        throw new AssertionError("not found");
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // 15,000,000,000 ns is a 15-second limit, checked before each 20 ms sleep.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}

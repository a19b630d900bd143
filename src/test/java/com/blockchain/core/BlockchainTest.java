/*
 * Checks Blockchain through its public calls: a fresh chain on either parameter set sits on its
 * genesis block with the genesis subsidy credited, and a submitted transfer is refused for each of
 * four faults before a valid one is accepted and then mined. Miner builds up spendable outputs.
 * The helper signed builds one-input transfers signed by any chosen wallet. assertRejected matches
 * the ValidationException message by substring, so those messages must keep the quoted phrases.
 */
package com.blockchain.core;

import com.blockchain.crypto.Keys;
import com.blockchain.mining.Miner;
import com.blockchain.model.ChainParams;
import com.blockchain.model.OutPoint;
import com.blockchain.model.Transaction;
import com.blockchain.model.TxOutput;
import com.blockchain.wallet.Wallet;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockchainTest {

    @Test
    void standardAndFastChainsStartOnTheirGenesisBlocks() {
        for (ChainParams params : List.of(ChainParams.standard(), ChainParams.forTesting())) {
            Blockchain chain = new Blockchain(params);
            assertEquals(0, chain.height());
            assertEquals(Genesis.block(params).hash(), chain.tip().hash());
            // At height 0 only the genesis coinbase exists, so the genesis address must hold
            // exactly the height-0 subsidy.
            assertEquals(params.subsidy(0), chain.utxos().balanceOf(params.genesisAddress()));
            chain.verify();
        }
    }

    @Test
    void transfersAreCheckedForOwnershipSignatureMaturityAndValue() {
        Blockchain chain = new Blockchain(ChainParams.forTesting());
        Miner miner = new Miner(chain, 1);
        Wallet alice = Wallet.create("alice");
        Wallet bob = Wallet.create("bob");
        for (int i = 0; i < 4; i++) {
            miner.mine(alice, 64);
        }
        // Index 0 is expected to be mature and index 3 immature after four blocks, which relies on
        // forAddress listing outputs in mining order.
        OutPoint mature = chain.utxos().forAddress(alice.address()).get(0).outPoint();
        OutPoint immature = chain.utxos().forAddress(alice.address()).get(3).outPoint();
        // The rejected cases spend this value in full, so value + 1 exceeds the input by exactly
        // one unit.
        long value = chain.params().subsidy(1);

        // Bob signs for alice's output with a valid signature, so only the ownership check can
        // refuse it.
        assertRejected(chain, "does not own", signed(mature, value, bob.address(), bob));
        Transaction forged = signed(mature, value, bob.address(), alice);
        byte[] signature = forged.inputs().get(0).signature();
        // Flipping one bit leaves key, input and outputs unchanged, so signature verification is
        // the only failing check.
        signature[10] ^= 1;
        assertRejected(chain, "invalid signature", forged.withSignatures(
                List.of(signature), List.of(forged.inputs().get(0).publicKey())));
        assertRejected(chain, "immature coinbase", signed(immature, value, bob.address(), alice));
        assertRejected(chain, "exceed inputs", signed(mature, value + 1, bob.address(), alice));

        // submitTransaction returns the fee, input minus outputs: value - (value - 1,000) = 1,000;
        // the next mined block credits bob with the rest.
        assertEquals(1_000, chain.submitTransaction(signed(mature, value - 1_000, bob.address(), alice)));
        miner.mine(alice, 64);
        assertEquals(value - 1_000, chain.utxos().balanceOf(bob.address()));
    }

    /**
     * Signs input 0's signing hash with the signer's private key, parsed from hex, and attaches
     * the matching public key.
     */
    private static Transaction signed(OutPoint spend, long value, String to, Wallet signer) {
        Transaction draft = Transaction.transfer(List.of(spend), List.of(new TxOutput(value, to)));
        BigInteger key = new BigInteger(signer.privateKeyHex(), 16);
        return draft.withSignatures(List.of(Keys.sign(draft.signingHash(0), key)), List.of(Keys.publicKey(key)));
    }

    private static void assertRejected(Blockchain chain, String reason, Transaction tx) {
        ValidationException e = assertThrows(ValidationException.class, () -> chain.submitTransaction(tx));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }
}

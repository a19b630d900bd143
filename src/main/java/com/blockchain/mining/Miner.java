package com.blockchain.mining;

import com.blockchain.core.Blockchain;
import com.blockchain.core.Mempool;
import com.blockchain.core.ProofOfWork;
import com.blockchain.model.Block;
import com.blockchain.model.Transaction;
import com.blockchain.wallet.Wallet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the next block from the mempool, pays its reward to a wallet, solves its proof of work
 * and appends it to the chain.
 */
public final class Miner {

    private final Blockchain chain;
    private final int threads;

    /**
     * One mined block and what it took.
     *
     * @param block            the block as added to the chain
     * @param attempts         nonces tried, summed across threads
     * @param transactionCount transactions in the block, the coinbase included
     * @param coinbaseValue    subsidy plus fees paid to the miner
     * @param durationMillis   wall time from template to accepted block
     */
    public record MiningResult(Block block, long attempts, int transactionCount, long coinbaseValue,
                               long durationMillis) {}

    public Miner(Blockchain chain, int threads) {
        this.chain = chain;
        this.threads = threads;
    }

    /**
     * Mines one block paying {@code wallet} and adds it to the chain.
     *
     * @param maxTransactions most mempool transactions to include
     * @throws com.blockchain.core.ValidationException when the chain refuses the block, for
     *                                                 example because its tip moved meanwhile
     */
    public MiningResult mine(Wallet wallet, int maxTransactions) {
        long started = System.nanoTime();
        Block template;
        long coinbaseValue;
        // The template is read under the chain's lock so its height, transactions, parent, target
        // and time all describe the same tip; the search itself runs without the lock.
        synchronized (chain) {
            int height = chain.nextHeight();
            Mempool.Selection selection = chain.mempool().selectForBlock(chain.utxos(), height, maxTransactions);
            coinbaseValue = Math.addExact(chain.params().subsidy(height), selection.totalFees());
            List<Transaction> transactions = new ArrayList<>();
            transactions.add(Transaction.coinbase(height, coinbaseValue, wallet.address()));
            transactions.addAll(selection.transactions());
            BigInteger target = chain.nextTarget();
            // The time must exceed the median of recent blocks even when the clock lags behind it.
            long time = Math.max(chain.clock().instant().getEpochSecond(), chain.medianTimePast() + 1);
            template = Block.create(Block.CURRENT_VERSION, chain.tip().hash(), time, target, transactions);
        }
        ProofOfWork.Solution solution = ProofOfWork.mine(template, threads);
        Block block = chain.addBlock(solution.block());
        return new MiningResult(block, solution.attempts(), block.transactions().size(), coinbaseValue,
                (System.nanoTime() - started) / 1_000_000);
    }
}

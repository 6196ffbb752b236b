package com.prinovan.takamakachain.block;

import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A received block with the result of its check. Made by BlockUtils.decodeBlock; when the check
 * fails, isValid() is false. Blocks are ordered by epoch and slot, then by their single inclusion
 * hash.
 */
public class BlockBox implements Comparable<BlockBox> {

    private final String transactionJson;
    private final TransactionBean tb;
    private final InternalBlockBean ibb;
    private final TransactionBox blockHash;
    private final TransactionBox previousBlock;
    private final TransactionBox coinbase;
    private final boolean valid;
    private final String singleInclusionBlockHash;

    BlockBox(String transactionJson, TransactionBean tb, InternalBlockBean ibb, TransactionBox blockHash, TransactionBox previousBlock, TransactionBox coinbase, boolean valid, String singleInclusionBlockHash) {
        this.transactionJson = transactionJson;
        this.tb = tb;
        this.ibb = ibb;
        this.blockHash = blockHash;
        this.previousBlock = previousBlock;
        this.coinbase = coinbase;
        this.valid = valid;
        this.singleInclusionBlockHash = singleInclusionBlockHash;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The block as it was received.
     */
    public String getTransactionJson() {
        return transactionJson;
    }

    /**
     * The signed block: its signer is the key that forged it.
     */
    public TransactionBean getTb() {
        return tb;
    }

    public InternalBlockBean getIbb() {
        return ibb;
    }

    public TransactionBox getBlockHash() {
        return blockHash;
    }

    /**
     * The signed pointer to the previous block; null in block zero.
     */
    public TransactionBox getPreviousBlock() {
        return previousBlock;
    }

    public TransactionBox getCoinbase() {
        return coinbase;
    }

    public ConcurrentSkipListMap<String, String> getForwardKeys() {
        return ibb.getForwardKeys();
    }

    public String getSingleInclusionBlockHash() {
        return singleInclusionBlockHash;
    }

    public int epoch() {
        return blockHash.epoch();
    }

    public int slot() {
        return blockHash.slot();
    }

    /**
     * The time of the block's slot.
     */
    public Date date() {
        return blockHash.notBeforeDate();
    }

    @Override
    public int compareTo(BlockBox other) {
        return sortingKey().compareTo(other.sortingKey());
    }

    private String sortingKey() {
        return valid ? InternalBlockBeanHelper.getProposedKeyName(epoch(), slot()) + singleInclusionBlockHash : String.valueOf(singleInclusionBlockHash);
    }
}

package com.prinovan.takamakachain.transactions;

/**
 * The parts of a TransactionQueryBean read back as signed transactions; a part that the message
 * does not carry is null.
 */
public class DecodedTransactionQueryBean {

    private final TransactionBean statePointer;
    private final TransactionBean previousBlock;
    private final TransactionBean blockHash;
    private final TransactionBean block;

    public DecodedTransactionQueryBean(TransactionBean statePointer, TransactionBean previousBlock, TransactionBean blockHash, TransactionBean block) {
        this.statePointer = statePointer;
        this.previousBlock = previousBlock;
        this.blockHash = blockHash;
        this.block = block;
    }

    public TransactionBean getStatePointer() {
        return statePointer;
    }

    public TransactionBean getPreviousBlock() {
        return previousBlock;
    }

    public TransactionBean getBlockHash() {
        return blockHash;
    }

    public TransactionBean getBlock() {
        return block;
    }
}

package com.prinovan.takamakachain.globalContext;

import java.math.BigInteger;

/**
 * The enumerations and constants that name the kinds of keys, addresses and transactions.
 */
public class KeyContexts {

    /**
     * One token is this many of the smallest units.
     */
    public static final BigInteger NUMBER_OF_ZEROS_SHIFT_DECIMAL = BigInteger.TEN.pow(9);

    public enum WalletCypher {
        Ed25519BC,
        BCQTESLA_PS_1
    }

    public enum AddressType {
        MAIN,
        OVERFLOW,
        UNDEFINED
    }

    public enum TransactionType {
        DECLARATION,
        PAY,
        STAKE,
        STAKE_UNDO,
        BLOB,
        REGISTER_MAIN,
        REGISTER_OVERFLOW,
        ASSIGN_OVERFLOW,
        UNASSIGN_OVERFLOW,
        DEREGISTER_OVERFLOW,
        DEREGISTER_MAIN,
        STATE_POINTER_TRANSACTION,
        UNDEFINED
    }

    public enum TransactionListLength {
        LAST_20,
        LAST_50,
        LAST_100,
        ALL
    }

    public enum TransactionQueryType {
        BLOCK_SEARCH_REQUEST,
        BLOCK_SEARCH_RESPONSE,
        BLOCK_DOWNLOAD_REQUEST,
        BLOCK_DOWNLOAD_RESPONSE
    }

    /**
     * The state of a transaction inside a block.
     */
    public enum InternalBlockTransactionState {
        VALID,
        INVALID,
        SYNTAX_ERROR_OR_CORRUPTED
    }

    /**
     * The state of a row of the transaction-expiration table.
     */
    public enum ExpirationTransactionState {
        CANDIDATE,
        ADDED,
        CORRUPTED
    }
}

package com.prinovan.takamakachain.globalContext;

import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

/**
 * Values that are fixed by the protocol.
 */
public class FixedParameters {

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * The order in which the transaction types of a block are applied.
     */
    public static final TransactionType[] TRANSACTION_EXECUTION_ORDER = {
        TransactionType.DECLARATION,
        TransactionType.PAY,
        TransactionType.STAKE_UNDO,
        TransactionType.REGISTER_MAIN,
        TransactionType.REGISTER_OVERFLOW,
        TransactionType.ASSIGN_OVERFLOW,
        TransactionType.UNASSIGN_OVERFLOW,
        TransactionType.DEREGISTER_OVERFLOW,
        TransactionType.DEREGISTER_MAIN,
        TransactionType.STAKE,
        TransactionType.BLOB
    };

    /**
     * Types accepted in the genesis slot (epoch 0, slot 0).
     */
    public static final Set<TransactionType> FILTER_TRANSACTION_EXPIRATION_BOOTSTRAP
            = EnumSet.complementOf(EnumSet.of(TransactionType.UNDEFINED, TransactionType.STATE_POINTER_TRANSACTION));

    /**
     * Types accepted in every other slot: declarations are for the genesis only.
     */
    public static final Set<TransactionType> FILTER_TRANSACTION_EXPIRATION_NORMAL_OPERATION
            = EnumSet.complementOf(EnumSet.of(TransactionType.UNDEFINED, TransactionType.STATE_POINTER_TRANSACTION, TransactionType.DECLARATION));

    /**
     * The log a line goes to.
     */
    public enum LogType {
        LOGGER,
        NODE,
        REST,
        WALLET
    }

    /**
     * The key-writer stores. A bucket of a store holds the keys whose hex form starts with the
     * same depth characters.
     */
    public enum HexKeyWriter {
        BALANCE(2),
        STAKE(2),
        STAKE_UNDO(2),
        NODE(2),
        OVER_THE_LIMIT(2),
        ACCEPTED_BET(2),
        BLOCKS(2),
        TRANSACTION_REFERENCE(2);

        private final int depth;

        HexKeyWriter(int depth) {
            this.depth = depth;
        }

        public int getDepth() {
            return depth;
        }
    }

    public enum WalletError {
        RECOVERY_WORDS,
        SETUP
    }
}

package com.prinovan.takamakachain.transactions;

import com.prinovan.takamakachain.utils.Hash;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;

import java.security.NoSuchAlgorithmException;

/**
 * Reads the messages of the peer sync. Each decode gives null when a part that its kind of
 * message needs is missing or is not a signed transaction.
 */
public class TransactionQueryBeanHelper {

    private static TransactionBean part(String json) {
        return json == null ? null : TkmTextUtils.transactionBeanFromJson(json);
    }

    private static DecodedTransactionQueryBean decode(TransactionQueryBean tqb) {
        return new DecodedTransactionQueryBean(part(tqb.getStatePointerGSON()), part(tqb.getPreviousBlockGSON()),
                part(tqb.getBlockHashGSON()), part(tqb.getBlockGSON()));
    }

    /**
     * Needs the state pointer.
     */
    public static DecodedTransactionQueryBean decodeSearchRequest(TransactionQueryBean tqb) {
        DecodedTransactionQueryBean d = decode(tqb);
        return d.getStatePointer() == null ? null : d;
    }

    /**
     * Needs the state pointer and the block hash; the previous block is null for genesis.
     */
    public static DecodedTransactionQueryBean decodeSearchResponse(TransactionQueryBean tqb) {
        DecodedTransactionQueryBean d = decode(tqb);
        return d.getStatePointer() == null || d.getBlockHash() == null ? null : d;
    }

    /**
     * Needs the state pointer and the block hash of the block asked for.
     */
    public static DecodedTransactionQueryBean decodeBlockDownloadRequest(TransactionQueryBean tqb) {
        return decodeSearchResponse(tqb);
    }

    /**
     * Needs the block.
     */
    public static DecodedTransactionQueryBean decodeBlockDownloadResponse(TransactionQueryBean tqb) {
        DecodedTransactionQueryBean d = decode(tqb);
        return d.getBlock() == null ? null : d;
    }

    /**
     * One line per part: its message and signer. The block, which is long, is shown by its
     * SHA-256 in base64url.
     */
    public static String prettyPrint(DecodedTransactionQueryBean dtqb) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder("Transaction query");
        line(sb, "state pointer", dtqb.getStatePointer());
        line(sb, "previous block", dtqb.getPreviousBlock());
        line(sb, "block hash", dtqb.getBlockHash());
        if (dtqb.getBlock() != null) {
            sb.append("\n  block: ").append(Hash.hashB64(dtqb.getBlock().getMessage()))
                    .append(" signed by ").append(dtqb.getBlock().getPublicKey());
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String name, TransactionBean tb) {
        if (tb != null) {
            sb.append("\n  ").append(name).append(": ").append(tb.getMessage()).append(" signed by ").append(tb.getPublicKey());
        }
    }
}

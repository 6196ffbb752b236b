package com.prinovan.takamakachain.block;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;
import java.util.logging.Level;

/**
 * Reads received blocks.
 */
public class BlockUtils {

    /**
     * Decodes and checks a block. Null when the JSON does not parse as a signed block. Otherwise
     * the box is valid when the block's signature is its signer's, the block hash, coinbase and
     * previous block (if any) transactions are valid, and the block hash is the hash of the
     * block's content.
     */
    public static BlockBox decodeBlock(String blockJson) {
        TransactionBean tb = TkmTextUtils.transactionBeanFromJson(blockJson);
        if (tb == null || tb.getMessage() == null) {
            return null;
        }
        InternalBlockBean ibb = TkmTextUtils.internalBlockBeanFromJson(tb.getMessage());
        if (ibb == null) {
            return null;
        }
        TransactionBox blockHash = verify(ibb.getBlockHash());
        TransactionBox coinbase = verify(ibb.getCoinbase());
        TransactionBox previousBlock = verify(ibb.getPreviousBlock());
        boolean valid = TkmWallet.verifySignature(tb)
                && blockHash != null && blockHash.isValid()
                && coinbase != null && coinbase.isValid()
                && (previousBlock == null || previousBlock.isValid());
        if (valid) {
            TransactionBean signedHash = ibb.getBlockHash();
            ibb.setBlockHash(null);
            valid = blockHash.messageInternalTB() != null
                    && blockHash.messageInternalTB().equals(InternalBlockBeanHelper.getBlockHash(ibb));
            ibb.setBlockHash(signedHash);
        }
        String sibh = null;
        try {
            sibh = TkmSignUtils.Hash256(String.valueOf(tb.getSignature()));
        } catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
        return new BlockBox(blockJson, tb, ibb, blockHash, previousBlock, coinbase, valid && sibh != null, sibh);
    }

    private static TransactionBox verify(TransactionBean tb) {
        return tb == null ? null : TkmWallet.verifyTransactionIntegrity(tb);
    }
}

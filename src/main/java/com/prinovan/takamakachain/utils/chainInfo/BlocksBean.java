package com.prinovan.takamakachain.utils.chainInfo;

import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TransactionBox;

/**
 * Where the block of a slot is: the slot's id (E&lt;epoch&gt;S&lt;slot&gt;) and the path of the
 * block file. A slot that produced no block points at the next block made after it.
 */
public class BlocksBean {

    private final String idString;
    private final String blockHash;
    private final String blockPath;

    /**
     * The bean of the block whose block-hash transaction is given.
     */
    public BlocksBean(TransactionBox blockHash) {
        this(blockHash, TkmTextUtils.getBlocksIdString(blockHash.epoch(), blockHash.slot()));
    }

    /**
     * The bean of an empty slot, pointing at the block that followed it.
     */
    public BlocksBean(TransactionBox blockHash, String emptySlotId) {
        this.idString = emptySlotId;
        this.blockHash = blockHash.messageInternalTB();
        this.blockPath = FileHelper.getBlockPath(blockHash.epoch(), blockHash.slot(), this.blockHash + ".block").toString();
    }

    public String getIdString() {
        return idString;
    }

    public String getBlockPath() {
        return blockPath;
    }
}

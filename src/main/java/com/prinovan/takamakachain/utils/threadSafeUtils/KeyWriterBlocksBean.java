package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.utils.chainInfo.BlocksBean;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Blocks keyed by the hex hash of their id (E&lt;epoch&gt;S&lt;slot&gt;); the mapper pairs that
 * hash with the id.
 */
public class KeyWriterBlocksBean extends KeyWriterAddressBean<BlocksBean> {

    public void setHexToBlocksBean(ConcurrentSkipListMap<String, BlocksBean> hexToBlocks) {
        records = hexToBlocks;
    }

    public ConcurrentSkipListMap<String, BlocksBean> getHexToBlocksList() {
        return records;
    }

    public BlocksBean getBlocksBeanByHex(String hexId) {
        return byHex(hexId);
    }

    /**
     * Stores the block under the hex hash of its id.
     */
    public void pushBlocksBean(BlocksBean block) {
        String hexId = TkmTextUtils.getBlocksIdStringHexHash(block.getIdString());
        addTransactionToSet(hexId, block.getIdString());
        records.put(hexId, block);
    }
}

package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.transactions.StakeUndoBean;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stake undo records keyed by the hex form of the holder's address, with the address mappers.
 */
public class KeyWriterStakeUndoBean extends KeyWriterAddressBean<StakeUndoBean> {

    public void setHexToStakeUndoBean(ConcurrentSkipListMap<String, StakeUndoBean> hexToStakeUndo) {
        records = hexToStakeUndo;
    }

    public ConcurrentSkipListMap<String, StakeUndoBean> getHexToStakeUndoList() {
        return records;
    }

    public StakeUndoBean getStakeUndoBeanByHex(String hexAddr) {
        return byHex(hexAddr);
    }

    public StakeUndoBean getStakeUndoBeanByURL64(String url64Addr) {
        return byUrl64(url64Addr);
    }
}

package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.transactions.StakeBean;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stakes keyed by the hex form of the holder's address, with the address mappers.
 */
public class KeyWriterStakeBean extends KeyWriterAddressBean<StakeBean> {

    public void setHexToStakeBean(ConcurrentSkipListMap<String, StakeBean> hexToStake) {
        records = hexToStake;
    }

    public ConcurrentSkipListMap<String, StakeBean> getHexToStakeList() {
        return records;
    }

    public StakeBean getStakeBeanByHex(String hexAddr) {
        return byHex(hexAddr);
    }

    public StakeBean getStakeBeanByURL64(String url64Addr) {
        return byUrl64(url64Addr);
    }

    /**
     * Registers the holder's address and stores its stake, replacing any held before.
     */
    public void pushStake(String holderUrl64, StakeBean stake) {
        records.put(register(holderUrl64), stake);
    }
}

package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.utils.acceptedBet.AcceptedBetByHolderBean;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Accepted bets keyed by the hex form of the holder's address, with the address mappers.
 */
public class KeyWriterAcceptedBetByHolderBean extends KeyWriterAddressBean<AcceptedBetByHolderBean> {

    public void setHexToAcceptedHolderBean(ConcurrentSkipListMap<String, AcceptedBetByHolderBean> hexToAccepted) {
        records = hexToAccepted;
    }

    public ConcurrentSkipListMap<String, AcceptedBetByHolderBean> getHexToAcceptedBetByHolderList() {
        return records;
    }

    public AcceptedBetByHolderBean getAcceptedBetByHolderByHex(String hexAddr) {
        return byHex(hexAddr);
    }

    /**
     * Registers the holder and stores the bean unless the holder has one already.
     */
    public void addTransactionToSet(String holderUrl64, AcceptedBetByHolderBean accepted) {
        records.putIfAbsent(register(holderUrl64), accepted);
    }

    /**
     * Registers the holder and stores the bean, replacing the one held before.
     */
    public void writeTransactionToSet(String holderUrl64, AcceptedBetByHolderBean accepted) {
        records.put(register(holderUrl64), accepted);
    }
}

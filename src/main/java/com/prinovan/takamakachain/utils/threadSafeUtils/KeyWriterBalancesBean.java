package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.db.embedded.balance.BalanceBean;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Balances keyed by the hex form of their address, with the address mappers.
 */
public class KeyWriterBalancesBean extends KeyWriterAddressBean<BalanceBean> {

    public void setHexToBalanceBean(ConcurrentSkipListMap<String, BalanceBean> hexToBalance) {
        records = hexToBalance;
    }

    public ConcurrentSkipListMap<String, BalanceBean> getHexToBalanceList() {
        return records;
    }

    public BalanceBean getBalanceBeanByHex(String hexAddr) {
        return byHex(hexAddr);
    }

    public BalanceBean getBalanceBeanByURL64(String url64Addr) {
        return byUrl64(url64Addr);
    }

    /**
     * Registers the address and stores its balance.
     */
    public void addTransactionToSet(String url64Addr, BalanceBean balance) {
        records.put(register(url64Addr), balance);
    }

    /**
     * Stores the balance of an address already registered; false, and nothing stored, for an
     * unknown address.
     */
    public boolean writeURL64Balance(String url64Addr, BalanceBean balance) {
        String hexAddr = getUrl64ToHexMapper().get(url64Addr);
        if (hexAddr == null) {
            return false;
        }
        records.put(hexAddr, balance);
        return true;
    }
}

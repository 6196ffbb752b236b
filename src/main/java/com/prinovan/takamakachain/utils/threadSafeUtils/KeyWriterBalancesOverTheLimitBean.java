package com.prinovan.takamakachain.utils.threadSafeUtils;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The addresses whose green balance is over the limit: hex form to base64url form, with the
 * address mappers.
 */
public class KeyWriterBalancesOverTheLimitBean extends KeyWriterAddressBean<String> {

    public void setHexToBalanceOverTheLimitBean(ConcurrentSkipListMap<String, String> hexToUrl64) {
        records = hexToUrl64;
    }

    public ConcurrentSkipListMap<String, String> getHexToBalanceOverTheLimitList() {
        return records;
    }

    /**
     * The base64url address when the hex address is over the limit, else null.
     */
    public String getBalanceOverTheLimitBeanByHex(String hexAddr) {
        return byHex(hexAddr);
    }

    /**
     * Registers the address and lists it as over the limit.
     */
    public void addTransactionToSetWithBalance(String url64Addr) {
        records.put(register(url64Addr), url64Addr);
    }
}

package com.prinovan.takamakachain.utils.threadSafeUtils;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The common shape of the key-writer beans: two mappers between the hex form of a key and its
 * base64url form, and the records of one kind keyed by hex. The maps are concurrent, so the
 * builders may fill them from parallel streams.
 *
 * @param <V> the kind of record
 */
abstract class KeyWriterAddressBean<V> {

    private ConcurrentSkipListMap<String, String> hexToUrl64;
    private ConcurrentSkipListMap<String, String> url64ToHex;
    protected ConcurrentSkipListMap<String, V> records;

    public void setHexAddressSetToUrl64(ConcurrentSkipListMap<String, String> hexToUrl64) {
        this.hexToUrl64 = hexToUrl64;
    }

    public ConcurrentSkipListMap<String, String> getHexAddressSetToUrl64() {
        return hexToUrl64;
    }

    /**
     * The same map as getHexAddressSetToUrl64: hex to base64url.
     */
    public ConcurrentSkipListMap<String, String> getHexToBase64URLMapper() {
        return hexToUrl64;
    }

    public void setUrl64AddressSetToHex(ConcurrentSkipListMap<String, String> url64ToHex) {
        this.url64ToHex = url64ToHex;
    }

    public ConcurrentSkipListMap<String, String> getUrl64ToHexMapper() {
        return url64ToHex;
    }

    /**
     * Registers the key in both mappers.
     */
    public void addTransactionToSet(String hexAddr, String url64Addr) {
        hexToUrl64.put(hexAddr, url64Addr);
        url64ToHex.put(url64Addr, hexAddr);
    }

    /**
     * The record of the hex key; null when there is none.
     */
    protected V byHex(String hexAddr) {
        return hexAddr == null ? null : records.get(hexAddr);
    }

    /**
     * The record of the base64url key, found through the mapper; null for an unregistered key.
     */
    protected V byUrl64(String url64Addr) {
        return url64Addr == null ? null : byHex(url64ToHex.get(url64Addr));
    }

    /**
     * Registers the address under its hex form and returns that form.
     */
    protected String register(String url64Addr) {
        String hexAddr = TkmSignUtils.fromB64UrlToHEX(url64Addr);
        addTransactionToSet(hexAddr, url64Addr);
        return hexAddr;
    }
}

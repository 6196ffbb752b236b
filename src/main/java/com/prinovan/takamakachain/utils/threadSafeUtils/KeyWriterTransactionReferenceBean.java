/*
 * Transaction references keyed by a hex sith; the mappers pair each hex sith with the base64url
 * sith URL that its reference carries.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.smartContracts.TransactionReferenceBean;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Transaction references keyed by the hex form of their sith, with the mappers.
 */
public class KeyWriterTransactionReferenceBean extends KeyWriterAddressBean<TransactionReferenceBean> {

    public void setHexToTransactionReferenceBean(ConcurrentSkipListMap<String, TransactionReferenceBean> hexToReference) {
        records = hexToReference;
    }

    public ConcurrentSkipListMap<String, TransactionReferenceBean> getHexToTransactionReferenceList() {
        return records;
    }

    public TransactionReferenceBean getTransactionReferenceBeansByHex(String hexSith) {
        return byHex(hexSith);
    }

    /**
     * The hex key comes from the caller, not from the reference. A repeated sith replaces both the
     * mapping and the record, and a null reference throws at getSithURL before anything is stored.
     */
    public void pushTransactionReferenceBean(String hexSith, TransactionReferenceBean reference) {
        addTransactionToSet(hexSith, reference.getSithURL());
        records.put(hexSith, reference);
    }
}

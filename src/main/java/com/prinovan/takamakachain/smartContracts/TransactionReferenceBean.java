package com.prinovan.takamakachain.smartContracts;

/**
 * A reference to a transaction, by the base64url form of its sith.
 */
public class TransactionReferenceBean {

    private String sithURL;

    public String getSithURL() {
        return sithURL;
    }
}

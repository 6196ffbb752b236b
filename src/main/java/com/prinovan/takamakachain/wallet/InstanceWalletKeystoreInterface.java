package com.prinovan.takamakachain.wallet;

import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.TransactionCanNotBeCreatedException;
import com.prinovan.takamakachain.globalContext.KeyContexts;

/**
 * A wallet: the key pairs that derive from one seed, one for each index.
 */
public interface InstanceWalletKeystoreInterface {

    /**
     * The address of the key at the index: its public key in base64url.
     */
    String getPublicKeyAtIndexURL64(int index) throws InvalidWalletIndexException, PublicKeySerializzationException;

    KeyContexts.WalletCypher getWalletCypher();

    /**
     * Signs the message with the private key at the index.
     */
    byte[] sign(int index, byte[] message) throws InvalidWalletIndexException, TransactionCanNotBeCreatedException;
}

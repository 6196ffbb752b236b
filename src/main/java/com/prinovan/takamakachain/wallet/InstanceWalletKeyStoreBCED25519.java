package com.prinovan.takamakachain.wallet;

import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * An Ed25519 wallet: the private key at index i is the 32 bytes WalletHelper.indexSeed(seed, i).
 * The file is walletDir/name.wallet (see WalletHelper).
 */
public class InstanceWalletKeyStoreBCED25519 implements InstanceWalletKeystoreInterface {

    private final byte[] seed;
    private final ConcurrentHashMap<Integer, Ed25519PrivateKeyParameters> keys = new ConcurrentHashMap<>();

    /**
     * Opens or creates the wallet with the default password.
     */
    public InstanceWalletKeyStoreBCED25519(String name) throws UnlockWalletException {
        this(name, WalletHelper.DEFAULT_PASSWORD);
    }

    /**
     * Opens the wallet, or creates it with new recovery words when it is missing.
     */
    public InstanceWalletKeyStoreBCED25519(String name, String password) throws UnlockWalletException {
        seed = WalletHelper.openSeed(FileHelper.getDefaultWalletDirectoryPath(), name + DefaultInitParameters.WALLET_EXTENSION, KeyContexts.WalletCypher.Ed25519BC, password);
    }

    private Ed25519PrivateKeyParameters key(int index) throws InvalidWalletIndexException {
        if (index < 0) {
            throw new InvalidWalletIndexException("invalid wallet index " + index);
        }
        return keys.computeIfAbsent(index, i -> new Ed25519PrivateKeyParameters(WalletHelper.indexSeed(seed, i), 0));
    }

    @Override
    public String getPublicKeyAtIndexURL64(int index) throws InvalidWalletIndexException {
        return TkmSignUtils.fromByteArrayToB64URL(key(index).generatePublicKey().getEncoded());
    }

    @Override
    public KeyContexts.WalletCypher getWalletCypher() {
        return KeyContexts.WalletCypher.Ed25519BC;
    }

    @Override
    public byte[] sign(int index, byte[] message) throws InvalidWalletIndexException {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key(index));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    /**
     * True when the signature is the key's over the message; false for a malformed key.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey.length != Ed25519PublicKeyParameters.KEY_SIZE) {
            return false;
        }
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }
}

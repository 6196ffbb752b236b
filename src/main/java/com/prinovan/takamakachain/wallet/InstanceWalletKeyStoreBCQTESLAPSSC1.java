package com.prinovan.takamakachain.wallet;

import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLAKeyGenerationParameters;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLAKeyPairGenerator;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLAPublicKeyParameters;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLASecurityCategory;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLASigner;

/**
 * A qTESLA provably-secure I wallet: the key pair at index i is generated from a SecureRandom
 * whose bytes are the SHAKE256 stream of WalletHelper.indexSeed(seed, i). The file is
 * walletDir/name.wallet (see WalletHelper); an ephemeral wallet is ephemeralWalletDir/name.
 */
public class InstanceWalletKeyStoreBCQTESLAPSSC1 implements InstanceWalletKeystoreInterface {

    private final byte[] seed;
    private final int numberOfKeys;
    private final ConcurrentHashMap<Integer, AsymmetricCipherKeyPair> keys = new ConcurrentHashMap<>();

    /**
     * The deterministic random source of one index.
     */
    private static class IndexRandom extends SecureRandom {

        private final SHAKEDigest shake = new SHAKEDigest(256);

        IndexRandom(byte[] indexSeed) {
            shake.update(indexSeed, 0, indexSeed.length);
        }

        @Override
        public void nextBytes(byte[] bytes) {
            shake.doOutput(bytes, 0, bytes.length);
        }
    }

    /**
     * Opens or creates the wallet with the default password. A wallet of that name that the
     * default password does not open is an IllegalStateException.
     */
    public InstanceWalletKeyStoreBCQTESLAPSSC1(String name) {
        try {
            seed = WalletHelper.openSeed(FileHelper.getDefaultWalletDirectoryPath(), name + DefaultInitParameters.WALLET_EXTENSION, KeyContexts.WalletCypher.BCQTESLA_PS_1, WalletHelper.DEFAULT_PASSWORD);
        } catch (UnlockWalletException ex) {
            throw new IllegalStateException(name + " does not open with the default password", ex);
        }
        numberOfKeys = Integer.MAX_VALUE;
    }

    /**
     * Opens the wallet, or creates it with new recovery words when it is missing.
     */
    public InstanceWalletKeyStoreBCQTESLAPSSC1(String name, String password) throws UnlockWalletException {
        seed = WalletHelper.openSeed(FileHelper.getDefaultWalletDirectoryPath(), name + DefaultInitParameters.WALLET_EXTENSION, KeyContexts.WalletCypher.BCQTESLA_PS_1, password);
        numberOfKeys = Integer.MAX_VALUE;
    }

    /**
     * An ephemeral wallet of numberOfKeys keys (indexes 0 to numberOfKeys - 1), kept in the
     * ephemeral wallet folder under the bare name, with the default password.
     */
    public InstanceWalletKeyStoreBCQTESLAPSSC1(String name, int numberOfKeys) throws UnlockWalletException {
        seed = WalletHelper.openSeed(FileHelper.getEphemeralWalletDirectoryPath(), name, KeyContexts.WalletCypher.BCQTESLA_PS_1, WalletHelper.DEFAULT_PASSWORD);
        this.numberOfKeys = numberOfKeys;
    }

    private AsymmetricCipherKeyPair keyPair(int index) throws InvalidWalletIndexException {
        if (index < 0 || index >= numberOfKeys) {
            throw new InvalidWalletIndexException("invalid wallet index " + index);
        }
        return keys.computeIfAbsent(index, i -> {
            QTESLAKeyPairGenerator generator = new QTESLAKeyPairGenerator();
            generator.init(new QTESLAKeyGenerationParameters(QTESLASecurityCategory.PROVABLY_SECURE_I, new IndexRandom(WalletHelper.indexSeed(seed, i))));
            return generator.generateKeyPair();
        });
    }

    @Override
    public String getPublicKeyAtIndexURL64(int index) throws InvalidWalletIndexException {
        return TkmSignUtils.fromByteArrayToB64URL(((QTESLAPublicKeyParameters) keyPair(index).getPublic()).getPublicData());
    }

    @Override
    public KeyContexts.WalletCypher getWalletCypher() {
        return KeyContexts.WalletCypher.BCQTESLA_PS_1;
    }

    @Override
    public byte[] sign(int index, byte[] message) throws InvalidWalletIndexException {
        QTESLASigner signer = new QTESLASigner();
        signer.init(true, keyPair(index).getPrivate());
        return signer.generateSignature(message);
    }

    /**
     * True when the signature is the key's over the message; false for a malformed key or
     * signature.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        try {
            QTESLASigner signer = new QTESLASigner();
            signer.init(false, new QTESLAPublicKeyParameters(QTESLASecurityCategory.PROVABLY_SECURE_I, publicKey));
            return signer.verifySignature(message, signature);
        } catch (RuntimeException ex) {
            return false;
        }
    }
}

package com.prinovan.takamakachain.wallet;

import com.google.gson.Gson;
import com.prinovan.takamakachain.exceptions.wallet.InvalidCypherException;
import com.prinovan.takamakachain.exceptions.wallet.InvalidWalletIndexException;
import com.prinovan.takamakachain.exceptions.wallet.PublicKeySerializzationException;
import com.prinovan.takamakachain.exceptions.wallet.UnlockWalletException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.wallet.beans.KeyBean;
import com.prinovan.takamakachain.wallet.beans.PublicKeyBean;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.List;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * Wallet files, recovery words and public key files.
 *
 * A wallet file is one line of JSON: {"cypher": the WalletCypher name, "salt", "iv", "keys"},
 * the last three base64url. "keys" is the JSON of the KeyBean (words and seed) encrypted with
 * AES-256-GCM under the key PBKDF2-HMAC-SHA256(password, salt, KDF_ITERATIONS), so a wrong
 * password fails the GCM tag. The seed is the hex SHA3-256 of the words joined by spaces, and
 * the key material of index i is SHA3-256(seed || i as 4 bytes big-endian).
 */
public class WalletHelper {

    /**
     * The password of the wallets opened by name only.
     */
    static final String DEFAULT_PASSWORD = "Default-Wallet-Password";

    private static final int KDF_ITERATIONS = 2048;
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The clear layout of a wallet file.
     */
    private static class WalletFile {

        String cypher;
        String salt;
        String iv;
        String keys;
    }

    /**
     * True when the last two words are the checksum words of the others.
     */
    public static boolean verifyWordsIntegrity(List<String> words) {
        if (words == null || words.size() != SeedGenerator.DATA_WORDS + SeedGenerator.CHECKSUM_WORDS) {
            return false;
        }
        return SeedGenerator.checksumWords(words.subList(0, SeedGenerator.DATA_WORDS))
                .equals(words.subList(SeedGenerator.DATA_WORDS, words.size()));
    }

    /**
     * Reads the words and the seed of a wallet file. A wrong password gives UnlockWalletException.
     */
    public static KeyBean readKeyFile(Path walletFile, String password) throws FileNotFoundException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, UnlockWalletException {
        return decrypt(readWalletFile(walletFile), password, walletFile);
    }

    /**
     * Writes dir/fileNameWithExtension, a wallet of the recovery words encrypted with the
     * password; it replaces a file of the same name.
     */
    public static void importKeyFromWords(List<String> words, Path dir, String fileNameWithExtension, KeyContexts.WalletCypher cypher, String password) throws IOException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        KeyBean keyBean = new KeyBean(String.join(" ", words), Hex.toHexString(seed(words)));
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        WalletFile walletFile = new WalletFile();
        walletFile.cypher = cypher.name();
        walletFile.salt = TkmSignUtils.fromByteArrayToB64URL(salt);
        walletFile.iv = TkmSignUtils.fromByteArrayToB64URL(iv);
        try {
            byte[] keys = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(GSON.toJson(keyBean).getBytes(FixedParameters.CHARSET));
            walletFile.keys = TkmSignUtils.fromByteArrayToB64URL(keys);
        } catch (IllegalBlockSizeException | BadPaddingException ex) {
            throw new IOException("can not encrypt " + fileNameWithExtension, ex);
        }
        FileHelper.writeStringToFile(dir, fileNameWithExtension, GSON.toJson(walletFile), true);
    }

    /**
     * The recovery words, joined by spaces, of the wallet of that name in the wallet folder.
     */
    public static String getRecoveryWords(String walletName, String password) throws InvalidCypherException, FileNotFoundException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, UnlockWalletException {
        Path path = FileHelper.getDefaultWalletDirectoryPath().resolve(walletName + DefaultInitParameters.WALLET_EXTENSION);
        WalletFile walletFile = readWalletFile(path);
        try {
            KeyContexts.WalletCypher.valueOf(walletFile.cypher);
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new InvalidCypherException("unknown cypher " + walletFile.cypher + " in " + path);
        }
        return decrypt(walletFile, password, path).getWords();
    }

    /**
     * Writes the address at the index of the wallet to the public key folder, as
     * walletName.public (JSON of a PublicKeyBean).
     */
    public static void writePublicKey(String walletName, String password, int index, KeyContexts.WalletCypher cypher) throws IOException, UnlockWalletException, InvalidWalletIndexException, PublicKeySerializzationException {
        InstanceWalletKeystoreInterface wallet = cypher == KeyContexts.WalletCypher.BCQTESLA_PS_1
                ? new InstanceWalletKeyStoreBCQTESLAPSSC1(walletName, password)
                : new InstanceWalletKeyStoreBCED25519(walletName, password);
        PublicKeyBean publicKeyBean = new PublicKeyBean(walletName, index, cypher, wallet.getPublicKeyAtIndexURL64(index));
        FileHelper.writeStringToFile(FileHelper.getPublicKeyDirectoryPath(), walletName + ".public", GSON.toJson(publicKeyBean), true);
    }

    /**
     * Reads back what writePublicKey wrote for the wallet.
     */
    public static PublicKeyBean readPublicKey(String walletName) throws FileNotFoundException {
        return GSON.fromJson(FileHelper.readStringFromFile(FileHelper.getPublicKeyDirectoryPath().resolve(walletName + ".public")), PublicKeyBean.class);
    }

    /**
     * Opens dir/fileName, creating it with new recovery words when it is missing, and returns
     * its seed.
     */
    static byte[] openSeed(Path dir, String fileName, KeyContexts.WalletCypher cypher, String password) throws UnlockWalletException {
        Path path = dir.resolve(fileName);
        try {
            if (!FileHelper.fileExists(path)) {
                List<String> words = SeedGenerator.generateWords();
                importKeyFromWords(words, dir, fileName, cypher, password);
                return seed(words);
            }
            return Hex.decode(readKeyFile(path, password).getSeed());
        } catch (IOException | GeneralSecurityException ex) {
            throw new UnlockWalletException(ex);
        }
    }

    /**
     * The seed of the recovery words: SHA3-256 of the words joined by spaces.
     */
    private static byte[] seed(List<String> words) {
        return sha3(String.join(" ", words).getBytes(FixedParameters.CHARSET));
    }

    /**
     * The key material of the index: SHA3-256 of the seed and the index.
     */
    static byte[] indexSeed(byte[] seed, int index) {
        byte[] input = new byte[seed.length + 4];
        System.arraycopy(seed, 0, input, 0, seed.length);
        for (int i = 0; i < 4; i++) {
            input[seed.length + i] = (byte) (index >>> (24 - 8 * i));
        }
        return sha3(input);
    }

    private static byte[] sha3(byte[] input) {
        SHA3Digest digest = new SHA3Digest(256);
        digest.update(input, 0, input.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }

    private static WalletFile readWalletFile(Path path) throws FileNotFoundException {
        return GSON.fromJson(FileHelper.readStringFromFile(path), WalletFile.class);
    }

    private static KeyBean decrypt(WalletFile walletFile, String password, Path path) throws NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, UnlockWalletException {
        try {
            byte[] json = cipher(Cipher.DECRYPT_MODE, password,
                    TkmSignUtils.fromB64URLToByteArray(walletFile.salt),
                    TkmSignUtils.fromB64URLToByteArray(walletFile.iv))
                    .doFinal(TkmSignUtils.fromB64URLToByteArray(walletFile.keys));
            return GSON.fromJson(new String(json, FixedParameters.CHARSET), KeyBean.class);
        } catch (IllegalBlockSizeException | BadPaddingException ex) {
            throw new UnlockWalletException("wrong password for " + path.getFileName());
        }
    }

    /**
     * AES-GCM with the key derived from the password and the salt.
     */
    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(password.getBytes(FixedParameters.CHARSET), salt, KDF_ITERATIONS);
        byte[] key = ((KeyParameter) generator.generateDerivedParameters(256)).getKey();
        try {
            Cipher cipher = Cipher.getInstance(CIPHER, BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher;
        } catch (NoSuchAlgorithmException ex) {
            NoSuchProviderException noProvider = new NoSuchProviderException(BouncyCastleProvider.PROVIDER_NAME + " has no " + CIPHER);
            noProvider.initCause(ex);
            throw noProvider;
        }
    }
}

/*
 * Converts between bytes, base64url addresses, hex and text, and hashes text with SHA3-256,
 * SHA3-384, SHA3-512 or RIPEMD-160. Text is encoded with FixedParameters.CHARSET before hashing.
 * All hashes come out as hex except Hash256, which returns the address-style base64url form. The
 * decoding helpers return null instead of throwing on bad input, and fromB64UrlToHEX chains two of
 * them so a null passes straight through.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Encodings and hashes. An address is the base64url form of a public key, with '.' in place of
 * the '=' padding.
 */
public class TkmSignUtils {

    public static String fromByteArrayToB64URL(byte[] bytes) {
        // Example: the single byte 0xFB encodes to "-w==" and is returned as "-w..".
        return Base64.getUrlEncoder().encodeToString(bytes).replace('=', '.');
    }

    /**
     * The bytes of a base64url text; null when it is not one.
     */
    public static byte[] fromB64URLToByteArray(String url64) {
        try {
            // Each '.' is turned back into '=' before decoding. Characters outside the URL
            // alphabet, such as '+' or '/', make the decoder throw IllegalArgumentException, and a
            // null input throws NullPointerException at replace; both end as null.
            return Base64.getUrlDecoder().decode(url64.replace('.', '='));
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }

    public static String fromByteArrayToHexString(byte[] bytes) {
        // Passing null through lets fromB64UrlToHEX return null for a malformed address instead of
        // throwing.
        return bytes == null ? null : Hex.toHexString(bytes);
    }

    /**
     * The hex form of an address; null for a missing or malformed one.
     */
    public static String fromB64UrlToHEX(String url64) {
        return fromByteArrayToHexString(fromB64URLToByteArray(url64));
    }

    public static String fromStringToHexString(String text) {
        return Hex.toHexString(text.getBytes(FixedParameters.CHARSET));
    }

    /**
     * The text whose UTF-8 bytes the hex gives; null for bad hex.
     */
    public static String fromHexToString(String hex) {
        try {
            // Hex.decode throws a RuntimeException on odd length or non-hex characters, giving
            // null. Bytes that are not valid in the charset are replaced during decoding, not
            // rejected.
            return new String(Hex.decode(hex), FixedParameters.CHARSET);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static byte[] digest(String algorithm, String text) throws HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        // A null text is refused here, before getBytes would throw.
        if (text == null) {
            throw new HashEncodeException("null text");
        }
        try {
            // A new MessageDigest on each call, since one instance must not be shared across
            // threads; these static methods can then be called concurrently.
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(FixedParameters.CHARSET));
        } catch (NoSuchAlgorithmException ex) {
            throw new HashAlgorithmNotFoundException(ex);
        }
    }

    /**
     * SHA3-256 of the text, base64url.
     */
    public static String Hash256(String text) throws HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        // 32 digest bytes give 44 base64 characters ending in one '=', which comes out as '.'.
        return fromByteArrayToB64URL(digest("SHA3-256", text));
    }

    public static String Hash256ToHex(String text) throws HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        // 32 bytes, 64 hex characters; the 384 and 512 variants below give 96 and 128.
        return Hex.toHexString(digest("SHA3-256", text));
    }

    public static String Hash384ToHex(String text) throws HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        return Hex.toHexString(digest("SHA3-384", text));
    }

    public static String Hash512ToHex(String text) throws HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {
        return Hex.toHexString(digest("SHA3-512", text));
    }

    /**
     * RIPEMD-160 of the text, hex.
     */
    public static String Hash160ToHex(String text) {
        // A null text throws NullPointerException here.
        byte[] bytes = text.getBytes(FixedParameters.CHARSET);
        // Bouncy Castle's digest is used directly, with no provider lookup, so there are no
        // checked exceptions; the output is 20 bytes, 40 hex characters.
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }
}

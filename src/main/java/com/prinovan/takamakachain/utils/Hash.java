/*
 * Turns text into a short URL-safe digest: SHA-256 over the text's bytes in the fixed charset,
 * then unpadded base64url, so every input gives 43 characters.
 */
package com.prinovan.takamakachain.utils;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class Hash {

    /**
     * The SHA-256 of the text's bytes, in base64url.
     */
    public static String hashB64(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(FixedParameters.CHARSET));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}

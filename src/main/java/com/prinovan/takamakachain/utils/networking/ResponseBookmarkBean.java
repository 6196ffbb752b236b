/*
 * Serializable value holder for a bookmark answer: a validity flag, a public key, its hash and the
 * hex-encoded bookmark, as PostSenderHelper fills them. equals and hashCode cover all four fields,
 * while ordering goes through one concatenated string.
 */
package com.prinovan.takamakachain.utils.networking;

import java.io.Serializable;
import java.util.Objects;

public class ResponseBookmarkBean implements Serializable, Comparable<ResponseBookmarkBean> {

    private boolean valid;
    private String publicKey;
    private String hash384;
    private String hexEncodedBookmark;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getHash384() {
        return hash384;
    }

    public void setHash384(String hash384) {
        this.hash384 = hash384;
    }

    public String getHexEncodedBookmark() {
        return hexEncodedBookmark;
    }

    public void setHexEncodedBookmark(String hexEncodedBookmark) {
        this.hexEncodedBookmark = hexEncodedBookmark;
    }

    @Override
    public int hashCode() {
        // With valid false and all three strings null, since Objects.hashCode(null) is 0: 5, 145,
        // 4205, 121945, 3536405.
        int hash = 5;
        hash = 29 * hash + (this.valid ? 1 : 0);
        hash = 29 * hash + Objects.hashCode(this.publicKey);
        hash = 29 * hash + Objects.hashCode(this.hash384);
        hash = 29 * hash + Objects.hashCode(this.hexEncodedBookmark);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ResponseBookmarkBean other = (ResponseBookmarkBean) obj;
        if (this.valid != other.valid) {
            return false;
        }
        if (!Objects.equals(this.publicKey, other.publicKey)) {
            return false;
        }
        if (!Objects.equals(this.hash384, other.hash384)) {
            return false;
        }
        if (!Objects.equals(this.hexEncodedBookmark, other.hexEncodedBookmark)) {
            return false;
        }
        return true;
    }

    public String getComparableString() {

        // Concatenated without separators; a boolean followed by a String becomes string
        // concatenation, and a null field appears as "null". Example: valid true, hash384 "ab" and
        // hexEncodedBookmark "cd" give "trueabcd"; every invalid bean sorts before every valid
        // one, since "f" comes before "t".
        return valid + hash384 + hexEncodedBookmark;
    }

    @Override
    public int compareTo(ResponseBookmarkBean o) {

        // publicKey takes no part, so beans that differ only in publicKey compare as 0, and a
        // sorted set keeps just one of them.
        return getComparableString().compareTo(o.getComparableString());
    }

}

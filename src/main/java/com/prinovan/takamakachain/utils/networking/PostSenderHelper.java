/*
 * Builds a bookmark answer from a transaction box's public key without any network access.
 * getResponseBookmarkBean hashes the public key with Hash384ToHex and stores both. It packs a
 * BookmarkBean made of the request's apiUrl and that same hash as hex-encoded JSON, then marks the
 * result valid.
 */
package com.prinovan.takamakachain.utils.networking;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TransactionBox;

public class PostSenderHelper {

    public static ResponseBookmarkBean getResponseBookmarkBean(final TransactionBox tbox, final RequestBookmarkBean requestBookmarkBean) throws HashEncodeException, HashAlgorithmNotFoundException, HashProviderNotFoundException {

        ResponseBookmarkBean responseBookmarkBean = new ResponseBookmarkBean();

        responseBookmarkBean.setHash384(TkmSignUtils.Hash384ToHex(tbox.publicKey()));
        responseBookmarkBean.setPublicKey(tbox.publicKey());

        BookmarkBean b = new BookmarkBean();
        b.setApiUrl(requestBookmarkBean.getApiUrl());
        // The bookmark equals hash384, so a retrieve request to apiUrl plus this bookmark passes
        // PostSender's check only if the returned text hashes back to it.
        b.setBookmark(TkmSignUtils.Hash384ToHex(tbox.publicKey()));

        String bbJson = TkmTextUtils.toJson(b);
        String bbJsonHex = TkmSignUtils.fromStringToHexString(bbJson);
        responseBookmarkBean.setHexEncodedBookmark(bbJsonHex);
        responseBookmarkBean.setValid(true);

        return responseBookmarkBean;

    }

}

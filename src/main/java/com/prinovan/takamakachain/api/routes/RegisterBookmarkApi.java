/*
 * Handles a bookmark registration posted as a hex-encoded JSON request in the transaction
 * parameter. The request becomes a RequestBookmarkBean, and TkmWallet.verifyTransactionIntegrity
 * checks its embedded transaction. Only a transaction with the BCQTESLA_PS_1 wallet cypher is
 * passed, together with the request, to PostSenderHelper. Its ResponseBookmarkBean is returned as
 * JSON, and any other outcome returns the Invalid query body.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.networking.PostSenderHelper;
import com.prinovan.takamakachain.utils.networking.RequestBookmarkBean;
import com.prinovan.takamakachain.utils.networking.ResponseBookmarkBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;
import com.prinovan.takamakachain.wallet.TransactionBox;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;

public class RegisterBookmarkApi extends Route {

	public RegisterBookmarkApi(String url, String... methods) {
		super.setUrl(url);
		super.setAllowed_methods(methods);
	}

	@Override
	public String code(HttpExchange he) {
		String postData = RestHelper.convertStreamToString(he.getRequestBody());
		Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);
		String responseBody = "{\"Error\":\"Invalid query\"}";
		// Keyed only by true, so it holds at most one response. The concurrent map lets the
		// stream's lambda store a result, and containsKey(true) afterwards tells whether one was
		// produced.
		ConcurrentSkipListMap<Boolean, ResponseBookmarkBean> rMap = new ConcurrentSkipListMap<Boolean, ResponseBookmarkBean>();

		// The parameter map has one entry per key, so at most one transaction value is processed.
		requestParameters.entrySet().parallelStream().forEach((entry) -> {
			if ("transaction".equals(entry.getKey())) {
				F.b("K: " + entry.getKey());
				F.b("V: " + entry.getValue());
				// A value that does not decode gives null and ends processing for that entry.
				String requestBookmarkJson = TkmSignUtils.fromHexToString(entry.getValue());
				if (requestBookmarkJson != null) {
					RequestBookmarkBean rbb = TkmTextUtils.getRequestBookmarkBeanFromJson(requestBookmarkJson);
					if (rbb != null) {
						// Both the target API url and the transaction JSON must be present.
						if (rbb.getApiUrl() != null && rbb.getTransactionJson() != null) {
							TransactionBox tbox = TkmWallet.verifyTransactionIntegrity(rbb.getTransactionJson());
							if (tbox.getTb().getWalletCypher().equals(KeyContexts.WalletCypher.BCQTESLA_PS_1)) {
								try {
									rMap.put(true, PostSenderHelper.getResponseBookmarkBean(tbox, rbb));
								} catch (HashEncodeException | HashAlgorithmNotFoundException | HashProviderNotFoundException ex) {
									Log.logStacktrace(Level.SEVERE, ex);
								}
							}
						}
					}
				}
			}
		});
		if (rMap.containsKey(true)) {
			responseBody = TkmTextUtils.toJson(rMap.get(true));
		}
		return responseBody;
	}

}

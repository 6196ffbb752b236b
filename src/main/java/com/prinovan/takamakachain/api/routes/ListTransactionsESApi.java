/*
 * Answers a transaction listing from a replica search instead of from block files. code() collects
 * the address, sith, trxHash, limit and type POST parameters and calls listTransactions, which
 * passes only the address to ReplicaUtils.searchTransactions and returns its text. A search
 * failure becomes an Elasticsearch error body. An empty address gives an empty string, which
 * code() replaces with the RestServer error body.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamaka.replica.ReplicaUtils;
import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.utils.StringUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.apache.commons.lang3.math.NumberUtils;

public class ListTransactionsESApi extends Route {

	public ListTransactionsESApi(String url, String... methods) {
		super.setUrl(url);
		super.setAllowed_methods(methods);
	}

	public static String listTransactions(String pk, String sith, String txHash, int limit, KeyContexts.TransactionType txType) {
		String response = "";

		if (!pk.equals("")) {
			try {
				return ReplicaUtils.searchTransactions(pk);
			} catch (IOException | ElasticsearchException ex) {
				return "{\"error\":\"Elasticsearch error\"}";
			}
		}
		return response;
	}

	@Override
	public String code(HttpExchange he) {
		String postData = RestHelper.convertStreamToString(he.getRequestBody());
		Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);
		String responseBody = "{\"error\":\"RestServer error\"}";
		System.out.println("POST: " + postData);
		String pk = "";
		String limit = "";
		String sith = "";
		String trxHash = "";
		String type = "";
		KeyContexts.TransactionType txType = KeyContexts.TransactionType.UNDEFINED;
		Iterator it = requestParameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			String key = (String) pair.getKey();
			String value = (String) pair.getValue();
			System.out.println("key: " + key + " value: " + value);
			if (key.equals("address")) {
				pk = value;
			}
			if (key.equals("sith")) {
				sith = value;
			}
			if (key.equals("trxHash")) {
				trxHash = value;
			}
			if (key.equals("limit")) {
				limit = value;
			}
			if (key.equals("type")) {
				type = value;
			}
			// Recomputed on every entry, so the final type follows the type parameter, or the
			// empty string when none came.
			txType = StringUtils.getTypeFromString(type);
		}
		Integer maxResults = -1;
		// A missing or unparsable limit leaves -1.
		if (NumberUtils.isParsable(limit)) {
			maxResults = Integer.parseInt(limit);
		}
		responseBody = listTransactions(pk, sith, trxHash, maxResults, txType);
		if (org.apache.commons.lang3.StringUtils.isBlank(responseBody)) {
			responseBody = "{\"error\":\"RestServer error\"}";
		}
		return responseBody;
	}
}

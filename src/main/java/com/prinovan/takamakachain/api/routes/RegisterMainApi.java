/*
 * Returns the node state JSON that NodeStatisticUtils.getNodeState gives for the MAIN address
 * type, called with false as its second argument, without reading the request. Exceptions are
 * logged to the REST log, and they and a blank result both give the generic RestServer error body.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.api.data.NodeStatisticUtils;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.utils.Log;
import com.sun.net.httpserver.HttpExchange;

import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

public class RegisterMainApi extends Route {

	public RegisterMainApi(String url, String... methods) {
		super.setUrl(url);
		super.setAllowed_methods(methods);
	}

	@Override
	public String code(HttpExchange he) {
		String responseBody = "{\"error\":\"RestServer error\"}";

		try {
			responseBody = NodeStatisticUtils.getNodeState(KeyContexts.AddressType.MAIN, false);
		} catch (Exception ex) {
			Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
		}
		if (StringUtils.isBlank(responseBody)) {
			responseBody = "{\"error\":\"RestServer error\"}";
		}
		return responseBody;
	}

}

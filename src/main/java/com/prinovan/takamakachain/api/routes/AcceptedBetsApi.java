/*
 * Serves the accepted bets on one address. The posted body is parsed into parameters, and the
 * "address" value goes to StakeStateUtil.getAcceptedBets, which reads the bets from the previous
 * slot's snapshot. The JSON it returns becomes the response, and an error body is used when that
 * step throws or yields nothing.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.api.data.StakeStateUtil;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.Log;
import com.sun.net.httpserver.HttpExchange;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Produce the list of all accepted bets on an address
 * at a given point in time (epoch and slot)
 * 
 * In reponse to a POST like:
 * 
 * {
 * "address" : "joi...t..."
 * }
 */

public class AcceptedBetsApi extends Route {

    public AcceptedBetsApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    @Override
    public String code(HttpExchange he) {

        // This stays the reply when getAcceptedBets throws, since the catch only logs.
        String responseBody = "{\"error\":\"RestServer error\"}";

         // Read the data posted to the node.
        String postData = RestHelper.convertStreamToString(he.getRequestBody());
        Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);

        System.out.println("POST: " + postData);

        String address = "";

        // Only the "address" key is used and other keys are ignored. Without it the address stays
        // empty, which StakeStateUtil queries as an empty key set.
        Iterator i
                = requestParameters.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pair = (Map.Entry) i.next();
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();

            System.out.println("key: " + key + " value: " + value);

            if (key.equals("address")) {
                address = value;
            }
        }

        try {
            responseBody = StakeStateUtil.getAcceptedBets(address);
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
        }

        // getAcceptedBets returns an empty string when the address converts to a null hex key, so
        // that case also gets the error body.
        if (StringUtils.isBlank(responseBody)) {
            responseBody = "{\"error\":\"RestServer error\"}";
        }
        return responseBody;
    }
}

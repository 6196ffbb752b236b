/*
 * Route that reads and parses the POST body, then answers each request with the invalid-query
 * error body, whatever parameters are sent.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

public class BlockSearchApi extends Route {

    public BlockSearchApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    @Override
    public String code(HttpExchange he) {
        // Read the data posted to the node.
        final String postData = RestHelper.convertStreamToString(he.getRequestBody());
        final Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);
        String responseBody;

        // Set before the loop so that requests with no parameters also get this body.
        responseBody = "{\"Error\":\"Invalid query\"}";

        for (Map.Entry pair : requestParameters.entrySet()) {
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();

            if (key.equals("tqb")) {
            }
        }

        return responseBody;
    }
}

/*
 * Serves a POST route that reads the "address" parameter from the request body and returns the
 * text StakeStateUtil.getStakeUndo builds for it. Exceptions are logged to the REST log, and they,
 * like a blank result, produce a fixed JSON error string.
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

public class StakeUndoApi extends Route {

    public StakeUndoApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    @Override
    public String code(HttpExchange he) {
        String responseBody = "{\"error\":\"RestServer error\"}";
        String postData = RestHelper.convertStreamToString(he.getRequestBody());

        //convert post data
        Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);

        System.out.println("POST: " + postData);

        // Left empty if the body carries no "address" key, in which case getStakeUndo receives the
        // empty string.
        String address = "";

        Iterator it = requestParameters.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();
            System.out.println("key: " + key + " value: " + value);

            // Any key other than "address" is only printed.
            switch (key) {

                case "address":
                     address = value;        
                break;

            }

        }

        // On an exception the assignment is skipped, so the default error JSON is what gets
        // returned.
        try {
            responseBody = StakeStateUtil.getStakeUndo(address);
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
            
        }

        // Null or whitespace-only output is replaced with the error JSON.
        if (StringUtils.isBlank(responseBody)) {
            responseBody = "{\"error\":\"RestServer error\"}";
        }

        return responseBody;
    }

}

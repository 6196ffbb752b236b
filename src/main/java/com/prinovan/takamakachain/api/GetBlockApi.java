/*
 * Serves block lookups: the request body is parsed into key/value pairs, the epoch, slot and
 * blockhash keys are picked out, and BlockDataUtil.getBlockData builds the JSON reply; any
 * exception or blank result yields a fixed error object instead.
 */
package com.prinovan.takamakachain.api;

import com.prinovan.takamakachain.api.data.BlockDataUtil;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.Log;
import com.sun.net.httpserver.HttpExchange;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

public class GetBlockApi extends Route {

    /**
     * The methods are joined by Route and checked on each exchange before code runs.
     */
    public GetBlockApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    @Override
    public String code(HttpExchange he) {
        String responseBody = "{\"error\":\"RestServer error\"}";

        String postData = RestHelper.convertStreamToString(he.getRequestBody());
        Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);

        System.out.println("POST: " + postData);

        // Defaults used when a key is absent: epoch 0, slot 0, empty hash; a body without these
        // keys asks for exactly these.
        String blockHash = "";
        int epoch = 0;
        int slot = 0;

        Iterator iterator = requestParameters.entrySet().iterator();

        try {
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();
            System.out.println("key: " + key + " value: " + value);
            // A non-numeric value, e.g. epoch=abc, throws NumberFormatException here, skipping
            // getBlockData and leaving the error body.
            if (key.equals("epoch")) {
                epoch = Integer.parseInt(value);
            }
            if (key.equals("slot")) {
                slot = Integer.parseInt(value);
            }
            if (key.equals("blockhash")) {
                blockHash = value;
            }
        }

            responseBody = BlockDataUtil.getBlockData(epoch, slot, blockHash);
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
        }

        if (StringUtils.isBlank(responseBody)) {
            responseBody = "{\"error\":\"RestServer error\"}";
        }

        return responseBody;
    }

}

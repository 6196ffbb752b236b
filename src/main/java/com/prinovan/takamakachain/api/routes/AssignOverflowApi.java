/*
 * Answers every request with the node state of the MAIN address type, taken from
 * NodeStatisticUtils.getNodeState with its second argument set to true. The request body is never
 * read.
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

/**
 * Produce the node state of the main address type.
 */
public class AssignOverflowApi extends Route {

    public AssignOverflowApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    @Override
    public String code(HttpExchange he) {

        // This is returned unchanged if getNodeState throws, because the catch only logs.
        String responseBody = "{\"error\":\"RestServer error\"}";

        try {
            responseBody = NodeStatisticUtils.getNodeState(
                    KeyContexts.AddressType.MAIN, true);
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
        }

        // A blank state is also replaced by the error body, so an empty reply is never sent.
        if (StringUtils.isBlank(responseBody)) {
            responseBody = "{\"error\":\"RestServer error\"}";
        }
        return responseBody;
    }
}

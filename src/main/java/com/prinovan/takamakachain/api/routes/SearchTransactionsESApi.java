/*
 * Handles a POST route that reads the request body, takes its "data" parameter and passes it to
 * ReplicaUtils.searchTransactions, returning that call's text as the response. Thrown errors and
 * blank results both fall back to a fixed JSON error string.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamaka.replica.ReplicaUtils;
import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.apache.commons.lang3.StringUtils;

public class SearchTransactionsESApi extends Route {
    
     /**
      * Stores the URL and allowed HTTP methods on the Route base class; nothing else is set up
      * here.
      */
     public SearchTransactionsESApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);

     }

    @Override
    public String code(HttpExchange he) {
        String postData = RestHelper.convertStreamToString(he.getRequestBody());

        //convertPostData
        Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);
               
        //DefaultValues
        String responseBody = "{\"error\":\"RestServer error\"}";
        System.out.println("POST: " + postData);

        Iterator it;
        Map.Entry pair;
        //Iterate all parameters
        String data = "";
        
        it = requestParameters.entrySet().iterator();
        
        while (it.hasNext()) {

            pair = (Map.Entry) it.next();
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();
            System.out.println("key: " + key + " value: " + value);
            
            // Only the "data" key is kept and any other parameter is just printed, so a body
            // without "data" runs the search with an empty string.
            switch (key) {
                case "data":
                    data = value;
                    break;
            
            }

        }           
        // If the search throws, the assignment never happens and responseBody keeps the error JSON
        // set above.
        try {
            responseBody = ReplicaUtils.searchTransactions(data);
        } catch (IOException | ElasticsearchException ex) {
            Logger.getLogger(SearchTransactionsESApi.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // A null or whitespace-only search result is replaced, so the caller always gets a JSON
        // body.
        if (StringUtils.isBlank(responseBody)) {
                responseBody = "{\"error\":\"RestServer error\"}";
           }

       
        return responseBody;
    }

}

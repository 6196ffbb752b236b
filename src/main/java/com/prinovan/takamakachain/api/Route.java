/*
 * Base for API endpoints: holds a URL and a comma-joined list of allowed HTTP methods, and
 * exchange wraps the subclass's code result in a JSON HTTP response, or answers 405 with an Allow
 * header when the method is not listed. The exchange is closed on every path.
 */
package com.prinovan.takamakachain.api;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.Log;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

public abstract class Route implements Code {

    private String url;
    private String allowed_methods;

    /**
     * Joins with commas and drops the trailing one, e.g. ("POST","GET") becomes "POST,GET", the
     * Allow header value; no arguments give an empty string.
     */
    public void setAllowed_methods(String... methods) {
        String joined = "";
        for (String method : methods) {
            joined += method + ",";
        }
        if (joined.length() > 0 && joined.charAt(joined.length() - 1) == ',') {
            joined = joined.substring(0, joined.length() - 1);
        }

        this.allowed_methods = joined;
    }

    public String getAllowed_methods() {
        return allowed_methods;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public abstract String code(HttpExchange he);

    public void exchange(HttpExchange he) throws IOException {
        try {
            Headers headers = he.getResponseHeaders();
            String requestMethod = he.getRequestMethod().toUpperCase();

            // Substring test against the joined list, after upper-casing the request method.
            if (allowed_methods.contains(requestMethod)) {
                String message = "[" + new Date() + " - " + he.getRemoteAddress() + "] " + requestMethod + " " + he.getRequestURI();
                System.out.println(message);
                Log.log(Level.INFO, message, FixedParameters.LogType.REST);

                String responseBody = code(he);

                headers.set("Content-Type", String.format("application/json; charset=%s", RestContexts.CHARSET));

                // Length is taken from the encoded bytes, not the string, so multi-byte characters
                // are counted correctly in Content-Length.
                byte[] rawResponseBody = responseBody.getBytes(RestContexts.CHARSET);

                he.sendResponseHeaders(200, rawResponseBody.length);

                he.getResponseBody().write(rawResponseBody);
            } else {
                headers.set("Allow", allowed_methods);
                he.sendResponseHeaders(405, -1);
            }
        } finally {
            he.close();
        }
    }
}

/*
 * Route bound to a URL and methods whose handler throws UnsupportedOperationException on every
 * call, so it never produces a response body.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.Route;
import com.sun.net.httpserver.HttpExchange;

public class BlockDownloadApi extends Route {

    public BlockDownloadApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    @Override
    public String code(HttpExchange he) {
        throw new UnsupportedOperationException("operation being reworked");
    }
}

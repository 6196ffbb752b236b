/*
 * Contract for a route: a URL and an exchange-to-response-string handler.
 */
package com.prinovan.takamakachain.api;

import com.sun.net.httpserver.HttpExchange;

public interface Code {

    public void setUrl(String url);

    public String getUrl();

    public String code(HttpExchange he);
}

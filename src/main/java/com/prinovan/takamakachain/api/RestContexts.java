package com.prinovan.takamakachain.api;

import com.prinovan.takamakachain.p2p.NetworkPool;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The running REST server and what its routes share.
 */
public class RestContexts {

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public static HttpServer server;

    public static RestServer api;

    public static NetworkPool np;
}

/*
 * Lists the members of the cluster behind the given NetworkPool as JSON built by string
 * concatenation, giving each member's host string and port. With no pool it returns an error body
 * instead.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.hazelcast.core.Member;
import com.sun.net.httpserver.HttpExchange;

import java.util.Set;

public class ListNodesApi extends Route {

    private final NetworkPool tp;

    public ListNodesApi(NetworkPool tp, String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
        this.tp = tp;
    }

    @Override
    public String code(HttpExchange he) {
        String responseBody = "{\"nodes\":[";
        if (tp != null) {
            Set<Member> members = tp.getInstance().getCluster().getMembers();
            int i = 0;
            for (Member member : members) {              
                // The port is written as a quoted string, not a JSON number.
                responseBody += "{\"address\":\"" + member.getSocketAddress().getHostString() + "\",";
                responseBody += "\"port\":\"" + member.getSocketAddress().getPort() + "\"}";
                i++;
                // The counter puts a comma after every member but the last, so three members give
                // two commas.
                if (i != members.size()) {
                    responseBody += ",";
                }
            }

            responseBody += "]}";

            return responseBody;
        } else {
            return "{\"error\":\"Transaction pool is offline\"}";
        }

    }
}

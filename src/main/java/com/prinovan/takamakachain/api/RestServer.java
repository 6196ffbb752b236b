/*
 * Starts the node's HTTP API: binds an HttpServer on all interfaces at port 60006, stores it in
 * RestContexts.server, registers one context per route whose handler delegates to that Route's
 * exchange, and then starts it. Each route object is created once here and shared by every request
 * on its path. If the port is taken the method prints a notice, logs the stack trace and returns
 * without registering anything; other I/O errors at creation are logged and printed. run returns
 * as soon as the server is started, since HttpServer serves on its own thread.
 */
package com.prinovan.takamakachain.api;

import com.prinovan.takamakachain.api.routes.AcceptedBetsApi;
import com.prinovan.takamakachain.api.routes.AssignOverflowApi;
import com.prinovan.takamakachain.api.routes.BalanceOfApi;
import com.prinovan.takamakachain.api.routes.ListBlocksApi;
import com.prinovan.takamakachain.api.routes.ListNodesApi;
import com.prinovan.takamakachain.api.routes.ListTransactionsESApi;
import com.prinovan.takamakachain.api.routes.MainListApi;
import com.prinovan.takamakachain.api.routes.RegisterBookmarkApi;
import com.prinovan.takamakachain.api.routes.RegisterMainApi;
import com.prinovan.takamakachain.api.routes.RegisterOverflowApi;
import com.prinovan.takamakachain.api.routes.SearchTransactionsESApi;
import com.prinovan.takamakachain.api.routes.StakeApi;
import com.prinovan.takamakachain.api.routes.StakeUndoApi;
import com.prinovan.takamakachain.api.routes.TransactionApi;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.utils.Log;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.logging.Level;

public class RestServer implements Runnable {

    @Override
    public void run() {
        // The node pool is read once from shared RestContexts state, so it must be set before run
        // is called; only ListNodesApi receives it.
        NetworkPool tPool = RestContexts.np;

        try {
            try {
                // Asks for a backlog of 1 queued incoming connection; the assignment to
                // RestContexts.server happens only if binding succeeds.
                RestContexts.server = HttpServer.create(new InetSocketAddress("0.0.0.0", 60006), 1);

                // ANSI escape sequences colour the banner on terminals that honour them.
                System.out.println("\033[34;1m-----------------------------------------------\033[0m");
                System.out.println("\033[37mAPI started: Hostname \033[36m0.0.0.0\033[37m Port \033[32m60006\033[0m");
                System.out.println("\033[34;1m-----------------------------------------------\033[0m");

            } catch (BindException ex) {
                System.out.println("\033[34;1m-----------------------------------------------\033[0m");
                System.out.println("\033[31mAPI stopped: Address 60006 already bound.\033[0m");
                System.out.println("\033[34;1m-----------------------------------------------\033[0m");
                Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
                return;
            }

            // Each route is registered under its own URL; HttpServer picks the context whose path
            // is the longest matching prefix of the request path, so subpaths such as
            // /transaction/x also land here.
            Route tx = new TransactionApi("/transaction", "POST", "GET");
            RestContexts.server.createContext(tx.getUrl(), he -> {
                tx.exchange(he);
            });

            // Every route here allows POST and GET; any other method receives 405 from
            // Route.exchange.
            Route balance = new BalanceOfApi("/balanceof", "POST", "GET");
            RestContexts.server.createContext(balance.getUrl(), he -> {
                balance.exchange(he);
            });

            Route list = new ListNodesApi(tPool, "/listnodes", "POST", "GET");
            RestContexts.server.createContext(list.getUrl(), he -> {
                list.exchange(he);
            });

            Route txList = new ListTransactionsESApi("/listtransactions", "POST", "GET");
            RestContexts.server.createContext(txList.getUrl(), he -> {
                txList.exchange(he);
            });

            Route txSearch = new SearchTransactionsESApi("/searchtransactions", "POST", "GET");
            RestContexts.server.createContext(txSearch.getUrl(), he -> {
                txSearch.exchange(he);
            });

            Route blockList = new ListBlocksApi("/listblocks", "POST", "GET");
            RestContexts.server.createContext(blockList.getUrl(), he -> {
                blockList.exchange(he);
            });

            Route getblock = new GetBlockApi("/getblock", "POST", "GET");
            RestContexts.server.createContext(getblock.getUrl(), he -> {
                getblock.exchange(he);
            });

            Route mainList = new MainListApi("/mainlist", "POST", "GET");
            RestContexts.server.createContext(mainList.getUrl(), he -> {
                mainList.exchange(he);
            });

            Route bookmark = new RegisterBookmarkApi("/bookmark", "POST", "GET");
            RestContexts.server.createContext(bookmark.getUrl(), he -> {
                bookmark.exchange(he);
            });

            Route registermain = new RegisterMainApi("/registermain", "POST", "GET");
            RestContexts.server.createContext(registermain.getUrl(), he -> {
                registermain.exchange(he);
            });

            Route registeroverflow = new RegisterOverflowApi("/registeroverflow", "POST", "GET");
            RestContexts.server.createContext(registeroverflow.getUrl(), he -> {
                registeroverflow.exchange(he);
            });

            Route assignoverflow = new AssignOverflowApi("/assignoverflow", "POST", "GET");
            RestContexts.server.createContext(assignoverflow.getUrl(), he -> {
                assignoverflow.exchange(he);
            });

            Route stake = new StakeApi("/stake", "POST", "GET");
            RestContexts.server.createContext(stake.getUrl(), he -> {
                stake.exchange(he);
            });

            Route stakeundo = new StakeUndoApi("/stakeundo", "POST", "GET");
            RestContexts.server.createContext(stakeundo.getUrl(), he -> {
                stakeundo.exchange(he);
            });

            Route acceptedbets = new AcceptedBetsApi("/acceptedbets", "POST", "GET");
            RestContexts.server.createContext(acceptedbets.getUrl(), he -> {
                acceptedbets.exchange(he);
            });

            // No executor is set, so the server's default executor handles exchanges on the thread
            // that start creates, one at a time.
            RestContexts.server.start();
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
            ex.printStackTrace();
        }
    }
}

/*
 * Boots a full node from the command line. It publishes a new REST server and the given network
 * pool through RestContexts, runs the server on its own thread, and starts the pool and the chain
 * notifier's receiver. It then prepares the chain according to the arguments and hands the
 * notifier to a new ticker. Any exception is printed and logged, not rethrown.
 */
package com.prinovan.takamakachain.cli.node.commands;

import com.prinovan.takamakachain.api.RestContexts;
import com.prinovan.takamakachain.api.RestServer;
import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.state.NotifyChain;
import com.prinovan.takamakachain.support.ChainInitiator;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.TimeUtil;

import java.util.logging.Level;

public class Start implements Command {

    private NetworkPool np;
    private static Thread threadAPI;
    private static Thread threadSync;
    public static TimeUtil ticker;
    private NotifyChain notifyChain = new NotifyChain();

    public Start(NetworkPool np) {
        this.np = np;
    }

    @Override
    public String getHelp() {
        return "start\t\t\tStart a Takamaka full-node.";
    }

    @Override
    public String[] getParams() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void run(String[] args) {

        try {
            System.out.println("\033[31;1mStarting node...\033[0m");

            //Run API
            RestContexts.api = new RestServer();
            RestContexts.np = np;

            threadAPI = new Thread(RestContexts.api, "Thread Api");
            threadAPI.start();

            RestContexts.np.start();

            notifyChain.startServerReceiver();

            // Exactly one argument selects a mode: "new" initializes a fresh chain, and "reset"
            // deletes the chain files and then calls ChainManager.loadChainFromBlock. Any other
            // single word, such as "start foo", takes neither branch. With zero or several
            // arguments the stopped chain is restarted instead.
            if (args.length == 1) {

                if (args[0].equals("new")) {
                    System.out.println("\033[31;1mStrarting new chain...\033[0m");

                    notifyChain.initChain();

                }

                if (args[0].equals("reset")) {
                    System.out.println("\033[31;1mLoad block zero and re-download the chain...\033[0m");
                    ChainInitiator.cleanChainFiles();
                    ChainManager.loadChainFromBlock();
                }

            } else {
                ChainManager.restartStoppedChain();
            }

            // Reached only when the chain setup above returns without throwing; on an exception
            // the ticker is never created.
            ticker = new TimeUtil();
            ticker.ticker(notifyChain);

        } catch (Exception ex) {

            ex.printStackTrace();
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.NODE);

        }

    }

}

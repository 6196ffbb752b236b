package com.prinovan.takamakachain.cli.node.commands;

import com.prinovan.takamakachain.api.RestContexts;
import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.directConnect.ServerSideRequestAccepter;

import java.util.logging.Level;

/**
 * CLI command that undoes Start: it stops the ticker, the REST API, the network pool and the
 * peer-sync listener. The chain state was saved with each block, so start resumes from it.
 */
public class Stop implements Command {

    private NetworkPool np;

    public Stop(NetworkPool np) {
        this.np = np;
    }

    @Override
    public String getHelp() {
        return "stop\t\t\tStop the full-node.";
    }

    @Override
    public String[] getParams() {
        return new String[0];
    }

    @Override
    public void run(String[] args) {
        try {
            System.out.println("\033[31;1mStopping node...\033[0m");
            if (Start.ticker != null) {
                Start.ticker.stop();
                Start.ticker = null;
            }
            // nulled, so that leaving the shell does not stop it again
            if (RestContexts.server != null) {
                RestContexts.server.stop(0);
                RestContexts.server = null;
            }
            np.stop();
            ServerSideRequestAccepter.i().stop();
            System.out.println("\033[31;1mNode stopped.\033[0m");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.NODE);
        }
    }
}

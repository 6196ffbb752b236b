/*
 * Asks one random peer for blocks past this node's chain state. It builds a state pointer
 * transaction that carries this node's host and accepter port as the reply address, the peer's
 * ip:syncPort, and an epoch, slot and block hash. It signs the transaction with the node keystore,
 * wraps the JSON in a BLOCK_SEARCH_REQUEST query and hands it to a SenderRunner. Errors are
 * logged, not thrown out of the thread.
 */
package com.prinovan.takamakachain.utils.directConnect;

import com.prinovan.takamakachain.api.RestContexts;
import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.p2p.NetworkPool;
import com.prinovan.takamakachain.p2p.beans.NodeBean;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.transactions.TransactionQueryBean;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;

import java.util.logging.Level;

public class SearchRunnerDC extends Thread {

    /**
     * Used only to pick the peer; the local address in the request comes from RestContexts.np.
     */
    private NetworkPool np;

    public SearchRunnerDC(NetworkPool input) {

        this.np = input;
    }
    /**
     * Catches everything search() may throw, so a failure is logged instead of ending the thread
     * with an uncaught exception.
     */
    @Override
    public void run() {
        try {
            this.search();
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            ex.printStackTrace();
        }
    }





    public void search() throws Exception {
        try {

            NodeBean randomNode = DCSupport.getRandomNode(np);


            // Without a remote peer nothing is sent; only a message is printed.
            if (randomNode != null) {
                InternalTransactionBean request = null;
                // Sends the previous epoch, slot and hash in skipped state, the current ones when
                // a current hash exists, and the previous ones otherwise.
                if (TkmCSBS.i().isSkippedState()) {
                    // The first call to ServerSideRequestAccepter.i() binds the listening port, so
                    // the port named here is the one actually bound.
                    request = BuilderITB.statePointerTransaction(
                            RestContexts.np.getInstance().getCluster().getLocalMember().getSocketAddress().getHostString() + ":" +
                                    ServerSideRequestAccepter.i().getPort(),
                            randomNode.getIp() + ":" + randomNode.getSyncPort(),
                            TkmCSBS.i().getPreviousEpoch(),
                            TkmCSBS.i().getPreviousSlot(),
                            TkmCSBS.i().getPreviousBlockHash());
                } else if (TkmCSBS.i().getBlockHash() != null) {
                    request = BuilderITB.statePointerTransaction(
                            RestContexts.np.getInstance().getCluster().getLocalMember().getSocketAddress().getHostString() + ":" +
                                    ServerSideRequestAccepter.i().getPort(),
                            randomNode.getIp() + ":" + randomNode.getSyncPort(),
                            TkmCSBS.i().getEpoch(),
                            TkmCSBS.i().getSlot(),
                            TkmCSBS.i().getBlockHash());
                } else {
                    request = BuilderITB.statePointerTransaction(
                            RestContexts.np.getInstance().getCluster().getLocalMember().getSocketAddress().getHostString() + ":" +
                                    ServerSideRequestAccepter.i().getPort(),
                            randomNode.getIp() + ":" + randomNode.getSyncPort(),
                            TkmCSBS.i().getPreviousEpoch(),
                            TkmCSBS.i().getPreviousSlot(),
                            TkmCSBS.i().getPreviousBlockHash());
                }

                // the internal transaction is signed with the node key store

                TransactionQueryBean tqb = new TransactionQueryBean();
                // Signed with the node's main keystore and key number; the signed transaction, not
                // the query around it, carries the authentication.
                TransactionBean tbRequestPointer = TkmWallet.createGenericTransaction(
                        request,
                        TkmNode.i().getMainNodeKeystore(),
                        TkmNode.i().getNodeKeyNumber());

                String signedTransaction = TkmTextUtils.toJson(tbRequestPointer);
                //wrapping already signed Transaction in a query

                tqb.setStatePointerGSON(signedTransaction);
                // The query type tells the receiving side to treat the wrapped pointer as a block
                // search request.
                tqb.setTransactionQueryType(KeyContexts.TransactionQueryType.BLOCK_SEARCH_REQUEST);

                //the query itself is not signed, only the wrapped state pointer transaction

                SenderRunner sr = new SenderRunner(tqb, randomNode.getIp(), randomNode.getSyncPort());

                sr.start();

                // Waits up to 10 seconds for the send to finish. No reply is read here; the
                // request names the accepter port as its return address.
                sr.join(10000);

            } else {
                System.out.println("no node in network");
            }
        } catch (Exception ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            ex.printStackTrace();
        }

    }
}

/*
 * Listens for incoming direct-connection requests on one lazily created server socket. The first
 * call to i() binds a port starting at 61006. acceptConnections() starts an acceptor thread that
 * hands each accepted socket to a ReceiverRunner on its own thread. stop() halts every registered
 * acceptor and closes the socket, and a later acceptConnections() rebinds the same port number.
 */
package com.prinovan.takamakachain.utils.directConnect;

import com.prinovan.takamakachain.utils.F;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerSideRequestAccepter {


    private static ServerSocket serverSocket;
    /**
     * Every acceptor ever started, keyed by a random UUID, so stop() can halt them all.
     */
    private static ConcurrentSkipListMap<String, AcceptConnection> listOfAct;
    private static boolean haltServer;
    private static Thread acceptConn;

    /**
     * Holder class: class loading creates the singleton, and binds the port, once, on the first
     * call to i().
     */
    private static class SSRA {

        public static final ServerSideRequestAccepter R = new ServerSideRequestAccepter();
    }

    /**
     * Returns the port actually bound, which may be above 61006 after retries.
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private class AcceptConnection extends Thread {

        private ServerSocket ss;
        private Socket accept;
        private boolean halt;

        public AcceptConnection(ServerSocket ss) {
            this.ss = ss;
        }

        @Override
        public void run() {
            // After stop(), closing the server socket makes the blocked accept() throw; the
            // exception is logged and the loop then sees halt and ends.
            while (!halt) {
                try {
                    System.out.println("binding listening port");
                    this.accept = ss.accept();
                    System.out.println("Starting rRunner");
                    // Each connection gets its own thread, so a slow sender does not hold up the
                    // next accept().
                    Thread rRunner = new Thread(new ReceiverRunner(accept));
                    rRunner.start();
                    System.out.println("connection accepted");
                } catch (IOException ex) {
                    Logger.getLogger(ServerSideRequestAccepter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        public boolean isHalt() {
            return halt;
        }

        public void setHalt(boolean halt) {
            this.halt = halt;
        }

        /**
         * Closes only the most recently accepted socket; if none has been accepted yet, accept is
         * null and the resulting exception is caught and logged.
         */
        public void halt() {
            try {
                accept.close();
            } catch (Exception ex) {
                Logger.getLogger(ServerSideRequestAccepter.class.getName()).log(Level.SEVERE, null, ex);

            }
        }
    }

    public static ServerSideRequestAccepter i() {
        return SSRA.R;
    }

    /**
     * Tries ports from 61006 upward. A bind failure with retries left moves to the next port, so
     * at most 11 ports, 61006 to 61016, are tried before it gives up with a message.
     */
    private ServerSideRequestAccepter() {
        int port = 61006;

        boolean portNotBound;
        int retry = 10;
        listOfAct = new ConcurrentSkipListMap<>();
        do {
            try {
                System.out.println("Starting server on port " + port);
                serverSocket = new ServerSocket(port);

                serverSocket.setReuseAddress(true);

                F.b("Buffer: " + serverSocket.getReceiveBufferSize());

                F.b("Port bound");

                portNotBound = false;

            } catch (IOException ex) {
                Logger.getLogger(ReceiverSocket.class.getName()).log(Level.INFO, "remaining retry: " + retry, ex);
                portNotBound = true;
                if (retry > 0) {
                    retry--;
                    port = port + 1;
                } else {
                    portNotBound = false;
                    F.r("Port could not be bound");
                }
            }
        } while (portNotBound);

    }

    public void acceptConnections() {
        // after stop() the socket is closed and haltServer set: listen again on the same port
        if (serverSocket.isClosed()) {
            try {
                serverSocket = new ServerSocket(serverSocket.getLocalPort());
                haltServer = false;
            } catch (IOException ex) {
                Logger.getLogger(ServerSideRequestAccepter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // The acceptor takes the current halt flag, which is false after a rebind. It is
        // registered before its thread starts so that stop() can reach it.
        AcceptConnection acceptConnection = new AcceptConnection(serverSocket);
        acceptConn = new Thread(acceptConnection, "accept connections");

        acceptConnection.setHalt(haltServer);

        listOfAct.put(UUID.randomUUID().toString(), acceptConnection);

        acceptConn.start();

    }


    /**
     * Order matters: the halt flags are set first and the socket is closed after, which unblocks
     * accept() so acceptors exit instead of looping. It then waits up to 1 second for the latest
     * acceptor thread.
     */
    public void stop() {
        ServerSideRequestAccepter.haltServer = true;
        listOfAct.keySet().forEach((String aName) -> {
            System.out.println(aName);
            listOfAct.get(aName).setHalt(haltServer);
            listOfAct.get(aName).halt();
        });

        try {
            serverSocket.close();
        } catch (IOException ex) {
            Logger.getLogger(ServerSideRequestAccepter.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            acceptConn.join(1000);
        } catch (InterruptedException ex) {
            Logger.getLogger(ServerSideRequestAccepter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}

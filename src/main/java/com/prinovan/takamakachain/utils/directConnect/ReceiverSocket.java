/*
 * Runs one shared TCP listening socket: start binds a ServerSocket, moving to the next port when
 * binding fails, and stop closes every tracked ReceiverRunner socket, then the listener, then
 * waits for the registered thread. All state is static and is reached through the single instance
 * from getInstance. Call start before getPort or getAddr, and call setSelf before stop, since stop
 * joins that thread.
 */
package com.prinovan.takamakachain.utils.directConnect;

import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReceiverSocket {


    private static ServerSocket serverSocket;
    /**
     * Runners keyed by thread name; stop closes and removes each entry.
     */
    private static ConcurrentSkipListMap<String, ReceiverRunner> threads;
    /**
     * Set by stop and never reset, so it also ends any port retry loop still running in start.
     */
    private static boolean halt = false;
    private static final Object R_LOCK = new Object();
    public static ExecutorService executorCleaner;
    public static ExecutorService executorSocket;
    private static Thread self;

    public static Thread getSelf() {
        return self;
    }

    public static void setSelf(Thread self) {
        ReceiverSocket.self = self;
    }

    /**
     * Holder class: R is built on the first getInstance call, and that constructor creates the
     * threads map.
     */
    private static class RS {

        public static final ReceiverSocket R = new ReceiverSocket();
    }

    private ReceiverSocket() {
        threads = new ConcurrentSkipListMap<>();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getAddr() {
        return serverSocket.getInetAddress().toString();
    }


    public static ReceiverSocket getInstance() {
        return RS.R;
    }

    public void start(int port) {

        synchronized (R_LOCK) {
            if (serverSocket != null && serverSocket.isBound()) {
                F.b("Already bound");
            } else {

                boolean portNotBound;
                // Allows 11 attempts on ports port to port+10; with 8000 to 8002 busy, start(8000)
                // binds 8003.
                int retry = 10;
                do {
                    try {
                        System.out.println("Starting server on port " + port);
                        serverSocket = new ServerSocket(port);
                        serverSocket.setReuseAddress(true);

                        System.out.println("Buffer: " + serverSocket.getReceiveBufferSize());

                        System.out.println("Port bound");
                        portNotBound = false;
                    } catch (IOException ex) {
                        Logger.getLogger(ReceiverSocket.class.getName()).log(Level.SEVERE, null, ex);
                        portNotBound = true;
                        if (retry > 0) {

                            retry--;
                            port = port + 1;
                        } else {
                            // Ends the loop after the last attempt, leaving serverSocket as it was
                            // before start.
                            portNotBound = false;
                            System.out.println("Port could not be bound");
                        }
                    }
                } while (portNotBound & !halt);
            }
        }


    }

    public void stop() {
        halt = true;
        // The finally block removes each entry even when closing its socket throws.
        threads.keySet().parallelStream().forEach((String tName) -> {
            System.out.println("Closing thread: " + tName);
            try {
                threads.get(tName).getSocket().close();
            } catch (IOException ex) {
                Logger.getLogger(ReceiverSocket.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    threads.remove(tName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            serverSocket.close();
            System.out.println("Closing socket and thread");
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }

        try {
            // Blocks until the thread given to setSelf ends.
            self.join();
        } catch (InterruptedException ex) {
            Logger.getLogger(ReceiverSocket.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}

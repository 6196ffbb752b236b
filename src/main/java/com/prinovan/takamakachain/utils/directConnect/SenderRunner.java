/*
 * Sends one TransactionQueryBean to a peer on its own thread: it opens a TCP socket, writes the
 * bean with Java object serialization and closes the connection. Connection and write failures are
 * logged and end the thread.
 */
package com.prinovan.takamakachain.utils.directConnect;

import com.prinovan.takamakachain.transactions.TransactionQueryBean;
import com.prinovan.takamakachain.utils.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.logging.Level;

public class SenderRunner extends Thread {

    private TransactionQueryBean tqb;
    private String ipOrHostName;
    private int port;

    public SenderRunner(TransactionQueryBean tqb, String ipOrHostName, int port) {
        this.tqb = tqb;
        this.ipOrHostName = ipOrHostName;
        this.port = port;
    }

    @Override
    public void run() {

        // try-with-resources closes the socket even if the write fails; nothing is read back.
        try (Socket s = new Socket(ipOrHostName, port)) {

            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            // The bean and everything it references must be Serializable, or writeObject throws
            // NotSerializableException, an IOException caught below.
            oos.writeObject(tqb);
            oos.flush();
            s.close();

            this.join(1000);
        } catch (IOException ex) {
            ex.printStackTrace();

            Log.logStacktrace(Level.SEVERE, ex);
        } catch (InterruptedException ex) {
            System.out.println("join failed");
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }

}

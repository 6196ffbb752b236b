/*
 * Runs X509Certs.checkCreationQTESLA once and logs any exception it throws at SEVERE level instead
 * of letting it leave main.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.block.cert.X509Certs;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

    public static void main(String[] args) {
        try {
             X509Certs.checkCreationQTESLA();
        } catch (Exception ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}

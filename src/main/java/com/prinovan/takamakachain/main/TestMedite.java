/*
 * Builds a Date from a fixed count of milliseconds since the epoch and prints it, without a
 * trailing newline, using Date.toString in the JVM's default time zone.
 */
package com.prinovan.takamakachain.main;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TestMedite {

    public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {

        Date d = new Date(1576677413277L);
        System.out.print(d);
    }
}

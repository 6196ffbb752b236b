/*
 * Runs the compression demo with System.out captured and checks that its comparison of the
 * inflated bytes with the original prints "is equals true".
 */
package com.prinovan.takamakachain.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class TkmCompDemoTest {

    @Test
    void deflatedDataInflatesBackToTheSameBytes() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            TkmCompDemo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("is equals true"));
    }
}

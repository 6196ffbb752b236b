/*
 * ANSI escape constants for coloured console text, plus a logo printer that wraps its text between
 * GREEN and RESET.
 */
package com.prinovan.takamakachain.globalContext;

/**
 * ANSI colour codes for the console.
 */
public class AnsiColor {

    /**
     * Put RESET after coloured text, or all later console output keeps the colour.
     */
    public static final String RESET = "\u001B[0m";
    public static final String RED = "\u001B[31m";
    public static final String RED_BOLD = "\u001B[1;31m";
    public static final String GREEN = "\u001B[32m";
    public static final String GREEN_BACKGROUND = "\u001B[30;42m";
    public static final String BLUE = "\u001B[34m";
    public static final String YELLOW = "\u001B[33m";

    public static void printLogo() {
        System.out.println(GREEN + "TAKAMAKA CHAIN" + RESET);
    }
}

package com.prinovan.takamakachain.utils;

import com.prinovan.takamakachain.globalContext.AnsiColor;

/**
 * Coloured console lines: r red, rb red bold, g green, gbg on a green background, b blue, y
 * yellow.
 */
public class F {

    private static void print(String colour, String text) {
        System.out.println(colour + text + AnsiColor.RESET);
    }

    public static void r(String text) {
        print(AnsiColor.RED, text);
    }

    public static void rb(String text) {
        print(AnsiColor.RED_BOLD, text);
    }

    public static void g(String text) {
        print(AnsiColor.GREEN, text);
    }

    public static void gbg(String text) {
        print(AnsiColor.GREEN_BACKGROUND, text);
    }

    public static void b(String text) {
        print(AnsiColor.BLUE, text);
    }

    public static void y(String text) {
        print(AnsiColor.YELLOW, text);
    }

    /**
     * A separator line.
     */
    public static String es() {
        return AnsiColor.YELLOW + "-".repeat(80) + AnsiColor.RESET;
    }
}

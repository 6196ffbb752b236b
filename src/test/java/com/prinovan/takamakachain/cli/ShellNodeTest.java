/*
 * Drives the node shell by feeding typed lines through System.in and capturing what it prints on
 * System.out, with the data folder set to a fresh temporary directory before each test. The type
 * helper swaps both streams, runs one listen call over the lines and puts the real streams back in
 * a finally block. The tests check the help table, the message for unknown words and what a node
 * that was never started answers.
 */
package com.prinovan.takamakachain.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.utils.FileHelper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node shell read from a pipe, as a user types into it, with no node started.
 */
class ShellNodeTest {

    @TempDir
    Path data;

    @BeforeEach
    void useTemporaryDataFolder() throws Exception {
        // The property is set before initProjectFiles so the project folders are made under the
        // temporary directory.
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
        FileHelper.initProjectFiles();
    }

    /**
     * What the shell prints for the typed lines.
     */
    private static String type(String lines) throws Exception {
        // The real streams are kept so the finally block can restore them even when listen throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
        // Autoflush makes each println land in the buffer at once, so nothing is left unflushed
        // when the buffer is read.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            new ShellNode().listen();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpListsEveryCommandAndAnUnknownWordIsNamed() throws Exception {
        // The empty and all-space lines come between help and the unknown word; only the first
        // word of "frobnicate now" is named in the message.
        String printed = type("help\n\n   \nfrobnicate now\nquit\n");
        for (String command : new String[]{"help", "ping", "reindex", "show", "start", "stop"}) {
            // Each help row is a tab, the shell's color escape, the name and a tab, so a name that
            // appears only inside a description does not match.
            assertTrue(printed.contains("\t\u001B[37m" + command + "\t"), command);
        }
        assertTrue(printed.contains("command function: 'frobnicate' not found. Type help for a list of functions"));
        assertTrue(printed.contains("Bye!"));
    }

    @Test
    void stoppedNodeRefusesStopShowAndPingAndStartNewIsNoCommand() throws Exception {
        String printed = type("start-new\nstop\nshow\nping\nexit\n");
        assertTrue(printed.contains("command function: 'start-new' not found"));
        // start-new left the node stopped
        assertTrue(printed.contains("Node is already stopped!"));
        assertFalse(printed.contains("Node is already running!"));
        // show and ping
        assertEquals(2, printed.split("Node is not running\\.", -1).length - 1);
        assertTrue(printed.contains("Bye!"));
    }
}

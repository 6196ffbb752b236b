/*
 * Sends log lines to one java.util.logging logger per log type, built on first use and cached,
 * each writing to its own appended file. The calls without a type use the LOGGER type.
 */
package com.prinovan.takamakachain.utils;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's logs: one file a log type, logs/TYPE.log in the data folder, so that the shells'
 * screens stay clean. Lines go to the console when the file can not be opened.
 */
public class Log {

    /**
     * computeIfAbsent runs the builder at most once per type even under concurrent first calls, so
     * a type never gets two file handlers writing the same file.
     */
    private static final ConcurrentHashMap<FixedParameters.LogType, Logger> LOGGERS = new ConcurrentHashMap<>();

    private static Logger logger(FixedParameters.LogType type) {
        return LOGGERS.computeIfAbsent(type, t -> {
            Logger logger = Logger.getLogger("takamaka." + t.name());
            try {
                Path logDir = FileHelper.getDefaultApplicationDirectoryPath().resolve("logs");
                Files.createDirectories(logDir);
                // The true flag appends, so lines from earlier runs stay in the file.
                FileHandler handler = new FileHandler(logDir.resolve(t.name() + ".log").toString(), true);
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);
                // Parent handlers are switched off only after the file handler is attached, so a
                // type whose file failed keeps printing through the parent (console) handlers.
                logger.setUseParentHandlers(false);
            } catch (IOException ex) {
                // This warning goes to the same logger, which still has its parent handlers here,
                // so it shows on the console.
                logger.log(Level.WARNING, "log file unavailable", ex);
            }
            return logger;
        });
    }

    public static void log(Level level, String message) {
        log(level, message, FixedParameters.LogType.LOGGER);
    }

    public static void log(Level level, String message, FixedParameters.LogType type) {
        logger(type).log(level, message);
    }

    public static void logStacktrace(Level level, Throwable ex) {
        logStacktrace(level, ex, FixedParameters.LogType.LOGGER);
    }

    public static void logStacktrace(Level level, Throwable ex, FixedParameters.LogType type) {
        // String.valueOf gives the exception's class and message as the line text, and the
        // Throwable itself carries the stack trace to the handler.
        logger(type).log(level, String.valueOf(ex), ex);
    }
}

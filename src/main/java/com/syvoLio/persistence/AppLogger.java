/*
 * Writes application log records to one file through java.util.logging, gated by the bit flags in
 * TCPServer.VERBOSITY. The constructor attaches an appending FileHandler with its own formatter to
 * the logger named after ApplicationLogger, so this class shares that Logger instance with
 * ApplicationLogger. logEvent forwards a message only when the verbosity bit matching its level is
 * set.
 */
package com.syvoLio.persistence;

import com.syvoLio.network.TCPServer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AppLogger {
    private final Logger logger;
    private final String logFile;

    public AppLogger(String filename) {
        this.logFile = filename;
        // Logger.getLogger returns the same instance for the same name, so handlers added here
        // also receive records that ApplicationLogger logs.
        this.logger = Logger.getLogger(ApplicationLogger.class.getName());
        // Passes every level, so that logEvent's VERBOSITY bits alone decide what is written.
        this.logger.setLevel(Level.ALL);

        try {
            // The true argument opens the file in append mode, so each run adds to the existing
            // log.
            FileHandler fileHandler = new FileHandler(logFile, true);
            fileHandler.setFormatter(new CustomFormatter());
            logger.addHandler(fileHandler);
            logger.setUseParentHandlers(false); // This is to prevent logging to the console
        } catch (IOException e) {
            // When the handler cannot be created, the parent handlers are never switched off, so
            // this record and later ones go to them instead of to a file.
            logger.log(Level.SEVERE, "Error al configurar el archivo de log", e);
        }
    }

    /**
     * Each branch matches a different level, so a call writes at most one record. FINER and FINEST
     * share the VERB_FINE bit, and levels such as CONFIG are never written.
     */
    public synchronized void logEvent(Level level, String errorMessage) {
        if ((TCPServer.VERBOSITY & TCPServer.VERB_INFO) > 0 && level == Level.INFO) {
            logger.log(level, errorMessage);
        }
        if ((TCPServer.VERBOSITY & TCPServer.VERB_FINE) > 0 && level == Level.FINE) {
            logger.log(level, errorMessage);
        }
        if ((TCPServer.VERBOSITY & TCPServer.VERB_WARNING) > 0 && level == Level.WARNING) {
            logger.log(level, errorMessage);
        }
        if ((TCPServer.VERBOSITY & TCPServer.VERB_FINE) > 0 && (level == Level.FINER || level == Level.FINEST)) {
            logger.log(level, errorMessage);
        }
        if ((TCPServer.VERBOSITY & TCPServer.VERB_SEVERE) > 0 && level == Level.SEVERE) {
            logger.log(level, errorMessage);
        }
    }

    private static class CustomFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            // The time is read when the record is formatted, not taken from the record. Any
            // Throwable on the record is not printed, so the exception logged in the constructor's
            // catch shows only its message.
            return String.format("[%s] [%s] [%s] %s%n",
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")),
                    record.getLevel(),
                    record.getLoggerName(),
                    record.getMessage());
        }
    }

    public static void main(String[] args) {
        ApplicationLogger sampleLog = new ApplicationLogger("sample.log");
        sampleLog.logEvent(Level.WARNING, "Se ha producido un error crítico en la aplicación.");
    }
}

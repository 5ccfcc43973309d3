/*
 * Appends timestamped log lines to a file by opening a FileHandler for each call, attaching it to
 * a class-wide Logger, logging one record, and then detaching and closing the handler. The file
 * name is a static field, so the most recently constructed instance sets the file for every
 * instance.
 */
package com.syvoLio.persistence;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ApplicationLogger {
    public static String logFile;

    public ApplicationLogger(String filename) {
        logFile = filename;
    }

    private static final Logger logger = Logger.getLogger(ApplicationLogger.class.getName());


    public void logEvent(Level level, String errorMessage) {
        try {
            // Opening, logging and closing within each call keeps no file open between events, and
            // the true flag appends to the file.
            FileHandler fileHandler = new FileHandler(logFile, true);
            fileHandler.setFormatter(new CustomFormatter());
            logger.addHandler(fileHandler);
            // The logger's level is never set, so it inherits the root level, which defaults to
            // INFO, and FINE records are dropped.
            logger.log(level, "[" + getCurrentDateTime() + "] " + errorMessage);
            logger.removeHandler(fileHandler);
            fileHandler.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getCurrentDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
    }

    private static class CustomFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            // The newline comes before each record, so the file starts with a blank line and its
            // last line has no line break.
            return "\n[" + record.getLevel() + "] " + record.getMessage();
        }
    }

    public static void main(String[] args) {
        ApplicationLogger sampleLog = new ApplicationLogger("sample.log");
        sampleLog.logEvent(Level.WARNING, "Se ha producido un error crítico en la aplicación.");
    }
}

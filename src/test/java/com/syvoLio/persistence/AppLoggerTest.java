/*
 * Checks that when VERBOSITY holds only the SEVERE bit, AppLogger writes a SEVERE event to its
 * file and drops an INFO one.
 */
package com.syvoLio.persistence;

import com.syvoLio.network.TCPServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import static org.junit.jupiter.api.Assertions.*;

class AppLoggerTest {

    @Test
    void logEventWritesOnlyWhatTheVerbosityBitsAllow() throws Exception {
        Path file = Files.createTempFile("app", ".log");
        // A static field, so this level holds for everything in the JVM that runs afterwards.
        TCPServer.VERBOSITY = TCPServer.VERB_SEVERE;
        AppLogger log = new AppLogger(file.toString());
        log.logEvent(Level.SEVERE, "a severe line");
        log.logEvent(Level.INFO, "an info line");
        String written = Files.readString(file);
        assertTrue(written.contains("[SEVERE]") && written.contains("a severe line"), written);
        assertFalse(written.contains("an info line"), written);
    }
}

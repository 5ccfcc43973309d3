/*
 * Starts servers whose database is out of reach, reads server.log for the errors logged, and
 * checks that the server keeps running. Once the database is back, a device can log in again. Each
 * test starts its own server with a short ServerTimeout and reads the log from a mark taken before
 * acting.
 */
package com.syvoLio.network;

import com.syvoLio.Device;
import com.syvoLio.persistence.Persistor;
import org.junit.jupiter.api.Test;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import static com.syvoLio.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class DatabaseUnreachableTest {

    @Test
    void wrongPasswordIsLoggedAndTheServerKeepsCheckingTheConnection() throws Exception {
        // Marked before start so the startup errors fall inside the text read.
        long logMark = logSize();
        start("Password=wrong", "ServerTimeout=300");
        // Long enough for several 300 ms accept timeouts.
        Thread.sleep(1200);
        String log = logSince(logMark);
        assertTrue(log.contains("ERROR 231"), log);
        assertTrue(log.contains("ERROR 220"), log);
        assertTrue(log.contains("ThreadCnt: "), log);
        assertTrue(serverThread.isAlive(), "the accept loop ended");
    }

    @Test
    void aDeviceMeetsTheDatabaseErrorWhileAReconnectFailsAndLogsInOnceItSucceeds() throws Exception {
        int port = start("ServerTimeout=300");
        long logMark = logSize();
        // The database goes out of reach: the server's connection is killed and the next
        // connection attempt goes to a closed port.
        Persistor.MYSQL_HOST = "127.0.0.1:1";
        try {
            // Every fleetUser session on fleet_test except this test's own, which includes those
            // of any other server started in this JVM.
            try (PreparedStatement serverConnections = db().prepareStatement("SELECT id FROM information_schema.processlist"
                    + " WHERE user = 'fleetUser' AND db = 'fleet_test' AND id <> CONNECTION_ID()");
                 PreparedStatement kill = db().prepareStatement("KILL ?")) {
                ResultSet ids = serverConnections.executeQuery();
                while (ids.next()) {
                    kill.setLong(1, ids.getLong(1));
                    kill.executeUpdate();
                }
            }
            Thread.sleep(1000);
            try (Device device = new Device(port)) {
                // An empty answer means the server closed the connection without sending the
                // one-byte login acknowledgement.
                assertEquals(0, device.login(newImei()).length);
            }
        } finally {
            // Restored in finally so the next reconnect, and later tests, reach the real host.
            Persistor.MYSQL_HOST = "127.0.0.1";
        }
        String log = logSince(logMark);
        assertTrue(log.contains("ERROR 231"), log);
        assertTrue(log.contains("ERROR DE CONEXIÓN A BASE DE DATOS!"), log);
        // Time for a reconnect attempt to succeed now that the host is restored.
        Thread.sleep(1000);
        try (Device device = new Device(port)) {
            assertArrayEquals(new byte[]{1}, device.login(newImei()));
        }
    }
}

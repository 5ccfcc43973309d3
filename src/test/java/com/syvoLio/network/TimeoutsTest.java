/*
 * Checks that with one-second client and server timeouts an idle device is disconnected, and that
 * the thread-exit and thread-count lines are logged.
 */
package com.syvoLio.network;

import com.syvoLio.Device;
import org.junit.jupiter.api.Test;

import static com.syvoLio.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class TimeoutsTest {

    @Test
    void idleDeviceAndIdleAcceptLoopTimeOutAsConfigured() throws Exception {
        long logMark = logSize();
        int port = start("ClientTimeout=1000", "ServerTimeout=1000");
        try (Device device = new Device(port)) {
            device.login(newImei());
            // 2.5 s, well past the 1 s client timeout.
            Thread.sleep(2500);
            // Reading one byte returns empty only at end of stream, which means the server closed
            // the socket.
            assertEquals(0, device.send(new byte[0], 1).length, "the server left the socket open");
        }
        String log = logSince(logMark);
        assertTrue(log.contains("Exiting thread #"), log);
        assertTrue(log.contains("ThreadCnt: "), log);
    }
}

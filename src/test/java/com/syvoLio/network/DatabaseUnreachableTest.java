package com.syvoLio.network;

import org.junit.jupiter.api.Test;

import static com.syvoLio.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class DatabaseUnreachableTest {

    @Test
    void wrongPasswordIsLoggedAndTheServerKeepsCheckingTheConnection() throws Exception {
        long logMark = logSize();
        start("Password=wrong", "ServerTimeout=300");
        Thread.sleep(1200);
        String log = logSince(logMark);
        assertTrue(log.contains("ERROR 231"), log);
        assertTrue(log.contains("ERROR 220"), log);
        assertTrue(log.contains("ThreadCnt: "), log);
        assertTrue(serverThread.isAlive(), "the accept loop ended");
    }
}

/*
 * Checks that main, given a port another socket holds, returns without throwing and logs ERROR
 * 001.
 */
package com.syvoLio.network;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;

import static com.syvoLio.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class StartupErrorsTest {

    @Test
    void takenPortEndsWithTheLoggedErrorAlone() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            long logMark = logSize();
            // The socket stays open through the call, so the port is still taken.
            assertDoesNotThrow(() -> TCPServer.main(new String[]{config(taken.getLocalPort()).toString()}));
            assertTrue(logSince(logMark).contains("ERROR 001"));
        }
    }
}

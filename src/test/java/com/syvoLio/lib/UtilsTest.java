/*
 * Checks that Utils.getLong parses a 13-digit number and returns -1 for text containing a letter.
 */
package com.syvoLio.lib;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UtilsTest {

    @Test
    void getLongReadsValuesBeyondTheIntRange() {
        assertEquals(1765000000123L, Utils.getLong("1765000000123"));
        assertEquals(-1, Utils.getLong("12a"));
    }
}

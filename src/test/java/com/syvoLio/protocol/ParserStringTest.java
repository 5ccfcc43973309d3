/*
 * Checks that ParserString.parseString cuts text at runs of spaces or tabs, splits each piece at
 * colons, and returns an empty list for whitespace-only input.
 */
package com.syvoLio.protocol;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ParserStringTest {

    @Test
    void statusTextSplitsIntoKeyValueParts() {
        // A double space and a tab separate the pieces; three parts shows neither gap yields an
        // empty entry.
        List<String[]> parts = ParserString.parseString("PWR:Abnormal  NOGPS:0:0\tSR:0");
        assertEquals(3, parts.size());
        assertArrayEquals(new String[]{"PWR", "Abnormal"}, parts.get(0));
        assertArrayEquals(new String[]{"NOGPS", "0", "0"}, parts.get(1));
        assertArrayEquals(new String[]{"SR", "0"}, parts.get(2));
        assertTrue(ParserString.parseString(" \n ").isEmpty());
    }
}

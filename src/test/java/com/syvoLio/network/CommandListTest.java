/*
 * Unit tests of how CommandList picks the next command to send, using Command objects built with
 * an id, acknowledgement time, retries left, last send time and gap.
 */
package com.syvoLio.network;

import com.syvoLio.persistence.Command;
import org.junit.jupiter.api.Test;

import java.time.Instant;

import static org.junit.jupiter.api.Assertions.*;

class CommandListTest {
    static final long NOW = Instant.now().getEpochSecond();

    private static Command command(long id, long ack, int retries, long sent, int gap) {
        Command command = new Command();
        command.setCommandId(id);
        command.setAckTimestamp(ack);
        command.setRetriesLeft(retries);
        command.setSentTimestamp(sent);
        command.setGap(gap);
        return command;
    }

    @Test
    void nextPendingCommandPassesOverAcknowledgedExhaustedAndNotYetDue() {
        CommandList list = new CommandList();
        // A nonzero acknowledgement time marks it acknowledged.
        list.addCommand(command(1, NOW, 3, 0, 0));
        // No retries left.
        list.addCommand(command(2, 0, 0, 0, 0));
        // Sent just now with a 3600 s gap, so not due for an hour.
        list.addCommand(command(3, 0, 3, NOW, 3600));
        assertNull(list.getNextPendingCommand());
        // Sent 100 s ago with a 60 s gap and one retry left, so it is due and is returned even
        // though it was added last.
        Command due = command(4, 0, 1, NOW - 100, 60);
        list.addCommand(due);
        assertSame(due, list.getNextPendingCommand());
    }

    @Test
    void removeTakesACommandOut() {
        CommandList list = new CommandList();
        Command due = command(1, 0, 1, 0, 0);
        list.addCommand(due);
        assertTrue(list.remove(due));
        assertNull(list.getNextPendingCommand());
        // Removing the same command a second time returns false.
        assertFalse(list.remove(due));
    }
}

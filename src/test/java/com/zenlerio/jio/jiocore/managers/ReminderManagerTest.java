/*
 * Checks that a ReminderManager reports data class 5 with no items, finishes at once with status
 * 0, and sends no packets.
 */
package com.zenlerio.jio.jiocore.managers;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ReminderManagerTest extends TwoPhones {

    @Test
    public void remindersCountNoneAndFinishAtOnce() {
        assertEquals("count 5 0 0", send(new ReminderManager()));
        assertEquals("done 5 0", events.await("done 5"));
        assertEquals(0, wire.sent.size());
    }
}

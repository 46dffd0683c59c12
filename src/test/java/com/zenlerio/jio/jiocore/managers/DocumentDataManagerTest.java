/*
 * Checks that a DocumentDataManager reports data class 7 with no items, finishes with status 0,
 * and sends neither files nor packets.
 */
package com.zenlerio.jio.jiocore.managers;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DocumentDataManagerTest extends TwoPhones {

    @Test
    public void documentsCountNoneAndFinishAtOnce() {
        assertEquals("count 7 0 0", send(new DocumentDataManager()));
        assertEquals("done 7 0", events.await("done 7"));
        assertEquals(0, wire.files.size() + wire.sent.size());
    }
}

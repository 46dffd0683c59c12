/*
 * Moves call log rows with CallLogManager between two simulated phones built on TwoPhones. The
 * sender's messages are captured on wire and replayed into the receiving side. The tests cover a
 * transfer that stays single under redelivery, a cancel after the first call is sent, and a
 * receiver that lacks call-log read permission.
 */
package com.zenlerio.jio.jiocore.managers;

import android.provider.CallLog.Calls;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CallLogManagerTest extends TwoPhones {

    @Test
    public void callLogMovesToTheNewPhoneOnce() throws Exception {
        TableProvider.at("call_log");
        app.getContentResolver().insert(Calls.CONTENT_URI, values(Calls.NUMBER, "5551234", Calls.DATE, 1000, Calls.TYPE, 1, Calls.DURATION, 30, Calls.NEW, 0));
        app.getContentResolver().insert(Calls.CONTENT_URI, values(Calls.NUMBER, "5559876", Calls.DATE, 2000, Calls.TYPE, 2, Calls.DURATION, 5, Calls.NEW, 0));

        // Type 9 with two items; each call is its own message, as the wire size check shows.
        assertEquals("count 9 2 0", send(new CallLogManager()));
        assertEquals("done 9 0", events.await("done 9"));
        assertEquals(2, wire.sent.size());

        TableProvider.at("call_log");
        DataManager receiver = receiver(new CallLogManager(), 2);
        wire.deliver();
        assertEquals("done 9 0", received.await("done 9"));
        // A second delivery after resetTransfer must not duplicate the two rows.
        receiver.resetTransfer();
        wire.deliver();
        // newest first, as the old phone's call log lists them
        assertEquals("5559876|2000|2|5;5551234|1000|1|30", rows(Calls.CONTENT_URI, null, Calls.NUMBER, Calls.DATE, Calls.TYPE, Calls.DURATION));
    }

    @Test
    public void cancelStopsBeforeTheNextCall() {
        TableProvider.at("call_log");
        // Three calls dated 0, 1 and 2.
        for (int i = 0; i < 3; i++) app.getContentResolver().insert(Calls.CONTENT_URI, values(Calls.NUMBER, "555" + i, Calls.DATE, i, Calls.TYPE, 1));
        CallLogManager sender = new CallLogManager();
        // transferItems is called directly, so the test sets the item total to the three rows
        // itself.
        sender.classItemsTotal = 3;
        sender.setListener(new Events() {
            // Cancels as soon as progress reports a count above zero, that is, after the first
            // call is sent.
            @Override public void transferClassItemProgress(int type, int count) { if (count > 0) sender.cancelTransfer2(); }
            @Override public void transferCompleteForDataClass(int type, int status) { events.log.add("done " + type + " " + status); }
        });
        sender.transferItems();
        assertEquals(1, wire.sent.size());
        // The class still ends with a done event, here with status 3 rather than 0.
        assertEquals("done 9 3", events.find("done 9"));
    }

    @Test
    public void withoutPermissionNothingIsWritten() throws Exception {
        TableProvider.at("call_log");
        app.getContentResolver().insert(Calls.CONTENT_URI, values(Calls.NUMBER, "5551234", Calls.DATE, 1000, Calls.TYPE, 1));
        send(new CallLogManager());
        TableProvider.at("call_log");
        CallLogManager receiver = receiver(new CallLogManager(), 1);
        // Permission is denied after the receiver is built but before delivery.
        shadowOf(app).denyPermissions("android.permission.READ_CALL_LOG");
        wire.deliver();
        assertEquals("", rows(Calls.CONTENT_URI, null, Calls.NUMBER));
        // Without permission, no row is written, no item is counted and no done event is raised.
        assertEquals(0, receiver.itemsProcessed);
        assertNull(received.find("done 9"));
    }
}

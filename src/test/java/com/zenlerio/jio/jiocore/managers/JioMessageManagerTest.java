/*
 * Checks SMS transfer using TableProvider's sms table, whose inbox and sent paths store type 1 and
 * type 2. The tests show that both boxes are saved once across repeated deliveries. They also show
 * that a receiver holds messages until its total and listener are set, and that cancelling part
 * way stops the sending side.
 */
package com.zenlerio.jio.jiocore.managers;

import android.net.Uri;

import com.zenlerio.jio.jiocore.JioReplicationClient;

import org.junit.Test;

import static com.zenlerio.jio.jiocore.managers.JioMessageManager.INBOX_URI;
import static com.zenlerio.jio.jiocore.managers.JioMessageManager.SENT_URI;
import static org.junit.Assert.assertEquals;

public class JioMessageManagerTest extends TwoPhones {
    static final Uri SMS = Uri.parse("content://sms");

    private void oldPhone(String... inbox) {
        TableProvider.at("sms");
        for (int i = 0; i < inbox.length; i++) {
            // Dates of 1000 plus the index keep the inbox rows in order; the sent row follows with
            // date 2000.
            app.getContentResolver().insert(INBOX_URI, values("address", "5551234", "body", inbox[i], "date", 1000 + i, "read", 1));
        }
        app.getContentResolver().insert(SENT_URI, values("address", "5559876", "body", "yo", "date", 2000, "read", 1));
    }

    @Test
    public void messagesMoveToTheirBoxesOnce() throws Exception {
        oldPhone("hi");
        // Two items: the one inbox message plus the one sent message.
        assertEquals("count 8 2 0", send(new JioMessageManager()));
        assertEquals("done 8 0", events.await("done 8"));

        TableProvider.at("sms");
        DataManager receiver = receiver(new JioMessageManager(), 2);
        wire.deliver();
        assertEquals("done 8 0", received.await("done 8"));
        receiver.resetTransfer();
        wire.deliver();
        assertEquals("5551234|hi|1;5559876|yo|2", rows(SMS, null, "address", "body", "type"));
    }

    @Test
    public void messagesWaitForTheScreenThenAreSaved() throws Exception {
        oldPhone("hi");
        send(new JioMessageManager());
        TableProvider.at("sms");
        JioMessageManager receiver = new JioMessageManager();
        JioReplicationClient.getInstance().addTransferListener(receiver);
        wire.deliver();
        assertEquals("", rows(SMS, null, "body"));
        // Messages stay unsaved until the receiver knows its total and has a listener, as the
        // empty body list above shows.
        receiver.classItemsTotal = 2;
        receiver.setListener(received);
        waitFor(() -> rows(SMS, null, "body").equals("hi;yo"));
    }

    @Test
    public void cancelStopsTheLaterBoxesToo() {
        oldPhone("hi", "there");
        JioMessageManager sender = new JioMessageManager();
        sender.classItemsTotal = 3;
        sender.setListener(new Events() {
            // Cancels at the first progress, so only the first packet goes out and completion
            // reports status 3.
            @Override public void transferClassItemProgress(int type, int count) { if (count > 0) sender.cancelTransfer2(); }
            @Override public void transferCompleteForDataClass(int type, int status) { events.log.add("done " + type + " " + status); }
        });
        sender.transferItems();
        assertEquals(1, wire.sent.size());
        assertEquals("done 8 3", events.find("done 8"));
    }
}

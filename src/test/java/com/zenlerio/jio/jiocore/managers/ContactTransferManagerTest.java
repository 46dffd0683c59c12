/*
 * Checks contact transfer between two simulated phones. Each test fills a fresh contacts provider
 * as the old phone and sends with a ContactTransferManager. It then swaps in another fresh
 * provider as the new phone, delivers the captured packets to a receiving manager, and saves them
 * through ContactSaveService. The contact helper builds starred raw contacts with data rows, and
 * save runs the save service until it finishes. Assertions read back groups, raw contacts and data
 * rows to show that group ids are remapped, repeated deliveries do not duplicate, packets hold at
 * most ten contacts, and two pending transfers are saved together.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.ContactSaveService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ContactTransferManagerTest extends TwoPhones {

    /**
     * Inserts a starred raw contact and its name row, then one data row for each (mimetype,
     * column, value) triple in data. The varargs length must be a multiple of three, or data[i +
     * 2] goes out of bounds. Returns the raw contact id, which TableProvider appends as the last
     * path segment of the inserted uri.
     */
    private String contact(String name, Object... data) {
        String raw = app.getContentResolver().insert(RawContacts.CONTENT_URI, values(RawContacts.STARRED, 1)).getLastPathSegment();
        app.getContentResolver().insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name));
        for (int i = 0; i < data.length; i += 3) {
            app.getContentResolver().insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, data[i], data[i + 1], data[i + 2]));
        }
        return raw;
    }

    /** The new phone saves what it received, as the app does after the light transfer. */
    private void save() {
        shadowOf(app).clearStartedServices(); // drop the keyword count the app starts on start-up
        // The intent started here is picked up next, and the service is created and started by
        // hand, because Robolectric only records started services and does not run them.
        JioSwitchApplication.startContactSaveService(2);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ContactSaveService.class, intent).create().startCommand(0, 1);
        // Completion is judged by the contacts file being gone, so this blocks until the service
        // has removed it.
        waitFor(() -> !new File(JioSwitchApplication.getContactsFilePath()).exists());
    }

    @Test
    public void contactsMoveWithTheirGroupAndAreNotDuplicated() throws Exception {
        TableProvider.at(ContactsContract.AUTHORITY);
        String friends = app.getContentResolver().insert(Groups.CONTENT_URI, values(Groups.TITLE, "Friends")).getLastPathSegment();
        contact("Ann Lee", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "5551234", Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.com",
                GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, friends);
        assertEquals("count 3 1 0", send(new ContactTransferManager()));
        assertEquals("done 3 0", events.await("done 3"));

        // A second at() call replaces the provider with an empty one, so from here the same
        // resolver acts as the new phone, which already has a Work group.
        TableProvider.at(ContactsContract.AUTHORITY);
        app.getContentResolver().insert(Groups.CONTENT_URI, values(Groups.TITLE, "Work"));
        ContactTransferManager receiver = receiver(new ContactTransferManager(), 1);
        wire.deliver();
        save();
        // Resetting and delivering the same packets again checks that a repeated transfer is not
        // saved twice.
        receiver.resetTransfer();
        wire.deliver();
        save();
        assertEquals("Work;Friends", rows(Groups.CONTENT_URI, null, Groups.TITLE));
        assertEquals("com.yomagic.switchnwalk.ab12.1|1", rows(RawContacts.CONTENT_URI, null, RawContacts.SYNC3, RawContacts.STARRED));
        // The group membership row's data1 is 2: Work took id 1 on the new phone and Friends was
        // created after it, so the old phone's id 1 was remapped.
        assertEquals("Ann Lee;2;5551234;ann@example.com", rows(Data.CONTENT_URI, null, Data.DATA1));
    }

    @Test
    public void relationWithoutTypeArrives() throws Exception {
        TableProvider.at(ContactsContract.AUTHORITY);
        contact("Ann Lee", Relation.CONTENT_ITEM_TYPE, Relation.NAME, "Bob Lee");
        send(new ContactTransferManager());
        assertEquals("done 3 0", events.await("done 3"));

        TableProvider.at(ContactsContract.AUTHORITY);
        receiver(new ContactTransferManager(), 1);
        wire.deliver();
        save();
        assertEquals("Bob Lee", rows(Data.CONTENT_URI, Data.MIMETYPE + "='" + Relation.CONTENT_ITEM_TYPE + "'", Relation.NAME));
    }

    @Test
    public void contactsGoInPacketsOfUpToTen() throws Exception {
        TableProvider.at(ContactsContract.AUTHORITY);
        for (int i = 0; i < 12; i++) contact("C" + i);
        send(new ContactTransferManager());
        assertEquals("done 3 0", events.await("done 3"));
        StringBuilder sizes = new StringBuilder();
        // Each sent packet carries its contacts in data.array; the 12 contacts arrive as packets
        // of 10, 1 and 1.
        for (org.json.JSONObject packet : wire.sent) sizes.append(packet.getJSONArray("data.array").length()).append(' ');
        assertEquals("10 1 1 ", sizes.toString());

        ContactTransferManager receiver = receiver(new ContactTransferManager(), 12);
        wire.deliver();
        assertEquals(12, receiver.itemsTransferred);
        assertEquals("done 3 0", received.await("done 3"));
    }

    @Test
    public void contactsOfTwoTransfersWaitingTogetherAreAllSaved() throws Exception {
        TableProvider.at(ContactsContract.AUTHORITY);
        contact("Ann");
        contact("Bob");
        send(new ContactTransferManager());
        assertEquals("done 3 0", events.await("done 3"));

        TableProvider.at(ContactsContract.AUTHORITY);
        ContactTransferManager receiver = receiver(new ContactTransferManager(), 1);
        // Both packets are handed over with a reset between them and only one save afterwards, so
        // that save must pick up the contacts of both transfers.
        wire.didReceiveData(wire.sent.get(0));
        receiver.resetTransfer();
        wire.didReceiveData(wire.sent.get(1));
        save();
        assertEquals("2", rows(RawContacts.CONTENT_URI, null, "count(*)"));
    }
}

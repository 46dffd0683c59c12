package com.zenlerio.jio.switchapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zenlerio.jio.jiocore.managers.TableProvider;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Received contacts wait as .contact files; the service saves them into the phone's contacts and removes the files. */
@RunWith(RobolectricTestRunner.class)
public class ContactSaveServiceTest {

    private static void writeContact(File folder, String name, String phone) throws Exception {
        folder.mkdirs();
        String json = "{\"displayname\":\"" + name + "\",\"firstname\":\"" + name.split(" ")[0] + "\",\"lastname\":\""
                + name.split(" ")[1] + "\",\"phone\":[{\"type\":\"2\",\"value\":\"" + phone + "\"}]}";
        Files.write(new File(folder, "C_" + System.nanoTime() + ".contact").toPath(), json.getBytes("UTF-8"));
    }

    @Test
    public void savesReceivedContactFilesIntoTheContacts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        TableProvider contacts = Robolectric.buildContentProvider(TableProvider.class).create(ContactsContract.AUTHORITY).get();
        File base = new File(JioSwitchApplication.getContactsFilePath());
        writeContact(new File(base, "contacts_1"), "Ann Lee", "+15550100");
        writeContact(new File(base, "contacts_1"), "Bob Roy", "+15550101");

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ContactSaveService.class)
                .putExtra(ContactSaveService.REQUEST_TYPE, 1);
        ServiceController<ContactSaveService> controller = Robolectric.buildService(ContactSaveService.class, start).create();
        controller.startCommand(0, 1);
        for (int i = 0; i < 250 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse("contact files removed", base.exists());
        List<String> phones = new ArrayList<>();
        try (Cursor c = contacts.query(ContactsContract.Data.CONTENT_URI, new String[] {"data1"}, "mimetype=?",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, "data1")) {
            while (c.moveToNext()) {
                phones.add(c.getString(0));
            }
        }
        assertEquals(2, phones.size());
        assertTrue(phones.get(0).endsWith("5550100"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(100));
    }
}

/*
 * Drives the receiving side of a transfer through its screens in Robolectric, with the peer of a
 * TransferHost playing the sending phone by calling the receive callbacks directly. Each screen is
 * launched with the intent the previous screen started, so the extras it carries, such as class
 * counts and byte totals, are checked as they pass from list screen to transfer screen. The call
 * row and the photo are read back from the providers TransferHost installs and from the file
 * system. Two tests cycle a screen through background and foreground to check that its state is
 * rebuilt only once.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.ContactSaveService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.zenlerio.jio.switchapp.ui.TransferHost.click;
import static com.zenlerio.jio.switchapp.ui.TransferHost.launch;
import static com.zenlerio.jio.switchapp.ui.TransferHost.next;
import static com.zenlerio.jio.switchapp.ui.TransferHost.prepare;
import static com.zenlerio.jio.switchapp.ui.TransferHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New phone: light list, a call written to the call log, heavy list, a photo saved, report. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTransferFlowTest {

    @Test
    public void receivesCallLogAndPhotoThenReachesReport() throws Exception {
        TransferHost host = new TransferHost();
        // The later steps write a call row and save a photo, so both permissions are granted
        // before any screen starts.
        host.grant("android.permission.READ_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE");
        // Providers must be in place before the light transfer screen, since the call row is read
        // back from TransferHost.DeviceProvider under TransferHost.CALLS.
        TransferHost.installProviders();
        ReceiverListLightClassesActivity lightList = launch(ReceiverListLightClassesActivity.class,
                host.pairedIntent(ReceiverListLightClassesActivity.class, 1, 1));
        // The receiver answers the sender's light list; the heavy list below is answered the same
        // way but with false.
        host.answer(lightList, true, 3, 6, 9, 8);
        host.peer.didReceivePrepareToReceive(prepare(0, 9, 1, 0, 3, 6, 8));
        Intent next = next(lightList);
        // The count announced in prepare reaches the light transfer screen as the total of
        // transferable classes, here 1.
        assertEquals(1, next.getIntExtra("com.zenlerio.jio.jioswitch.transferable_data_classes_total", 0));

        ReceiverTransferLightClassesActivity light = launch(ReceiverTransferLightClassesActivity.class, next);
        host.peer.didReceiveData(new JSONObject().put("data.type", 9).put("number", "+4915112345678")
                .put("date", 1700000000000L).put("type", "1").put("new", 0).put("duration", 42L));
        // waitFor polls this same list object, so the test relies on rows returning the provider's
        // live list of rows.
        List<ContentValues> calls = TransferHost.DeviceProvider.rows(TransferHost.CALLS);
        // The row is not written at once when the callback returns, so the test polls instead of
        // asserting straight away.
        waitFor(() -> calls.size() == 1);
        assertEquals("+4915112345678", calls.get(0).getAsString("number"));
        // The duration, sent as a long in the JSON, must come back unchanged in the row.
        assertEquals(42L, (long) calls.get(0).getAsLong("duration"));
        // The peer's screen 1 is what lets the light transfer screen move on to the heavy list.
        host.peer.didReceiveShowScreen(1);
        next = next(light);

        ReceiverListHeavyClassesActivity heavyList = launch(ReceiverListHeavyClassesActivity.class, next);
        host.answer(heavyList, false, 13, 12, 14, 11);
        host.peer.didReceivePrepareToReceive(prepare(1, 13, 1, 5));
        next = next(heavyList);
        // The 5 passed as the last argument of prepare arrives as the total bytes extra of the
        // heavy transfer screen.
        assertEquals(5L, next.getLongExtra("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0));

        ReceiverTransferHeavyClassesActivity heavy = launch(ReceiverTransferHeavyClassesActivity.class, next);
        host.peer.didReceiveData(new JSONObject().put("data.type", 13).put("media.filepath", "beach.jpg")
                .put("media.filename", "beach.jpg").put("album.name", "Camera"));
        // the transport has downloaded the file into the transfer folder
        BusHandler.transferDirectory.mkdirs();
        Files.write(new File(BusHandler.transferDirectory, "beach.jpg").toPath(), "photo".getBytes());
        // Plays the transport's callback for a 5-byte file; the returned file is where the screen
        // stored it, under DCIM in the album named by album.name in the data sent just before.
        File saved = host.peer.createReceiveFile("beach.jpg", null, 5, 0);
        assertTrue(saved.getPath(), saved.getPath().endsWith("DCIM/Camera/beach.jpg"));
        // The 5 bytes of "photo" written to the transfer folder must arrive intact at the saved
        // path.
        assertEquals("photo", new String(Files.readAllBytes(saved.toPath())));
        host.peer.didReceiveTransferComplete();
        // Runs the pending main-looper work so the completion is handled before the button is
        // clicked.
        TransferHost.idle();
        click(heavy, R.id.button);
        assertEquals(ReportSendingActivity.class.getName(), next(heavy).getComponent().getClassName());
    }

    /** A phone without a default SMS app still reaches the heavy transfer. */
    @Test
    public void reachesHeavyTransferOnPhoneWithoutSmsApp() throws Exception {
        TransferHost host = new TransferHost();
        // A null default SMS package gives a phone with no default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        // One photo of 5 bytes is enough to reach the heavy transfer screen.
        assertEquals(ReceiverTransferHeavyClassesActivity.class.getName(), heavyTransfer(host, 1, 5).getComponent().getClassName());
    }

    /** The heavy screen brought back to the front shows the bytes received so far once. */
    @Test
    public void heavyProgressSurvivesGoingToTheBackground() throws Exception {
        TransferHost host = new TransferHost();
        // An ActivityController is kept instead of a launched activity, so the test can drive the
        // lifecycle afterwards.
        ActivityController<ReceiverTransferHeavyClassesActivity> heavy =
                Robolectric.buildActivity(ReceiverTransferHeavyClassesActivity.class, heavyTransfer(host, 2, 10)).setup();
        host.peer.didReceiveData(new JSONObject().put("data.type", 13).put("media.filepath", "beach.jpg")
                .put("media.filename", "beach.jpg").put("album.name", "Camera"));
        BusHandler.transferDirectory.mkdirs();
        Files.write(new File(BusHandler.transferDirectory, "beach.jpg").toPath(), "photo".getBytes());
        host.peer.createReceiveFile("beach.jpg", null, 5, 0);
        TransferHost.idle();
        // Sends the screen to the background and back; the progress text must be rebuilt from the
        // bytes already received, not reset.
        heavy.pause().stop().restart().start().resume();
        TransferHost.idle();
        // Two photos of 10 bytes in all were announced and one 5-byte file arrived: 5 of 10 gives
        // 50%.
        assertEquals("50%", ((TextView) heavy.get().findViewById(R.id.progressPerCent)).getText().toString());
    }

    /** A finished light transfer brought back to the front does not start the contact save again. */
    @Test
    public void contactSaveStartsOnceAfterReturningToFinishedLightTransfer() throws Exception {
        TransferHost host = new TransferHost();
        host.grant("android.permission.READ_CALL_LOG");
        TransferHost.installProviders();
        ReceiverListLightClassesActivity lightList = launch(ReceiverListLightClassesActivity.class,
                host.pairedIntent(ReceiverListLightClassesActivity.class, 1, 1));
        host.answer(lightList, true, 3, 6, 9, 8);
        host.peer.didReceivePrepareToReceive(prepare(0, 9, 1, 0, 3, 6, 8));
        // A controller is kept here too, for the lifecycle cycle below.
        ActivityController<ReceiverTransferLightClassesActivity> light =
                Robolectric.buildActivity(ReceiverTransferLightClassesActivity.class, next(lightList)).setup();
        host.peer.didReceiveData(new JSONObject().put("data.type", 9).put("number", "+4915112345678")
                .put("date", 1700000000000L).put("type", "1").put("new", 0).put("duration", 42L));
        // Waits for the call row so the light transfer has done its work before the screen is
        // hidden.
        waitFor(() -> TransferHost.DeviceProvider.rows(TransferHost.CALLS).size() == 1);
        TransferHost.idle();
        light.pause().stop().restart().start().resume();
        TransferHost.idle();
        int saves = 0;
        // Drains the application's queue of started services, one intent per call until null,
        // counting only the contact save service; a second start after the restart would make the
        // count 2.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (ContactSaveService.class.getName().equals(i.getComponent().getClassName())) saves++;
        }
        assertEquals(1, saves);
    }

    /** The sender skips the light classes and prepares count photos of bytes; the intent of the heavy transfer screen. */
    private static Intent heavyTransfer(TransferHost host, int count, long bytes) throws Exception {
        // Only storage permission is granted, since this path skips the light classes.
        host.grant("android.permission.READ_EXTERNAL_STORAGE");
        ReceiverListLightClassesActivity lightList = launch(ReceiverListLightClassesActivity.class,
                host.pairedIntent(ReceiverListLightClassesActivity.class, 1, 1));
        // Showing screen 1 at once moves the light list on with no light transfer, which is how
        // the sender skips those classes.
        host.peer.didReceiveShowScreen(1);
        ReceiverListHeavyClassesActivity heavyList = launch(ReceiverListHeavyClassesActivity.class, next(lightList));
        host.answer(heavyList, false, 13, 12, 14, 11);
        // count and bytes become the photo class's announced count and total, which the heavy
        // transfer screen later uses for its progress.
        host.peer.didReceivePrepareToReceive(prepare(1, 13, count, bytes));
        // The intent the heavy list started, for the caller to launch or check.
        return next(heavyList);
    }
}

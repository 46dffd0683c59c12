/*
 * Leaves a heavy transfer half done in the @Before step, then checks both answers to the resume
 * dialog that the next sender light list shows. Setup installs two apps of 1000 and 2000 bytes,
 * ticks class 11 on the heavy list and starts the transfer. It then reports only the notes app's
 * file as received, pauses the transfer screen and waits for the resume_possible preference. The
 * peer's sent log is cleared last, so each test sees only messages sent after the interruption.
 * `state` points at transfer_state.v1 in the app's files directory, whose presence the restart
 * test checks.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.zenlerio.jio.switchapp.ui.TransferHost.click;
import static com.zenlerio.jio.switchapp.ui.TransferHost.launch;
import static com.zenlerio.jio.switchapp.ui.TransferHost.next;
import static com.zenlerio.jio.switchapp.ui.TransferHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A heavy transfer left half done is saved; the next light list offers to resume or restart it. */
@RunWith(RobolectricTestRunner.class)
public class TransferResumeTest {

    private TransferHost host;
    private File state;

    /** Sends one of two apps, then the heavy transfer screen goes to the background. */
    @Before
    public void interruptHeavyTransfer() throws Exception {
        host = new TransferHost();
        host.grant("android.permission.READ_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE");
        TransferHost.installProviders("+4915112345678");
        // Only the notes file is kept, because it is the one reported as received further down.
        File notes = host.installApp("org.example.notes", 1000);
        host.installApp("org.example.weather", 2000);
        state = host.app.getFileStreamPath("transfer_state.v1");

        SenderListHeavyClassesActivity heavyList = launch(SenderListHeavyClassesActivity.class,
                host.pairedIntent(SenderListHeavyClassesActivity.class, 0, 1));
        waitFor(() -> host.peer.sent.contains("definitions"));
        host.answer(heavyList, false, 13, 12, 14, 11);
        TransferHost.tick(heavyList, 11, true);
        click(heavyList, R.id.startButton);
        ActivityController<SenderTransferHeavyClassesActivity> heavy =
                Robolectric.buildActivity(SenderTransferHeavyClassesActivity.class, next(heavyList)).setup();
        // "files 2" confirms that both installed apps are being sent before one of them is
        // reported done.
        waitFor(() -> host.peer.sent.contains("files 2"));
        // Marking the 1000-byte notes file as received leaves only the 2000-byte weather app still
        // to send.
        host.peer.didReceiveFileInfo(notes.getAbsolutePath(), 1000);
        heavy.pause();
        // Pausing mid-transfer is what saves the state, and waiting on the preference ensures it
        // is written before a test opens the next list.
        waitFor(() -> JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.resume_possible", false));
        host.peer.sent.clear();
    }

    private SenderListLightClassesActivity lightListOffersResume() {
        SenderListLightClassesActivity list = launch(SenderListLightClassesActivity.class,
                host.pairedIntent(SenderListLightClassesActivity.class, 0, 1));
        // Waiting for "definitions" also gives the list time to raise the resume dialog the tests
        // click.
        waitFor(() -> host.peer.sent.contains("definitions"));
        return list;
    }

    @Test
    public void resumeSendsWhatWasLeft() {
        SenderListLightClassesActivity list = lightListOffersResume();
        // Resume sends "screen 1" to the peer and passes transfer_resume to the heavy list.
        click(list, "ResumeConfirmDialogFragment", R.id.resumeButton);
        Intent next = next(list);
        assertTrue(host.peer.sent.contains("screen 1"));
        assertTrue(next.getBooleanExtra("com.zenlerio.jio.jioswitch.transfer_resume", false));

        // the heavy list restores the saved classes and goes straight on to the transfer
        SenderListHeavyClassesActivity heavyList = launch(SenderListHeavyClassesActivity.class, next);
        next = next(heavyList);
        assertEquals(SenderTransferHeavyClassesActivity.class.getName(), next.getComponent().getClassName());
        // The begin message must count one application of 2000 bytes, which is just the unsent
        // weather app; `begin()` doubles as the assertion message so a failure prints it.
        assertTrue(host.peer.begin(), host.peer.begin().contains("\"class.data.type\":11,\"class.data.label\":\"Applications\",\"data.count\":1,\"data.bytes\":2000"));
        // The total of 1 shows that only the restored class, and not a fresh selection, goes on to
        // the transfer.
        assertEquals(1, next.getIntExtra("com.zenlerio.jio.jioswitch.transferable_data_classes_total", 0));
        // Clearing the objects first makes the count below cover only what this resumed screen
        // sends.
        host.peer.objects.clear();
        launch(SenderTransferHeavyClassesActivity.class, next);
        waitFor(() -> host.peer.sent.contains("files 1"));
        assertEquals(1, host.peer.objects.size());
        assertEquals("org.example.weather", ((JioAppObject) host.peer.objects.get(0)).getPackageName());
    }

    @Test
    public void restartDropsTheSavedTransfer() {
        SenderListLightClassesActivity list = lightListOffersResume();
        // The saved state must exist before Restart, so its absence afterwards shows that Restart
        // deleted it.
        assertTrue(state.exists());
        click(list, "ResumeConfirmDialogFragment", R.id.restartButton);
        // Restart reloads the list, which sends a second "definitions"; waiting for a count of two
        // proves the reload, after which both the saved file and the resume flag must be gone.
        waitFor(() -> host.peer.sent.stream().filter("definitions"::equals).count() == 2);
        assertFalse(state.exists());
        assertFalse(JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.resume_possible", false));
    }
}

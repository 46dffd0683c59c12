/*
 * Drives the sending side through light list, light transfer, heavy list, heavy transfer and
 * report. The peer of a TransferHost records what goes to the other phone: messages as strings in
 * sent, the begin message through begin(), and sent objects in objects. Each step waits for the
 * recorded message before answering or clicking, since the messages are not recorded at once. A
 * second test checks the per-class byte sum with sizes whose total passes the int range.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioCallLogObject;
import com.zenlerio.jio.switchapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.zenlerio.jio.switchapp.ui.TransferHost.click;
import static com.zenlerio.jio.switchapp.ui.TransferHost.launch;
import static com.zenlerio.jio.switchapp.ui.TransferHost.next;
import static com.zenlerio.jio.switchapp.ui.TransferHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Old phone: light list, call log sent, heavy list, an app sent, report screen. */
@RunWith(RobolectricTestRunner.class)
public class SenderTransferFlowTest {

    @Test
    public void sendsCallLogAndAppThenReachesReport() throws Exception {
        TransferHost host = new TransferHost();
        host.grant("android.permission.READ_CALL_LOG");
        // Seeds the call log with one call from this number, which must come out as the first
        // object sent.
        TransferHost.installProviders("+4915112345678");
        // peer type 3 (other phone through the box): the transfer is logged and reported
        SenderListLightClassesActivity lightList = launch(SenderListLightClassesActivity.class,
                host.pairedIntent(SenderListLightClassesActivity.class, 0, 3));
        // The light list must have sent its definitions before the peer's answer can be matched to
        // them.
        waitFor(() -> host.peer.sent.contains("definitions"));
        host.answer(lightList, true, 3, 6, 9, 8);
        // The peer's name shows in the status once its answer is in.
        assertEquals("Choose what to send to Peer Phone", text(lightList, R.id.transferStatus));

        click(lightList, R.id.startButton);
        Intent next = next(lightList);
        // The begin message lists the chosen classes, with data type 9, the call log class, as the
        // first entry.
        assertTrue(host.peer.begin(), host.peer.begin().contains("\"progress.setup.key.list\":[{\"class.data.type\":9"));
        assertEquals(SenderTransferLightClassesActivity.class.getName(), next.getComponent().getClassName());

        SenderTransferLightClassesActivity light = launch(SenderTransferLightClassesActivity.class, next);
        // complete is recorded once the light transfer has sent its objects.
        waitFor(() -> host.peer.sent.contains("complete"));
        assertEquals("+4915112345678", ((JioCallLogObject) host.peer.objects.get(0)).getNumber());
        TransferHost.idle();
        click(light, R.id.button);
        next = next(light);
        // Moving on tells the peer to show screen 1, which the receiving side waits for.
        assertTrue(host.peer.sent.contains("screen 1"));

        // A 1234-byte APK, the size that appears as data.bytes in the heavy begin message.
        File apk = host.installApp("org.example.notes", 1234);
        host.grant("android.permission.READ_EXTERNAL_STORAGE");
        // Clearing the record makes the next wait see the heavy list's own definitions, not the
        // light list's.
        host.peer.sent.clear();
        SenderListHeavyClassesActivity heavyList = launch(SenderListHeavyClassesActivity.class, next);
        waitFor(() -> host.peer.sent.contains("definitions"));
        host.answer(heavyList, false, 13, 12, 14, 11);
        // the heavy rows may come up unticked (listed before counting ends): the user ticks Applications
        TransferHost.tick(heavyList, 11, true);
        click(heavyList, R.id.startButton);
        next = next(heavyList);
        // Applications carries count 1 and the APK's 1234 bytes.
        assertTrue(host.peer.begin(), host.peer.begin().contains("{\"class.data.type\":11,\"class.data.label\":\"Applications\",\"data.count\":1,\"data.bytes\":1234"));

        SenderTransferHeavyClassesActivity heavy = launch(SenderTransferHeavyClassesActivity.class, next);
        // The heavy screen announces one file and sends an object of class 11 for it.
        waitFor(() -> host.peer.sent.contains("files 1"));
        assertTrue(host.peer.sent.contains("object 11"));
        // The peer confirms the file with its size, then the transfer as complete.
        host.peer.didReceiveFileInfo(apk.getAbsolutePath(), 1234);
        host.peer.didReceiveTransferComplete();
        waitFor(() -> host.peer.sent.contains("complete"));
        TransferHost.idle();
        // 1234 bytes over 1024 is about 1.205, shown as 1.21kB for both sent and total.
        assertEquals("1.21kB of 1.21kB", text(heavy, R.id.progressBytes));
        click(heavy, R.id.button);
        next = next(heavy);
        assertEquals(ReportSendingActivity.class.getName(), next.getComponent().getClassName());
        // The report screen is opened with finishing set to true.
        assertTrue(next.getBooleanExtra("com.zenlerio.jio.jioswitch.finishing", false));
    }

    /** Two confirmed apps of 1.5 GB each count 3 GB for the Applications class. */
    @Test
    public void classBytesPassTwoGigabytes() throws Exception {
        TransferHost host = new TransferHost();
        host.grant("android.permission.READ_EXTERNAL_STORAGE");
        // These APK sizes differ from the byte total checked below, which comes from the peer's
        // confirmations alone.
        File notes = host.installApp("org.example.notes", 1000);
        File weather = host.installApp("org.example.weather", 2000);
        SenderListHeavyClassesActivity heavyList = launch(SenderListHeavyClassesActivity.class,
                host.pairedIntent(SenderListHeavyClassesActivity.class, 0, 1));
        waitFor(() -> host.peer.sent.contains("definitions"));
        host.answer(heavyList, false, 13, 12, 14, 11);
        TransferHost.tick(heavyList, 11, true);
        click(heavyList, R.id.startButton);
        launch(SenderTransferHeavyClassesActivity.class, next(heavyList));
        // Waits until both files are announced.
        waitFor(() -> host.peer.sent.contains("files 2"));
        // the peer confirms each file with its size
        host.peer.didReceiveFileInfo(notes.getAbsolutePath(), 1_500_000_000L);
        host.peer.didReceiveFileInfo(weather.getAbsolutePath(), 1_500_000_000L);
        TransferHost.idle();
        // 1,500,000,000 twice is 3,000,000,000, above the int maximum of 2,147,483,647, so this
        // passes only if the class's sent bytes are summed in a long; dataClasses is static and
        // shared by the screens.
        assertEquals(3_000_000_000L, BasePeerTransferActivity.dataClasses.get(11).getBytesSent());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

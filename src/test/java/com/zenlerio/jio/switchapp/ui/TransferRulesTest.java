/*
 * Checks rules of the light and heavy class screens. These cover what Start does with nothing
 * ticked, how skips move the sender and receiver, when Continue is enabled after messages, how the
 * receiver asks for and hands back the default SMS role, and which apps the app list lets through.
 * Each test gets a fresh TransferHost with call log and SMS permissions and `installProviders`
 * called before any screen launches. `senderList` opens the sender light list, waits for its
 * definitions, then calls `host.answer` with classes 3, 6, 9 and 8, the same set the receiver SMS
 * test uses. Results are read from the peer's sent log, its begin message and its received
 * objects.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zenlerio.jio.jiocore.managers.JioAppManager;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.zenlerio.jio.switchapp.ui.TransferHost.click;
import static com.zenlerio.jio.switchapp.ui.TransferHost.launch;
import static com.zenlerio.jio.switchapp.ui.TransferHost.next;
import static com.zenlerio.jio.switchapp.ui.TransferHost.prepare;
import static com.zenlerio.jio.switchapp.ui.TransferHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Selection, skip and default SMS app rules of the transfer screens. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    private TransferHost host;

    @Before
    public void setUp() {
        host = new TransferHost();
        host.grant("android.permission.READ_CALL_LOG", "android.permission.READ_SMS");
        TransferHost.installProviders("+4915112345678");
    }

    private SenderListLightClassesActivity senderList() throws Exception {
        SenderListLightClassesActivity list = launch(SenderListLightClassesActivity.class,
                host.pairedIntent(SenderListLightClassesActivity.class, 0, 1));
        waitFor(() -> host.peer.sent.contains("definitions"));
        host.answer(list, true, 3, 6, 9, 8);
        return list;
    }

    @Test
    public void untickingEveryClassStartsNothing() throws Exception {
        SenderListLightClassesActivity list = senderList();
        // After class 9 is unticked, Start must show the nothing_selected toast and neither begin
        // a transfer nor open a screen.
        TransferHost.tick(list, 9, false);
        click(list, R.id.startButton);

        assertEquals(list.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
        assertNull(host.peer.begin());
        assertNull(shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void senderSkippingLightClassesGoesToHeavyList() throws Exception {
        SenderListLightClassesActivity list = senderList();
        // Skip leads to the heavy list and sends "screen 1", but never a begin message.
        click(list, R.id.skipButton);
        assertEquals(SenderListHeavyClassesActivity.class.getName(), next(list).getComponent().getClassName());
        assertTrue(host.peer.sent.contains("screen 1"));
        assertNull(host.peer.begin());
    }

    @Test
    public void receiverFollowsTheSendersSkips() {
        ReceiverListLightClassesActivity lightList = launch(ReceiverListLightClassesActivity.class,
                host.pairedIntent(ReceiverListLightClassesActivity.class, 1, 1));
        // The receiver moves only on the sender's show-screen messages: screen 1 takes it to its
        // heavy list, and screen 2 takes it to the report screen.
        host.peer.didReceiveShowScreen(1);
        Intent next = next(lightList);
        assertEquals(ReceiverListHeavyClassesActivity.class.getName(), next.getComponent().getClassName());

        ReceiverListHeavyClassesActivity heavyList = launch(ReceiverListHeavyClassesActivity.class, next);
        host.peer.didReceiveShowScreen(2);
        assertEquals(ReportSendingActivity.class.getName(), next(heavyList).getComponent().getClassName());
    }

    /** When messages were sent, Continue waits until the receiver confirms it wrote them. */
    @Test
    public void continueWaitsForTheReceiverAfterMessages() throws Exception {
        // Builds one inbox row, with the unused columns set to null, before the list opens, so the
        // light transfer has one message to send.
        ContentValues sms = new ContentValues();
        for (String column : new String[]{"thread_id", "person", "status", "subject", "protocol"}) sms.putNull(column);
        sms.put("address", "+4915112345678"); sms.put("date", 1700000000000L); sms.put("type", "1");
        sms.put("read", "1"); sms.put("seen", "1"); sms.put("body", "See you at 8");
        TransferHost.DeviceProvider.rows(TransferHost.INBOX).add(sms);
        SenderListLightClassesActivity list = senderList();
        click(list, R.id.startButton);
        SenderTransferLightClassesActivity light = launch(SenderTransferLightClassesActivity.class, next(list));
        // Once "complete" has been sent, idling lets the screen settle; "object 8" shows the
        // message went out, yet Continue stays disabled until the receiver confirms.
        waitFor(() -> host.peer.sent.contains("complete"));
        TransferHost.idle();
        assertTrue(host.peer.sent.contains("object 8"));
        assertFalse(light.findViewById(R.id.button).isEnabled());

        // The receiver's transfer complete is what enables Continue.
        host.peer.didReceiveTransferComplete();
        TransferHost.idle();
        assertTrue(light.findViewById(R.id.button).isEnabled());
    }

    /** Messages are written only as default SMS app: the role is asked for, then handed back. */
    @Test
    public void messagesWaitForTheDefaultSmsRoleWhichIsHandedBack() throws Exception {
        ReceiverListLightClassesActivity lightList = launch(ReceiverListLightClassesActivity.class,
                host.pairedIntent(ReceiverListLightClassesActivity.class, 1, 1));
        host.answer(lightList, true, 3, 6, 9, 8);
        host.peer.didReceivePrepareToReceive(prepare(0, 8, 1, 0));
        ReceiverTransferLightClassesActivity light = launch(ReceiverTransferLightClassesActivity.class, next(lightList));
        // Opening the receiver transfer screen asks to become the default SMS app through
        // ACTION_CHANGE_DEFAULT, naming its own package, with request code 10.
        ShadowActivity.IntentForResult ask = shadowOf(light).getNextStartedActivityForResult();
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", ask.intent.getAction());
        assertEquals(light.getPackageName(), ask.intent.getStringExtra("package"));
        assertEquals(10, ask.requestCode);

        // A message that arrives before the role is granted must not reach the inbox yet.
        host.peer.didReceiveData(new JSONObject().put("data.type", 8).put("receipient", "+4915112345678")
                .put("date", "1700000000000").put("type", "1").put("read", "1").put("seen", "1").put("bodyText", "See you at 8"));
        TransferHost.idle();
        List<ContentValues> inbox = TransferHost.DeviceProvider.rows(TransferHost.INBOX);
        assertTrue(inbox.isEmpty());

        // Making this package the default and returning RESULT_OK lets the held message be
        // written, after which "complete" is sent; `inbox` is the live row list, so the wait sees
        // the write.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(light.getPackageName());
        shadowOf(light).receiveResult(ask.intent, Activity.RESULT_OK, null);
        waitFor(() -> inbox.size() == 1 && host.peer.sent.contains("complete"));
        assertEquals("See you at 8", inbox.get(0).getAsString("body"));

        host.peer.didReceiveShowScreen(1);
        ReceiverListHeavyClassesActivity heavyList = launch(ReceiverListHeavyClassesActivity.class, next(light));
        // After the light transfer, the heavy list hands the role back to com.android.messaging
        // with request code 11.
        ShadowActivity.IntentForResult handBack = shadowOf(heavyList).getNextStartedActivityForResult();
        assertEquals("com.android.messaging", handBack.intent.getStringExtra("package"));
        assertEquals(11, handBack.requestCode);
    }

    /** The apps row's list: an app unticked there is left out of the totals and not sent. */
    @Test
    public void onlyTheAppsLeftTickedAreSent() throws Exception {
        // Two apps of 1000 and 2000 bytes are installed, and the storage permission is granted
        // before the heavy list starts.
        host.installApp("org.example.notes", 1000);
        host.installApp("org.example.weather", 2000);
        host.grant("android.permission.READ_EXTERNAL_STORAGE");
        SenderListHeavyClassesActivity heavyList = launch(SenderListHeavyClassesActivity.class,
                host.pairedIntent(SenderListHeavyClassesActivity.class, 0, 1));
        waitFor(() -> host.peer.sent.contains("definitions"));
        host.answer(heavyList, false, 13, 12, 14, 11);
        // Ticking class 11 and clicking its show-list control opens the APPLIST fragment; idling
        // lets that fragment transaction run before it is looked up.
        TransferHost.tick(heavyList, 11, true).findViewById(R.id.showapplist).performClick();
        TransferHost.idle();
        View appList = heavyList.getSupportFragmentManager().findFragmentByTag("APPLIST").getView();
        ListView apps = (ListView) appList.findViewById(android.R.id.list);
        // Only the list's child views can be clicked, so the loop walks them and matches each by
        // its item's file path, clicking the weather row's checkbox.
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (((JioAppManager.AppDescription) apps.getItemAtPosition(i)).getFilePath().contains("weather")) {
                apps.getChildAt(i).findViewById(R.id.checkBoxSelection).performClick();
            }
        }
        appList.findViewById(R.id.appselectionlistdone).performClick();
        click(heavyList, R.id.startButton);
        Intent next = next(heavyList);
        // A begin count of 1 with 1000 bytes shows that only notes is left selected after Done.
        assertTrue(host.peer.begin(), host.peer.begin().contains("\"class.data.type\":11,\"class.data.label\":\"Applications\",\"data.count\":1,\"data.bytes\":1000"));

        launch(SenderTransferHeavyClassesActivity.class, next);
        waitFor(() -> host.peer.sent.contains("files 1"));
        // Exactly one object, the notes app, must be sent.
        assertEquals(1, host.peer.objects.size());
        assertEquals("org.example.notes", ((JioAppObject) host.peer.objects.get(0)).getPackageName());
    }
}

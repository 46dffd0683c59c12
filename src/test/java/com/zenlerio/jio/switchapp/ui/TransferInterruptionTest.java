/*
 * Drives the transfer screens under Robolectric to check how each kind of interruption ends. A
 * TransferHost supplies paired intents and a peer whose `sent` list records what the app told the
 * other device, plus helpers that launch screens, click dialog buttons and return the next started
 * intent. Each test gets a fresh host, with the call log permission granted and `installProviders`
 * called before any screen starts. The tests then check which dialog a back press, peer cancel,
 * Wi-Fi loss, connection loss or exit raises, what reaches the peer, and where navigation goes
 * next.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.zenlerio.jio.switchapp.ui.TransferHost.click;
import static com.zenlerio.jio.switchapp.ui.TransferHost.launch;
import static com.zenlerio.jio.switchapp.ui.TransferHost.next;
import static com.zenlerio.jio.switchapp.ui.TransferHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cancel dialog, peer cancel, Wi-Fi loss, connection loss and exit on the transfer screens. */
@RunWith(RobolectricTestRunner.class)
public class TransferInterruptionTest {

    private TransferHost host;

    @Before
    public void setUp() {
        host = new TransferHost();
        host.grant("android.permission.READ_CALL_LOG");
        TransferHost.installProviders("+4915112345678");
    }

    /**
     * Opens the sender light list and blocks until "definitions" has been sent to the peer, so a
     * test acts only once the screen has finished that exchange. Sender screens here pass 0 as the
     * second `pairedIntent` argument, and receiver screens pass 1.
     */
    private SenderListLightClassesActivity senderList() {
        SenderListLightClassesActivity list = launch(SenderListLightClassesActivity.class,
                host.pairedIntent(SenderListLightClassesActivity.class, 0, 1));
        waitFor(() -> host.peer.sent.contains("definitions"));
        return list;
    }

    /**
     * Checks the shared ending of a broken transfer: the next screen is StartActivity with
     * FLAG_ACTIVITY_CLEAR_TOP set, so the screens above an existing start screen are cleared
     * rather than a new one being stacked.
     */
    private static void assertRestart(Intent next) {
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backAsksToCancelAndCancelTellsTheSender() {
        ReceiverListLightClassesActivity list = launch(ReceiverListLightClassesActivity.class,
                host.pairedIntent(ReceiverListLightClassesActivity.class, 1, 1));
        // The first back press is answered with Continue, and then no screen may start and no
        // "cancel" may reach the peer, so the dialog alone never cancels.
        list.onBackPressed();
        click(list, "TransferCancelDialogFragment", R.id.continueButton);
        assertNull(shadowOf(list).peekNextStartedActivity());
        assertFalse(host.peer.sent.contains("cancel"));

        // The second back press confirms Cancel, which must both tell the peer and leave the
        // screen.
        list.onBackPressed();
        click(list, "TransferCancelDialogFragment", R.id.cancelButton);
        assertTrue(host.peer.sent.contains("cancel"));
        // the receiver's transfer is logged, so it ends on the report screen
        assertEquals(ReportSendingActivity.class.getName(), next(list).getComponent().getClassName());
    }

    @Test
    public void peerCancelEndsTheTransfer() {
        SenderListLightClassesActivity list = senderList();
        // The peer's cancel arrives without any local dialog, and the sender must go straight back
        // to the start screen.
        host.peer.didReceiveTransferCancel();
        assertRestart(next(list));
    }

    @Test
    public void wifiLossWhileHiddenShowsTheBreakOnReturn() {
        ActivityController<SenderListLightClassesActivity> screen = Robolectric.buildActivity(
                SenderListLightClassesActivity.class, host.pairedIntent(SenderListLightClassesActivity.class, 0, 1)).setup();
        waitFor(() -> host.peer.sent.contains("definitions"));
        // Pausing first makes the Wi-Fi loss happen while the screen is hidden; idling runs the
        // posted work so the unbound engine and the saved transfer_break flag can be checked
        // before the screen returns.
        screen.pause();
        host.wifi(false);
        TransferHost.idle();
        assertFalse(JioReplicationClient.getInstance().isEngineBound());
        assertTrue(JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.error.transfer_break", false));

        // On resume the saved flag must raise the break dialog, whose OK restarts at the start
        // screen.
        screen.resume();
        click(screen.get(), "TransferBreakDialogFragment", R.id.okButton);
        assertRestart(next(screen.get()));
    }

    @Test
    public void connectionLossLeadsToTheWifiList() {
        SenderListLightClassesActivity list = senderList();
        // The loss handler is called directly instead of cutting the network, so only the dialog
        // and the navigation after it are tested.
        list.updateUiForConnectionLoss();
        click(list, "ConnectionLossDialogFragment", R.id.okButton);
        Intent next = next(list);
        assertEquals(WifiConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SHOW_WIFI_LIST", false));
        // The -1 default makes a missing transfer type fail rather than pass as 0.
        assertEquals(0, next.getIntExtra("com.zenlerio.jio.jioswitch.transfer_type", -1));
    }

    @Test
    public void exitIsConfirmedBeforeTheAppCloses() {
        SenderListHeavyClassesActivity heavyList = launch(SenderListHeavyClassesActivity.class,
                host.pairedIntent(SenderListHeavyClassesActivity.class, 0, 1));
        // Skip on the heavy list sends "screen 2" and marks the next intent with transfer_skip,
        // and that intent then opens the heavy transfer screen.
        click(heavyList, R.id.skipButton);
        assertTrue(host.peer.sent.contains("screen 2"));
        Intent next = next(heavyList);
        assertTrue(next.getBooleanExtra("com.zenlerio.jio.jioswitch.transfer_skip", false));

        SenderTransferHeavyClassesActivity heavy = launch(SenderTransferHeavyClassesActivity.class, next);
        click(heavy, R.id.button);
        // No must leave the screen open; only the later Yes may finish it.
        click(heavy, "ExitConfirmDialogFragment", R.id.noButton);
        assertFalse(heavy.isFinishing());

        click(heavy, R.id.button);
        click(heavy, "ExitConfirmDialogFragment", R.id.yesButton);
        // The main looper is advanced by 1500 ms of clock time so that work Yes posts with a delay
        // runs before `isFinishing` and the finished preference are checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(heavy.isFinishing());
        assertTrue(JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.finished", false));
    }
}

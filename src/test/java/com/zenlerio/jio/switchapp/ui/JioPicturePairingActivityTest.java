/*
 * Tests the picture pairing screen in its receiver (transfer type 1) and sender (0) roles against
 * the recording peer engine. PicturePair is a shared singleton holding both sides' picks and the
 * peer id, so setUp resets it along with the app's statics, and the tests set its fields directly
 * where a peer message would. launch opens the screen toward BOXPEER1 and pick selects a picture
 * and presses the button. Outcomes are read from what the engine recorded, the fragment shown, the
 * next screen, and PicturePair's indexes.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.zenlerio.jio.jiocore.PicturePair;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.PicturePairingCompleteFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.zenlerio.jio.switchapp.ui.PairingHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JioPicturePairingActivityTest {
    private PeerEngine peer;

    @Before
    public void setUp() {
        reset();
        PicturePair.getInstance().reset();
        peer = bindPeer();
    }

    @After
    public void tearDown() {
        release();
    }

    /**
     * Opens the screen with peer type 3 toward BOXPEER1, which has no peer id yet.
     */
    private static JioPicturePairingActivity launch(int transferType) {
        Intent intent = extras(JioPicturePairingActivity.class, transferType, 3)
                .putExtra(X + "target_device", phone("BOXPEER1", null));
        return Robolectric.buildActivity(JioPicturePairingActivity.class, intent).setup().get();
    }

    private static void pick(JioPicturePairingActivity a, int index) {
        idle();
        ListView pictures = a.findViewById(R.id.pictureList);
        // The index serves as both position and row id; idling first lets the list lay out its
        // rows.
        pictures.performItemClick(pictures.getChildAt(index), index, index);
        a.findViewById(R.id.button).performClick();
        idle();
    }

    /** The peer's pick arrives (as discovery hands it on), the receiver picks the same -> light list. */
    @Test
    public void receiverMatchingPickGoesToLightList() {
        JioPicturePairingActivity a = launch(1);
        // The peer's pick is written to PicturePair before it is announced through the engine, the
        // order discovery hands it on in.
        PicturePair.getInstance().setSecondIndex(2);
        PicturePair.getInstance().setFirstPeerId("peer-7");
        peer.didReceivePictureMatchingSelection("peer-7", 2);
        pick(a, 2);
        // PeerEngine records restartDiscovery as "complete pairing", so this waits for the
        // receiver to finish pairing.
        waitFor(() -> peer.sent.contains("complete pairing"));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PicturePairingCompleteFragment);
        Intent next = next(a);
        assertEquals("ReceiverListLightClassesActivity", screen(next));
        assertEquals("peer-7", next.getStringExtra(X + "target_device_id"));
    }

    /** The receiver picked first; the peer's pick is reported twice -> pairing completes once. */
    @Test
    public void receiverCompletesPairingOnceForARepeatedPeerPick() {
        JioPicturePairingActivity a = launch(1);
        // Here the receiver picks before the peer's pick arrives, the reverse of the previous
        // test.
        pick(a, 2);
        PicturePair.getInstance().setSecondIndex(2);
        PicturePair.getInstance().setFirstPeerId("peer-7");
        peer.didReceivePictureMatchingSelection("peer-7", 2);
        peer.didReceivePictureMatchingSelection("peer-7", 2);
        assertEquals("ReceiverListLightClassesActivity", screen(next(a)));
        // A second started screen would mean the repeated report was handled twice.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Exactly one completion must be sent, although the matching pick was reported twice.
        assertEquals(1, peer.sent.stream().filter("complete pairing"::equals).count());
    }

    /** Sender: its pick goes out with the connection; a different confirmed pick -> failure dialog, pick again. */
    @Test
    public void senderMismatchShowsFailureAndPicksAgain() {
        JioPicturePairingActivity a = launch(0);
        pick(a, 1);
        waitFor(() -> peer.sent.contains("connect BOXPEER1"));
        // The sender's own pick is stored as the second index.
        assertEquals(1, PicturePair.getInstance().getSecondIndex());

        // The first index is set to 0, unlike the sender's pick of 1, before the peer confirms
        // with 0.
        PicturePair.getInstance().setFirstIndex(0);
        peer.didReceiveConfirmedConnection("peer-7", 0);
        DialogFragment failed = dialog(a, "PicturePairingFailureDialog");
        failed.getDialog().findViewById(R.id.tryAgainButton).performClick();
        idle();
        // Try again must clear the stored pick to -1 and re-enable the button so another picture
        // can be chosen.
        assertEquals(-1, PicturePair.getInstance().getSecondIndex());
        assertTrue(a.findViewById(R.id.button).isEnabled());
    }
}

/*
 * Checks two screens the apps list opens, each built directly from a hand-made intent. The profile
 * test picks a gender and age group, presses Continue, and reads both the stored preferences and
 * the result intent. The offer test registers a launchable partner app with the shadow package
 * manager, builds the offer from the server's data file, and checks that launching copies the
 * coupon, starts that app and sends one local APP_ACTIVATED broadcast. The app, idle and text
 * helpers come from StartActivityTest.
 */
package com.zenlerio.jio.switchapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The profile and offer screens the apps list opens. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerActivitiesTest {
    /**
     * Same prefix as StartActivityTest, so extra and preference keys match.
     */
    static final String X = StartActivityTest.X;

    @Test
    public void profileIsStoredAndReturned() {
        // the apps list passes its own extras on
        Intent intent = new Intent(StartActivityTest.app(), ConsumerProfileActivity.class).putExtra(X + "which_app_list", 2);
        ConsumerProfileActivity profile = Robolectric.buildActivity(ConsumerProfileActivity.class, intent).setup().get();
        // Continue stays disabled until both a gender and an age group are chosen.
        assertFalse(profile.findViewById(R.id.continueButton).isEnabled());
        profile.findViewById(R.id.genderFemale).performClick();
        profile.findViewById(R.id.ageGroup3).performClick();
        assertTrue(profile.findViewById(R.id.continueButton).isEnabled());
        profile.findViewById(R.id.continueButton).performClick();

        // Both choices are saved as preferences under the prefixed keys, as well as returned in
        // the result.
        assertEquals("3002", JioSwitchApplication.getStringPreference(X + "gender", null));
        assertEquals("2503", JioSwitchApplication.getStringPreference(X + "age_group", null));
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        Intent result = shadowOf(profile).getResultIntent();
        assertEquals("3002", result.getStringExtra(X + "gender"));
        // The incoming which_app_list, 2, is carried back in the result.
        assertEquals(2, result.getIntExtra(X + "which_app_list", -1));
    }

    @Test
    public void offerLaunchCopiesCouponAndAnnounces() throws Exception {
        // the partner app is installed on the phone
        ComponentName notesMain = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Adds an ACTION_MAIN/LAUNCHER activity for com.example.notes, so a launch intent can be
        // resolved for the partner app.
        shadowOf(StartActivityTest.app().getPackageManager()).addActivityIfNotPresent(notesMain);
        shadowOf(StartActivityTest.app().getPackageManager()).addIntentFilterForActivity(notesMain,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        // the offer as the server hands it out
        String json = new String(Files.readAllBytes(new File(StandInServer.dataDir("server"), "snw/mob/offers/getoffercode.json").toPath()));
        // Parsing starts at the first line that begins with {, skipping text before it; if there
        // is none, indexOf gives -1 and -1 + 1 = 0 parses the whole file.
        JioOfferObject offer = new JioOfferObject(new JSONObject(json.substring(json.indexOf("\n{") + 1)));
        Bundle args = new Bundle();
        args.putInt("org.reliance.jio.APP_ID", 101);
        args.putString("org.reliance.jio.APP_NAME", "Notes");
        args.putString("org.reliance.jio.APP_PACKAGE_NAME", "com.example.notes");
        args.putInt("org.reliance.jio.OFFER_ID", 501);
        args.putParcelable("org.reliance.jio.OFFER", offer);
        ConsumerOfferActivity screen = Robolectric.buildActivity(ConsumerOfferActivity.class,
                new Intent(StartActivityTest.app(), ConsumerOfferActivity.class).putExtras(args)).setup().get();
        StartActivityTest.idle(10);

        final List<Intent> heard = new ArrayList<>();
        // Registered after setup, so only broadcasts caused by the launch click are counted.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
        }, new IntentFilter("com.zenlerio.jio.jioswitch.APP_ACTIVATED"));

        assertTrue(StartActivityTest.text(screen, R.id.offerCode).contains("NOTES-3M-0001"));
        screen.findViewById(R.id.launchAppButton).performClick();
        StartActivityTest.idle(10);

        ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("NOTES-3M-0001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("com.example.notes", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
        // Exactly one broadcast, carrying offer id 501 from the extras.
        assertEquals(1, heard.size());
        assertEquals(501, heard.get(0).getIntExtra("OFFER_ID", -1));
        assertTrue(screen.isFinishing());
    }
}

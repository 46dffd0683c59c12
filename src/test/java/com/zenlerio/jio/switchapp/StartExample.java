/*
 * Walks the app screen by screen under Robolectric, beginning with the package's launch intent.
 * Each next screen is built from the component of the intent the previous activity started, and
 * each screen's views are printed before that intent is taken. The walk ends after five screens,
 * when nothing was started, or when the started intent names no component. Both servers are
 * stopped in the finally block whatever happens.
 */
package com.zenlerio.jio.switchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): does the host's part and no more. It starts the stand-in server and
 * box on the URLs of the app's settings, launches the manifest's launcher activity, lets the posted
 * delays run and prints each screen the app reaches with its visible texts and buttons.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both StandInServer instances start before the launcher activity is built, on folders
        // relative to the working directory, so the test must run from the project root.
        StandInServer server = StandInServer.start(context.getString(R.string.server_url), new File("stubs/standin/server"));
        StandInServer box = StandInServer.start(context.getString(R.string.box_url), new File("stubs/standin/box"));
        try {
            Intent next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // screens caps the walk at five activities, so two screens that start each other
            // cannot loop forever.
            for (int screens = 0; next != null && screens < 5; screens++) {
                // The started intent's class name is loaded by reflection; asSubclass throws
                // ClassCastException if it is not an Activity. setup() runs create, start,
                // postCreate, resume and makes the activity visible.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // At most 50 rounds of 100 ms, i.e. 5 seconds of main-looper time. peek leaves the
                // started intent queued, so getNextStartedActivity below still gets it.
                for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                print(activity);
                next = shadowOf(activity).getNextStartedActivity();
                // An implicit intent has no component to build, so only its action is printed and
                // the walk stops.
                if (next != null && next.getComponent() == null) {
                    System.out.println("== the app asks the system for: " + next.getAction());
                    next = null;
                }
            }
        } finally {
            server.stop();
            box.stop();
        }
    }

    /**
     * Dialog windows are separate from the activity's decor view, so each support DialogFragment
     * with a live dialog is printed from its own window.
     */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                    System.out.println("   dialog " + fragment.getTag() + ":");
                    print(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
                }
            }
        }
    }

    /**
     * Depth-first over visible views: a hidden group hides its whole subtree. Button is tested
     * before TextView because Button extends TextView, and empty text views print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("   [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.AppMonitorService;
import com.zenlerio.jio.switchapp.utils.HostNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

import static com.zenlerio.jio.switchapp.ui.TransferHost.click;
import static com.zenlerio.jio.switchapp.ui.TransferHost.next;
import static com.zenlerio.jio.switchapp.ui.TransferHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The partner apps list in the store: profile first, then the box's apps; installing asks before using mobile data. */
@RunWith(RobolectricTestRunner.class)
public class JioAppsListActivityTest {
    /**
     * The Robolectric application; its shadow is where service bindings are registered and started
     * screens are read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server, box;
    /**
     * Kept so tearDown destroys the same service instance whose binder was registered.
     */
    private ServiceController<AppMonitorService> monitor;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), StandInServer.dataDir("server"));
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box"));
        monitor = Robolectric.buildService(AppMonitorService.class).create();
        // Any bindService for AppMonitorService now receives this created instance's binder, so
        // the activity talks to a real in-process service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppMonitorService.class),
                new ComponentName(app, AppMonitorService.class), monitor.get().onBind(null));
        // A static flag keeps its value between tests in one run, so it is cleared to stop a
        // previous test's wait-dialog state leaking in.
        JioBaseActivity.pleaseWaitShowing = false;
        HostNetwork.joinWifi("SNWBOX-1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The transfer directory reports 100000 blocks with 50000 free and 50000 available, so
        // storage checks find room on the mounted storage.
        ShadowStatFs.registerStats(BusHandler.transferDirectory, 100000, 50000, 50000);
    }

    @After
    public void tearDown() {
        monitor.destroy(); // it leaves no activation listener to a later test
        if (server != null) server.stop();
        if (box != null) box.stop();
    }

    /** Opens the list as the start screen does and answers the profile screen it asks for. */
    private JioAppsListActivity openWithProfile() {
        // Extras as the start screen sets them: list 2, not finishing, this device's maker, and
        // the StartActivity intent that back should return to.
        Intent open = new Intent(app, JioAppsListActivity.class)
                .putExtra("com.zenlerio.jio.jioswitch.which_app_list", 2)
                .putExtra("com.zenlerio.jio.jioswitch.finishing", false)
                .putExtra("com.zenlerio.jio.jioswitch.manufacturer", Build.MANUFACTURER)
                .putExtra("com.zenlerio.jio.jioswitch.return_to_activity", new Intent(app, StartActivity.class));
        ActivityController<JioAppsListActivity> screen = Robolectric.buildActivity(JioAppsListActivity.class, open).setup();
        JioAppsListActivity list = screen.get();
        TransferHost.idle();
        // The list's first start must be the consumer profile screen, requested for a result.
        ShadowActivity.IntentForResult profile = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ConsumerProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        // The same start also sits in the plain started-activity queue; taking it out lets
        // next(list) later return only screens started after it.
        shadowOf(list).getNextStartedActivity();
        // The answer copies the request and adds gender 3002 and age group 2502, the values later
        // looked for in the box request's query.
        Intent answer = new Intent(profile.intent).putExtra("com.zenlerio.jio.jioswitch.gender", "3002")
                .putExtra("com.zenlerio.jio.jioswitch.age_group", "2502");
        // The result is delivered between pause and resume, as when a started screen returns to a
        // running activity.
        screen.pause();
        shadowOf(list).receiveResult(profile.intent, Activity.RESULT_OK, answer);
        screen.resume();
        waitFor(() -> list.findViewById(android.R.id.list) != null && ((ListView) list.findViewById(android.R.id.list)).getCount() == 2);
        return list;
    }

    @Test
    public void listsTheAppsTheBoxHoldsForTheProfile() throws Exception {
        JioAppsListActivity list = openWithProfile();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        assertEquals("Notes", ((JioAppObject) rows.getItemAtPosition(0)).getAppName());
        assertEquals("Weather", ((JioAppObject) rows.getItemAtPosition(1)).getAppName());
        // The box must have seen the apps request within 100 ms; its query doubles as the failure
        // message below.
        StandInServer.Request get = box.await("GET", "/snw/users/1/apps", 100);
        assertTrue(get.query, get.query.contains("gender=3002") && get.query.contains("age=2502"));

        // back returns to the screen the list was opened from
        list.onBackPressed();
        // Back must start the screen carried in return_to_activity and finish the list.
        assertEquals(StartActivity.class.getName(), next(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void installingOverMobileDataIsConfirmedFirst() throws Exception {
        JioAppsListActivity list = openWithProfile();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is reported connected, so the install path sees a metered network and has to
        // ask first.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        View install = null; // the screen's button, not a row's
        // Only the fragment root's direct children are scanned, since findViewById searches
        // depth-first and could reach an installButton inside a list row first.
        ViewGroup screen = (ViewGroup) list.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i).getId() == R.id.installButton) install = screen.getChildAt(i);
        }
        install.performClick();
        // Declining must start no download: await gets 300 ms and null is expected when nothing
        // arrives in that time.
        click(list, "MobileDataEnabledDialogFragment", R.id.noButton);
        assertNull(box.await("GET", "/apps/com.example.notes.apk", 300));
        install.performClick();
        click(list, "MobileDataEnabledDialogFragment", R.id.yesButton);
        // After accepting, the box should be asked for the Notes APK within 5 s.
        assertNotNull(box.await("GET", "/apps/com.example.notes.apk", 5000));
    }

    /** Notes is installed and has an offer on the server: View offer opens it, and again after the list is reopened. */
    @Test
    public void viewOfferOpensTheOfferEachTime() throws Exception {
        // A minimal PackageInfo with matching package names is enough for the package manager to
        // report Notes as installed.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app.getPackageManager()).installPackage(notes);
        HostNetwork.joinMobile();
        // The list is opened twice, so the offer button must also work on a freshly reopened list.
        for (int open = 1; open <= 2; open++) {
            ListView rows = (ListView) openWithProfile().findViewById(android.R.id.list);
            // One-element arrays let the lambdas below hand back a result, since captured locals
            // must be effectively final.
            View[] viewOffer = {null};
            waitFor(() -> {
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View button = rows.getChildAt(i).findViewById(R.id.offerButton);
                    // Rows whose offer button is hidden or disabled are skipped; if several
                    // qualify, the last one wins.
                    if (button.getVisibility() == View.VISIBLE && button.isEnabled()) viewOffer[0] = button;
                }
                return viewOffer[0] != null;
            });
            viewOffer[0].performClick();
            Intent[] offer = {null};
            waitFor(() -> {
                // Started intents are drained until the offer screen appears; any other screen
                // started along the way is dropped.
                for (Intent i; offer[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (ConsumerOfferActivity.class.getName().equals(i.getComponent().getClassName())) offer[0] = i;
                }
                return offer[0] != null;
            });
            // Offer id 501 must come through; -1 is the default when the extra is missing.
            assertEquals(501, offer[0].getIntExtra("org.reliance.jio.OFFER_ID", -1));
        }
    }
}

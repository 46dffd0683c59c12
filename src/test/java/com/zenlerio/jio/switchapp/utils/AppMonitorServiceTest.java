package com.zenlerio.jio.switchapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.model.UserActionLogger;
import com.zenlerio.jio.switchapp.ui.ConsumerOfferActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** The app monitor: partner apps from the box, reminders on the open network, installs and activations logged. */
@RunWith(RobolectricTestRunner.class)
public class AppMonitorServiceTest {
    private StandInServer server;
    private StandInServer box;
    /** The monitor under test: destroyed at the end, so it leaves no activation listener to a later test. */
    private ServiceController<AppMonitorService> controller;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // no screen of the app in front (one an earlier test class left resumed marked it visible), as a screen's onPause leaves it
        AppMonitorService.markNotificationHidden();
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), StandInServer.dataDir("server"));
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box"));
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
        box.stop();
    }

    static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void partnerAppsFromTheBoxAreRemindedOnMobileData() throws Exception {
        controller = Robolectric.buildService(AppMonitorService.class).create();
        HostNetwork.joinWifi("SNWBOX-1");
        controller.startCommand(0, 1);
        File partnerApps = new File(context.getFilesDir(), "recommended_apps.json");
        runUntil(partnerApps::exists);
        assertNotNull(box.await("GET", "/snw/users/1/apps", 100));
        assertTrue("partner apps saved", partnerApps.exists());

        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); // as StartActivity does
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // earlier starts and bindings
        }
        HostNetwork.joinMobile();

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("a network change starts the monitor", AppMonitorService.class.getName(), restart.getComponent().getClassName());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("install reminder", shadowOf(nm).getNotification(2));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long next = HostNetwork.alarmFor(am, AppMonitorService.class).triggerAtTime - System.currentTimeMillis();
        assertTrue("next reminder in a day: " + next, Math.abs(next - AlarmManager.INTERVAL_DAY) < 60000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));
    }

    /** The apps list screen's part: asks the service for the partner apps (from the server off the box), waits for reply 3. */
    private List<String> loadPartnerApps(AppMonitorService service) throws Exception {
        final List<String> replies = new CopyOnWriteArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.what + ":" + m.arg1)));
        Bundle profile = new Bundle();
        profile.putString("com.zenlerio.jio.jioswitch.manufacturer", "Maker");
        service.updateAppData(profile, client, 3);
        runUntil(() -> replies.contains("3:1"));
        assertTrue("apps list reply: " + replies, replies.contains("3:1"));
        return replies;
    }

    private StandInServer.Request awaitAction(String type, int count) throws Exception {
        runUntil(() -> actions(type).size() >= count);
        List<StandInServer.Request> posts = actions(type);
        assertTrue("user action " + type + " posted: " + server.received(), posts.size() >= count);
        return posts.get(count - 1);
    }

    private List<StandInServer.Request> actions(String type) {
        List<StandInServer.Request> posts = new ArrayList<>();
        for (StandInServer.Request r : server.received()) {
            if (r.path.equals("/snw/mob/useractions") && r.body.contains("\"activityType\":\"" + type + "\"")) {
                posts.add(r);
            }
        }
        return posts;
    }

    private String savedState(String packageName) throws Exception {
        for (String line : Files.readAllLines(new File(context.getFilesDir(), "recommended_apps.json").toPath())) {
            JSONObject app = new JSONObject(line);
            if (packageName.equals(app.optString("appPackage"))) {
                return app.optString("key.app.state");
            }
        }
        return null;
    }

    @Test
    public void partnerInstallAndOfferActivationArePostedToTheServer() throws Exception {
        controller = Robolectric.buildService(AppMonitorService.class).create();
        HostNetwork.joinMobile();
        AppMonitorService service = controller.get();
        List<String> replies = loadPartnerApps(service);
        assertNotNull(server.await("POST", "/snw/mob/offers", 100).header("X-VID"));

        Bundle install = new Bundle();
        install.putInt("org.reliance.jio.APP_LIST_TYPE", 2);
        install.putString("org.reliance.jio.APP_PACKAGE_NAME", "com.example.notes");
        install.putParcelable("org.reliance.jio.APP_URI", Uri.fromFile(new File(context.getFilesDir(), "com.example.notes.apk")));
        service.installApp(install, new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.what + ":" + m.arg1))));
        Intent[] installer = new Intent[1];
        runUntil(() -> (installer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        Thread.sleep(200); // the user confirms the installer; meanwhile the service notes the pending install

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.notes";
        shadowOf(context.getPackageManager()).installPackage(installed);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        StandInServer.Request install1 = awaitAction("I", 1);
        assertTrue(install1.body, install1.body.contains("\"appId\":101"));
        runUntil(() -> "6".equals(savedState("com.example.notes")));
        assertEquals("installed", "6", savedState("com.example.notes"));

        Bundle offer = new Bundle();
        offer.putInt("org.reliance.jio.OFFER_ID", 501);
        offer.putInt("org.reliance.jio.APP_ID", 101);
        service.requestOffer(offer, new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.what + ":" + m.arg1))));
        awaitAction("V", 1);
        Intent offerScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConsumerOfferActivity.class.getName(), offerScreen.getComponent().getClassName());
        assertEquals("NOTES-3M-0001", ((JioOfferObject) offerScreen.getParcelableExtra("org.reliance.jio.OFFER")).getCode());

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenlerio.jio.jioswitch.APP_ACTIVATED")
                .putExtra("APP_ID", 101).putExtra("OFFER_ID", 501).putExtra("APP_PACKAGE", "com.example.notes"));
        StandInServer.Request activation = awaitAction("A", 1);
        assertTrue(activation.body, activation.body.contains("\"offerId\":501"));
        runUntil(() -> "7".equals(savedState("com.example.notes")));
        assertEquals("activated", "7", savedState("com.example.notes"));
    }

    @Test
    public void savedOfflineActivationIsPostedWhenPowerIsPluggedInOnWifi() throws Exception {
        controller = Robolectric.buildService(AppMonitorService.class).create();
        HostNetwork.joinWifi("HomeNet");
        loadPartnerApps(controller.get());
        new UserActionLogger().recordOfflineActivation(101, "0"); // activated earlier, with no network

        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !"com.zenlerio.jio.jioswitch.SEND_OFFLINE_ACTIVATION_DATA".equals(start.getAction())) {
            // bindings and other starts
        }
        assertNotNull("power plug-in starts the monitor", start);
        controller.withIntent(start).startCommand(0, 2);

        StandInServer.Request offline = awaitAction("O", 1);
        assertTrue(offline.body, offline.body.contains("\"appId\":101"));
        runUntil(() -> !JioSwitchApplication.containsPreference("com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA"));
        assertFalse("sent data is dropped", JioSwitchApplication.containsPreference("com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA"));
    }
}

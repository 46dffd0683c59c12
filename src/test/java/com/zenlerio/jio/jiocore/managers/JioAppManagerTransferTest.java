/*
 * Checks that an installed app's package file travels from the old phone and is listed on the new
 * phone. The test installs a package in the shadow package manager and sends with light transfer
 * off. It then removes the package and its file before receiving, so only the delivered bytes can
 * bring the app back.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zenlerio.jio.jiocore.objects.JioAppObject;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The apps data class (11) moving between phones; partner apps and offers are JioAppManagerTest's. */
public class JioAppManagerTransferTest extends TwoPhones {

    @Test
    public void appArrivesReadyToInstall() throws Exception {
        File apk = file("apps/game.apk", "apk-bytes");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(info);
        JioAppManager sender = new JioAppManager();
        sender.setLightTransfer(false);
        // One app of 9 bytes, which is the length of apk-bytes.
        assertEquals("count 11 1 9", sendFiles(sender));
        assertEquals("Game", ((JioAppManager.AppDescription) sender.getAppList().get(0)).getAppName());
        assertEquals("done 11 0", events.await("done 11"));

        shadowOf(app.getPackageManager()).deletePackage(info.packageName);
        apk.delete();
        JioAppManager receiver = receiver(new JioAppManager(), 1);
        wire.deliver();
        wire.arrive(apk.getPath(), "apk-bytes".getBytes());
        assertEquals("done 11 0", received.await("done 11"));
        receiver.loadReceivedApps(null);
        ArrayList<JioAppObject> apps = receiver.getTransferredApps();
        // After loadReceivedApps reads the arrivals, the app keeps its label and package name, and
        // its state is expected to be 4.
        assertEquals("Game com.example.game 4", apps.get(0).getAppName() + " " + apps.get(0).getPackageName() + " " + apps.get(0).getState());
    }
}

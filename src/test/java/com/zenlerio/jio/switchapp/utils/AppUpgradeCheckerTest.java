package com.zenlerio.jio.switchapp.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;

/** The checker's skip rule (the answers themselves are tested through SplashActivity in SplashActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeCheckerTest {

    /** Serves this appversion answer, runs one check as SplashActivity does, returns what the listener heard. */
    private static String check(String versions) throws Exception {
        File data = StandInServer.copyOf(StandInServer.dataDir("server"));
        Files.write(new File(data, "snw/mob/appversion.json").toPath(), versions.getBytes());
        StandInServer server = StandInServer.start(JioSwitchApplication.getServerUrl(), data);
        try {
            final String[] result = new String[1];
            AppUpgradeChecker checker = new AppUpgradeChecker(RuntimeEnvironment.getApplication());
            checker.setListener(new AppUpgradeListener() {
                public void onMandatoryUpdate() { result[0] = "mandatory"; }
                public void onOptionalUpdate() { result[0] = "optional"; }
                public void onNoUpdate() { result[0] = "none"; }
            });
            checker.checkForUpdate();
            for (int i = 0; i < 250 && result[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
            return result[0];
        } finally {
            server.stop();
        }
    }

    private static void skippedAgo(long millis) {
        JioSwitchApplication.setLongPreference(AppUpgradeChecker.SKIP_TIME_KEY, System.currentTimeMillis() - millis);
    }

    @Test
    public void skippedOptionalUpdateIsOfferedAgainAfterADay() throws Exception {
        String newer = "{\"currentVersion\":2,\"minimumVersion\":1}";
        new AppUpgradeChecker(RuntimeEnvironment.getApplication()).recordServerCallTime();
        assertEquals("none", check(newer));
        skippedAgo(AlarmManager.INTERVAL_DAY + 60000);
        assertEquals("optional", check(newer));
    }

    @Test
    public void skipDoesNotPassTheMandatoryUpdate() throws Exception {
        skippedAgo(1000);
        assertEquals("mandatory", check("{\"currentVersion\":2,\"minimumVersion\":2}"));
    }

    @Test
    public void unreadableAnswerIsNoUpdate() throws Exception {
        assertEquals("none", check("<html>maintenance</html>"));
    }
}

package com.zenlerio.jio.switchapp.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.network.NetworkManager;
import com.zenlerio.jio.jiocore.utils.network.NetworkRequest;
import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.jiocore.utils.network.ResponseCallback;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the app's server for the current and the lowest allowed version of the app
 * (GET {server}/snw/mob/appversion?os=android&package=..., answer
 * {"currentVersion":N,"minimumVersion":M}, version codes) and compares them with the installed
 * version code: below the lowest allowed one is a mandatory update, below the current one an
 * optional update (not offered again for a day after the user skipped it); no answer or an
 * error means no update.
 */
public class AppUpgradeChecker implements ResponseCallback {
    private static final Logger LOG = Logger.getInstance();
    private static final String TAG = "AppUpgradeChecker";
    static final String SKIP_TIME_KEY = "com.zenlerio.jio.jioswitch.UPGRADE_SKIP_TIME";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppUpgradeListener listener;

    public AppUpgradeChecker(Context context) {
        this.context = context;
    }

    public void setListener(AppUpgradeListener listener) {
        this.listener = listener;
    }

    public void checkForUpdate() {
        String url = String.format("%s/snw/mob/appversion?os=android&package=%s",
                JioSwitchApplication.getServerUrl(), Uri.encode(context.getPackageName()));
        NetworkRequest request = new NetworkRequest(url, null, null, "APP UPGRADE CHECK", this);
        request.setNetworkType(1);
        request.setMaxRetries(1);
        LOG.debug(TAG, "checkForUpdate: " + url);
        NetworkManager.getInstance().doGet(request);
    }

    @Override
    public void onSuccess(String tag, NetworkResponse response) {
        int result = 0;
        try {
            JSONObject versions = new JSONObject(response.getBody());
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            LOG.info(TAG, "onSuccess: installed=" + installed + ", versions=" + versions);
            if (installed < versions.getInt("minimumVersion")) {
                result = 2;
            } else if (installed < versions.getInt("currentVersion")) {
                long skipped = JioSwitchApplication.getLongPreference(SKIP_TIME_KEY, 0L);
                long now = System.currentTimeMillis();
                result = (now >= skipped && now - skipped < AlarmManager.INTERVAL_DAY) ? 0 : 1;
            }
        } catch (JSONException e) {
            LOG.warn(TAG, "onSuccess: bad answer: " + e.toString());
        } catch (PackageManager.NameNotFoundException e) {
            LOG.warn(TAG, "onSuccess: " + e.toString());
        } catch (RuntimeException e) {
            LOG.warn(TAG, "onSuccess: " + e.toString());
        }
        notifyListener(result);
    }

    @Override
    public void onFailure(String tag, NetworkResponse response) {
        LOG.warn(TAG, "onFailure: " + response);
        notifyListener(0);
    }

    /** 2 mandatory, 1 optional, 0 none; on the main thread. */
    private void notifyListener(final int result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (result == 2) {
                    listener.onMandatoryUpdate();
                } else if (result == 1) {
                    listener.onOptionalUpdate();
                } else {
                    listener.onNoUpdate();
                }
            }
        });
    }

    /** Opens this app's page in the store. */
    public void openPlayStore() {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Records that the user skipped the optional update now. */
    public void recordServerCallTime() {
        JioSwitchApplication.setLongPreference(SKIP_TIME_KEY, System.currentTimeMillis());
    }
}

/*
 * Hosts the consumer-offer fragment and handles its callbacks: launching the offered app, opening
 * a URL, or cancelling. The app id and offer come from intent extras in onCreate and are refreshed
 * in onNewIntent. Each onResume puts a fresh fragment, built from the current extras, into the
 * container. Launching copies any coupon code to the clipboard, then passes the launch intent and
 * an APP_ACTIVATED broadcast to a runnable on the main handler. The cancel, back and destroy paths
 * go through closeActivity, which unregisters the connection listener and then finishes.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.ConsumerOfferCallback;
import com.zenlerio.jio.switchapp.ui.transfer.ConsumerOfferFragment;

public class ConsumerOfferActivity extends JioBaseActivity implements ConsumerOfferCallback {
    static final Logger logger = Logger.getInstance();

    /**
     * The app id is -1 when the extra is missing. onLaunchApp acts only when the callback's app id
     * matches this value.
     */
    private int appId;
    private JioOfferObject offer;

    @Override
    protected Fragment getCurrentFragment() {
        return ConsumerOfferFragment.newInstance(getIntent().getExtras());
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("ConsumerOfferActivity", "onCreate");
        // A missing extras bundle is replaced by an empty one, so the reads below fall back to
        // their defaults.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        this.appId = bundle.getInt("org.reliance.jio.APP_ID", -1);
        this.offer = (JioOfferObject) bundle.getParcelable("org.reliance.jio.OFFER");
        registerConnectionListener(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras and action. Those calls are in
        // getCurrentFragment and in the back and cancel checks.
        setIntent(intent);
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        this.appId = bundle.getInt("org.reliance.jio.APP_ID", -1);
        this.offer = (JioOfferObject) bundle.getParcelable("org.reliance.jio.OFFER");
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.debug("ConsumerOfferActivity", "onStart: network connected? mIsOnWifiNetwork? " + this.onWifi
                + ", mIsOnBoxNetwork? " + this.onBox);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("ConsumerOfferActivity", "onResume: network connected? mIsOnWifiNetwork? "
                + this.onWifi + ", mIsOnBoxNetwork? " + this.onBox);
        // Any existing fragment is replaced rather than kept, so the fragment is rebuilt from the
        // latest extras on every resume. commitAllowingStateLoss lets the commit go through even
        // after state has been saved.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragment == null) {
            fragmentTransaction.add(R.id.fragment_container, getCurrentFragment());
        } else {
            fragmentTransaction.replace(R.id.fragment_container, getCurrentFragment());
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeActivity();
    }

    @Override
    public void onLaunchApp(int appId, String packageName) {
        logger.debug("ConsumerOfferActivity", "onLaunchApp(" + appId + "," + packageName + ")");
        logger.debug("ConsumerOfferActivity", "onLaunchApp: network connected? mIsOnWifiNetwork? "
                + this.onWifi + ", mIsOnBoxNetwork? " + this.onBox);
        // Callbacks for any other app id are ignored.
        if (this.appId == appId) {
            logger.debug("ConsumerOfferActivity", "onLaunchApp: mOffer=" + this.offer);
            final int offerId = this.offer.getOfferId();
            String coupon = this.offer.getCode();
            if (coupon != null) {
                // Below API 11 only the older text clipboard exists. Later versions store the code
                // as labelled ClipData.
                if (Build.VERSION.SDK_INT < 11) {
                    ((ClipboardManager) getSystemService("clipboard")).setText(coupon);
                } else {
                    ((android.content.ClipboardManager) getSystemService("clipboard"))
                            .setPrimaryClip(ClipData.newPlainText("Coupon Code", coupon));
                }
            }
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(872415232);
            // The broadcast carries the app id, offer id and package name for local receivers.
            Intent activatedIntent = new Intent("com.zenlerio.jio.jioswitch.APP_ACTIVATED");
            activatedIntent.putExtra("APP_ID", appId);
            activatedIntent.putExtra("OFFER_ID", offerId);
            activatedIntent.putExtra("APP_PACKAGE", packageName);
            final android.support.v4.content.LocalBroadcastManager manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
            // Starting the app and sending the broadcast are deferred to the main handler through
            // AppLaunchRunnable.
            mainHandler.post(new AppLaunchRunnable(this, intent, manager,
                    activatedIntent, appId, offerId, packageName));
        }
    }

    @Override
    public void onOpenUrl(String url) {
        // Null or empty URLs are ignored.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.setFlags(872415232);
            startActivity(intent);
        }
    }

    @Override
    public void onCancel() {
        logger.info("ConsumerOfferActivity", "onCancel");
        // When the activity was opened by a VIEW intent, cancelling opens the apps list with the
        // deep-link flag. Otherwise it returns RESULT_CANCELED to the caller.
        if (getIntent().getAction() != null
                && getIntent().getAction().equals("android.intent.action.VIEW")) {
            Intent intent = new Intent(this, JioAppsListActivity.class);
            intent.putExtra("com.zenlerio.jio.jioswitch.start_from_deeplink", true);
            startActivity(intent);
            closeActivity();
        } else {
            setResult(RESULT_CANCELED);
            closeActivity();
        }
    }

    @Override
    public void onBackPressed() {
        logger.info("ConsumerOfferActivity", "onBackPressed");
        // Uses the same routing as onCancel.
        if (getIntent().getAction() != null
                && getIntent().getAction().equals("android.intent.action.VIEW")) {
            Intent intent = new Intent(this, JioAppsListActivity.class);
            intent.putExtra("com.zenlerio.jio.jioswitch.start_from_deeplink", true);
            startActivity(intent);
            closeActivity();
        } else {
            setResult(RESULT_CANCELED);
            closeActivity();
        }
    }

    /**
     * Every exit path uses this method so the listener registered in onCreate is removed before
     * finishing.
     */
    final void closeActivity() {
        unregisterConnectionListener();
        finish();
    }
}

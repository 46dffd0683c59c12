/*
 * Shows the splash screen, runs an app upgrade check when resumed, and then either opens
 * StartActivity after a delay or shows an upgrade dialog. onResume finishes at once when the
 * FINISH_UP extra is set, and otherwise calls launchNextActivity. A new AppUpgradeChecker starts
 * there only when no check is in progress and no dialog is visible. The checker answers through
 * onNoUpdate, onOptionalUpdate or onMandatoryUpdate, and the dialog buttons come back through
 * onButtonClicked. Going forward always passes through callNextActivity and onStopped, which post
 * SplashNextActivity to mainHandler.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.MandatoryUpgradeDialog;
import com.zenlerio.jio.switchapp.ui.transfer.MandatoryUpgradeListener;
import com.zenlerio.jio.switchapp.ui.transfer.UpgradeDialog;
import com.zenlerio.jio.switchapp.ui.transfer.UpgradeDialogListener;
import com.zenlerio.jio.switchapp.utils.AppUpgradeChecker;
import com.zenlerio.jio.switchapp.utils.AppUpgradeListener;

public class SplashActivity extends JioBaseActivity implements UpgradeDialogListener, MandatoryUpgradeListener, AppUpgradeListener {
    static final Logger logger = Logger.getInstance();
    private final int splashDelayMillis = 2000;     //delay before showing next Activity
    private AppUpgradeChecker upgradeProcedure = null;
    /**
     * Set when a check starts and cleared when an update dialog is shown or the activity is
     * created, so each resume starts at most one check.
     */
    public boolean upgradeProcedureCalled = false;

    /**
     * While true, launchNextActivity starts no new check.
     */
    public boolean dialogVisible = false;


    public SplashActivity() {
        super("SplashActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(128);
        logger.info("SplashActivity", "onCreate Time " + System.currentTimeMillis());

        setContentView(R.layout.activity_splash);

        // Both flags are reset so that a fresh creation always runs the check on its first resume.
        upgradeProcedureCalled = false;
        dialogVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        final boolean finishUp = getIntent().getBooleanExtra("FINISH_UP", false);
        logger.debug("SplashActivity", "onResume: should we finish? " + finishUp);
        if (finishUp) {
            // The extra is removed so that a later resume with the same intent runs the normal
            // path instead of finishing again.
            getIntent().removeExtra("FINISH_UP");
            final long sTime = System.currentTimeMillis();
            logger.info("SplashActivity", "onResume: turnOffPleaseWait [" + sTime + "]");
            turnOffPleaseWait(sTime);
            // The task goes to the background before the activity finishes, and the method returns
            // without checking for updates.
            moveTaskToBack(true);
            logger.debug("SplashActivity", "onResume: finish [" + sTime + "]");
            finish();
            return;
        }

        final long mTime = System.currentTimeMillis();
        launchNextActivity();
        long eTime = System.currentTimeMillis() - mTime;
        logger.info("SplashActivity", "Time elapsed for launchNextActivity: " + eTime + ":" + mTime + ":" + System.currentTimeMillis());
    }

    public void setDialogVisible(boolean dialogVisible) {
        this.dialogVisible = dialogVisible;
    }

    private void launchNextActivity() {

        logger.debug("SplashActivity","launchNextActivity: sAppUpdateProcedureCalled? "+this.upgradeProcedureCalled);
        logger.debug("SplashActivity", "launchNextActivity: mDialogVisible? " + this.dialogVisible);

        // Both guards must be false; e.g. with an update dialog showing, dialogVisible blocks a
        // repeat check when the screen resumes.
        if( !upgradeProcedureCalled && !dialogVisible)
        {
            upgradeProcedure = new AppUpgradeChecker(this);
            upgradeProcedure.setListener(this);
            upgradeProcedureCalled = true;
            upgradeProcedure.checkForUpdate();
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base back handling.
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void setupViews() {
        //nop
    }

    @Override
    protected void loadData() {
        //nop
    }

    @Override
    protected Fragment getCurrentFragment() {
        return null;
    }

    @Override
    protected void handleNetworkChange() {
        logger.debug("SplashActivity","handleNetworkConnectionChange active network: "+this.connectionLabel+", connected? "+this.isConnectedNetwork+", on wifi? "+this.onWifi+", on box? "+this.onBox+", on device hotspot? "+this.onHotspot);
    }

    @Override
    public void onButtonClicked(Button buttonClicked) {

        int tagNumber = super.getButtonTag(buttonClicked);
        logger.info("SplashActivity","onButtonPressed tag:"+tagNumber);

        switch (tagNumber)
        {
            case R.string.app_upgrade_allow:       //yes, I want to update
                // Only the store is opened; no further screen is scheduled.
                upgradeProcedure.openPlayStore();
                logger.debug("SplashActivity","exit_confirm");
                break;
            case R.string.app_upgrade_deny:        //I want to skip update
            {
                // The server call time is recorded before moving on, and the screen leaves only
                // after the 2000 ms delay in onStopped.
                upgradeProcedure.recordServerCallTime();
                callNextActivity();                         //go to the next Activity
                Log.d("SplashActivity","Nothing to do stay on the screen");
            }
            break;
            case R.string.done_confirm_upgrade:

                // For a mandatory upgrade the only path forward is the store.
                upgradeProcedure.openPlayStore();
                logger.debug("SplashActivity","Mandatory app upgrade");
                break;
            default:
                Log.e("SplashActivity", "unknown tag: " + tagNumber + ", button: " + buttonClicked);
                // Any unknown tag shows a toast and does nothing else.
                Toast.makeText(this, "I'm afraid I can't do that.", Toast.LENGTH_LONG).show();
                break;
        }

    }

    public void onStopped()
    {
        //open next screen with delay
        Intent intent = new Intent(this, StartActivity.class);
        // The next screen opens after a fixed 2000 ms, through SplashNextActivity on mainHandler.
        this.mainHandler.postDelayed(new SplashNextActivity(this, intent), 2000L);
    }

    public void callNextActivity(){
        final long sTime = System.currentTimeMillis();
        this.onStopped();
        long eTime = System.currentTimeMillis() - sTime;
        logger.info("SplashActivity", "Time elapsed for callNextActivity-"+ eTime + ":" + sTime + ":" + System.currentTimeMillis());
    }

    @Override
    public void onMandatoryUpdate() {
        MandatoryUpgradeDialog upgradeDialog = new MandatoryUpgradeDialog();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(upgradeDialog,null);
        // commitAllowingStateLoss lets the dialog be added even after the state has been saved.
        // Clearing upgradeProcedureCalled lets a later resume check again unless dialogVisible is
        // set.
        transaction.commitAllowingStateLoss();        //apply the transaction
        upgradeProcedureCalled = false;

    }

    @Override
    public void onOptionalUpdate() {
        UpgradeDialog upgradeDialog = new UpgradeDialog();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(upgradeDialog,null);
        transaction.commitAllowingStateLoss();        //apply the transaction
        upgradeProcedureCalled = false;
    }

    @Override
    public void onNoUpdate() {
        final long sTime = System.currentTimeMillis();
        this.callNextActivity();
        long eTime = System.currentTimeMillis() - sTime;
        logger.info("SplashActivity", "Time elapsed for skipSplashActivityTimeOut-"+ eTime + ":" + sTime + ":" + System.currentTimeMillis());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The home item is consumed without any action; all other items return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}

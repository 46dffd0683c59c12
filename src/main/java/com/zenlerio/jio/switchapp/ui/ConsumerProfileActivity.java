/*
 * Shows the profile fragment that asks for gender and age group, saves the confirmed answers to
 * preferences and returns them as the activity result. Confirming returns RESULT_OK with the
 * incoming extras plus both values, while back returns RESULT_CANCELED. Both paths end in
 * onStopped, which unregisters the connection listener registered in onCreate before finishing.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.ConsumerProfileFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ConsumerProfileListener;

public class ConsumerProfileActivity extends JioBaseActivity implements ConsumerProfileListener {
    private static final Logger logger = Logger.getInstance();

    @Override
    protected void setupViews() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected Fragment getCurrentFragment() {
        return ConsumerProfileFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerConnectionListener(false);
        // The fragment is added only when the container is empty, so a recreated activity keeps
        // its restored fragment instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            Fragment fragment = getCurrentFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info("ConsumerProfileActivity", "onResume() mIsOnBoxNetwork? " + this.onBox);
    }

    @Override
    protected void handleNetworkChange() {
        logger.info("ConsumerProfileActivity", "handleNetworkConnectionChange is the activity visible? "
                + this.isVisible
                + ", mIsOnBoxNetwork? "
                + this.onBox
                + ", mIsOnWifiNetwork?"
                + this.onWifi);
        super.handleNetworkChange();
    }

    @Override
    public void onProfileConfirmed(String gender, String ageGroup) {
        logger.info("ConsumerProfileActivity", "PROFILE: onContinue(" + gender + "," + ageGroup + ")");
        // These are the same preference keys that UserActionLogger reads for ageGroup and gender.
        JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.age_group", ageGroup);
        JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.gender", gender);
        
        Intent intent = new Intent();
        Bundle bundle = getIntentExtras();
        // The incoming extras are copied first so the caller gets its original data back, then the
        // two profile values are added on top.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("com.zenlerio.jio.jioswitch.gender", gender);
        intent.putExtra("com.zenlerio.jio.jioswitch.age_group", ageGroup);
        setResult(RESULT_OK, intent);
        logger.info("ConsumerProfileActivity", "PROFILE: onContinue(" + gender + "," + ageGroup
                + ") finished?");
        onStopped();
    }

    @Override
    public void onBackPressed() {
        logger.info("ConsumerProfileActivity", "PROFILE: back pressed");
        setResult(RESULT_CANCELED);
        onStopped();
    }

    @Override
    public void onButtonClicked(Button button) {
        logger.info("ConsumerProfileActivity", "onButtonPressed(" + button + ")");
        // Only the connection-loss OK button is handled here; every other tag goes to the base
        // class.
        switch (getButtonTag(button)) {
            case R.string.dialog_connection_loss_ok_button:
                gotoConnectionControl();
                break;
            default:
                super.onButtonClicked(button);
                break;
        }
    }

    private void onStopped() {
        unregisterConnectionListener();
        finish();
    }

}

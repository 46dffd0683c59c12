package com.zenlerio.jio.switchapp.ui;

import android.net.wifi.WifiInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenlerio.jio.switchapp.R;

class ShowWifiListTask implements Runnable {
    Fragment fragment;
    FragmentManager fragmentManager;
    final WifiConnectionActivity activity;
    WifiInfo wifiInfo;
    FragmentTransaction transaction;

    /**
     * Connection info, the current container fragment and a new transaction are all captured here,
     * when the task is built. Changes made before run() are not seen.
     */
    ShowWifiListTask(WifiConnectionActivity activity) {
        this.activity = activity;
        this.wifiInfo = this.activity.wifiManager.getConnectionInfo();
        this.fragmentManager = this.activity.getSupportFragmentManager();
        this.fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        this.transaction = fragmentManager.beginTransaction();
    }

    @Override
    public void run() {
        WifiConnectionActivity.logger.debug("WifiConnectionActivity", "showWifiList: connectedWifiInfo=" + this.wifiInfo);
        WifiConnectionActivity.logger.debug("WifiConnectionActivity", "showWifiList: fragment=" + this.fragment + ", fragment is resumed? " + (this.fragment == null ? "-" : Boolean.valueOf(this.fragment.isResumed())));
        Fragment wifiListFragment = this.activity.createWifiListFragment(this.wifiInfo);
        // No fragment in the container takes the first path, which also calls addToBackStack(null) on the
        // transaction. A fragment for which isVisible() is true takes the second path.
        if (this.fragment == null) {
            this.transaction.add(R.id.fragment_container, wifiListFragment);
            this.transaction.addToBackStack(null);
        } else if (this.fragment.isVisible()) {
            this.transaction.replace(R.id.fragment_container, wifiListFragment);
        } else {
            // In this branch nothing is queued, but commitAllowingStateLoss() below is still called on the transaction.
            WifiConnectionActivity.logger.warn("WifiConnectionActivity", "showWifiList: SHOW WHEN?");
        }
        this.transaction.commitAllowingStateLoss();
        WifiConnectionActivity.logger.warn("WifiConnectionActivity", "showWifiList: DONE");
    }
}

package com.zenlerio.jio.switchapp.ui;

import android.net.wifi.WifiInfo;

import com.zenlerio.jio.switchapp.R;

class ShowWifiListTask implements Runnable {
    android.support.v4.app.w fragment;
    android.support.v4.app.ag fragmentManager;
    final WifiConnectionActivity activity;
    WifiInfo wifiInfo;
    android.support.v4.app.as transaction;

    /**
     * Connection info, the current container fragment and a new transaction are all captured here,
     * when the task is built. Changes made before run() are not seen.
     */
    ShowWifiListTask(WifiConnectionActivity activity) {
        this.activity = activity;
        this.wifiInfo = this.activity.wifiManager.getConnectionInfo();
        this.fragmentManager = this.activity.f();
        this.fragment = fragmentManager.a(R.id.fragment_container);
        this.transaction = fragmentManager.a();
    }

    @Override
    public void run() {
        WifiConnectionActivity.logger.debug("WifiConnectionActivity", "showWifiList: connectedWifiInfo=" + this.wifiInfo);
        WifiConnectionActivity.logger.debug("WifiConnectionActivity", "showWifiList: fragment=" + this.fragment + ", fragment is resumed? " + (this.fragment == null ? "-" : Boolean.valueOf(this.fragment.p())));
        android.support.v4.app.w wifiListFragment = this.activity.createWifiListFragment(this.wifiInfo);
        // No fragment in the container takes the first path, which also calls a(null) on the
        // transaction. A fragment for which q() is true takes the second path.
        if (this.fragment == null) {
            this.transaction.a(R.id.fragment_container, wifiListFragment);
            this.transaction.a((String) null);
        } else if (this.fragment.q()) {
            this.transaction.b(R.id.fragment_container, wifiListFragment);
        } else {
            // In this branch nothing is queued, but b() below is still called on the transaction.
            WifiConnectionActivity.logger.warning("WifiConnectionActivity", "showWifiList: SHOW WHEN?");
        }
        this.transaction.b();
        WifiConnectionActivity.logger.warning("WifiConnectionActivity", "showWifiList: DONE");
    }
}

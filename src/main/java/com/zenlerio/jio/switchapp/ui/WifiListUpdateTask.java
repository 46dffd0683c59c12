/*
 * Refills the Wi-Fi network list: it empties the adapter, adds every network from the given list,
 * shows the list group and reattaches the adapter to the list view. The adapter must be a
 * WifiNetworkAdapter, because it is cast without a check.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Build;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.WifiNetwork;
import com.zenlerio.jio.switchapp.ui.adapter.WifiNetworkAdapter;

import java.util.ArrayList;
import java.util.Iterator;

class WifiListUpdateTask implements Runnable {
    final ListView listView;
    final ListAdapter adapter;
    final ArrayList networks;
    final HotspotDetailsActivity activity;

    WifiListUpdateTask(HotspotDetailsActivity activity, ListAdapter adapter, ArrayList networks, ListView listView) {
        this.activity = activity;
        this.adapter = adapter;
        this.networks = networks;
        this.listView = listView;
    }

    @Override
    public void run() {
        WifiNetworkAdapter wifiAdapter = (WifiNetworkAdapter) this.adapter;
        wifiAdapter.clear();
        // Bulk addAll is used from API level 11; below that, each element is cast to WifiNetwork
        // and added one at a time.
        if (Build.VERSION.SDK_INT >= 11) {
            wifiAdapter.addAll(this.networks);
        } else {
            Iterator it = this.networks.iterator();
            while (it.hasNext()) {
                wifiAdapter.add((WifiNetwork) it.next());
            }
        }
        ((RadioGroup) this.activity.findViewById(R.id.listGroup)).setVisibility(0);
        this.listView.setAdapter(wifiAdapter);
    }
}

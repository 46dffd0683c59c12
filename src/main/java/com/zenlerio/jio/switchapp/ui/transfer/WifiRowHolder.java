/*
 * Caches a Wi-Fi row's name, status, signal and radio button views for reuse, and keeps the
 * adapter that created the row.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

class WifiRowHolder {
    public TextView nameView;
    public TextView statusView;
    public ImageView signalView;
    public RadioButton radioButton;

    final WifiNetworkAdapter adapter;

    WifiRowHolder(WifiNetworkAdapter adapter) {
        this.adapter = adapter;
    }
}

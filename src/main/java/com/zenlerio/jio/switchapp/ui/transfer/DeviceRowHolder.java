/*
 * Caches a row's name view and radio button so reused rows skip findViewById.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.RadioButton;
import android.widget.TextView;

class DeviceRowHolder {
    final DeviceListAdapter adapter;

    DeviceRowHolder(DeviceListAdapter adapter) {
        this.adapter = adapter;
    }

    public TextView nameView;
    public RadioButton radioButton;
}

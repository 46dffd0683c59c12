/*
 * Handles a tap on a row's radio button. It finds the device by the position in the button's tag,
 * moves the fragment's selection to it, and unchecks the previous radio when the UUID differs. If
 * the continue button is visible, it is enabled to match the new radio's checked state. Otherwise
 * the device goes straight to the fragment's listener.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

class DeviceRowCheckListener implements View.OnClickListener {
    final DeviceListAdapter adapter;
    final DeviceRowHolder holder;

    DeviceRowCheckListener(DeviceListAdapter adapter, DeviceRowHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // The tag must be the Integer position set in DeviceListAdapter.getView.
        final int position = (Integer) view.getTag();
        final JioPeerDevice clickedDevice = adapter.getItem(position);
        final String clickedId = clickedDevice.getUuid();

        final String currentId = (adapter.fragment.selectedDevice == null) ?
                null : adapter.fragment.selectedDevice.getUuid();

        // Tapping the already selected device again leaves the old radio alone.
        if (!clickedId.equals(currentId)) {
            if (adapter.fragment.selectedRadio != null) {
                adapter.fragment.selectedRadio.setChecked(false);
            }
        }
        adapter.fragment.selectedDevice = clickedDevice;
        adapter.fragment.selectedRadio = holder.radioButton;

        Button button = adapter.fragment.continueButton;
        if (button.getVisibility() == View.VISIBLE) {
            // if continue button is displayed, enable it only if something is selected
            button.setEnabled(adapter.fragment.selectedRadio.isChecked());
        } else {
            // if it isn't displayed, select the target device right away.
            adapter.fragment.listener.onDeviceSelected(adapter.fragment.selectedDevice);
        }
    }

}

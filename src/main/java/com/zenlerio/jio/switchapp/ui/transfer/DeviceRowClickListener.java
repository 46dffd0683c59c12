package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

/**
 * Row handler. It updates the selection and moves the radio's checked state to this row.
 */
class DeviceRowClickListener implements View.OnClickListener {
    final DeviceListAdapter adapter;

    DeviceRowClickListener(DeviceListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        final DeviceRowHolder tag = (DeviceRowHolder) v.getTag();
        if (adapter.fragment.selectedRadio != null) {
            adapter.fragment.selectedRadio.setChecked(false);
        }
        adapter.fragment.selectedRadio = tag.radioButton;
        adapter.fragment.selectedRadio.setChecked(true);
        // The radio's tag holds the row's current position, which is set on every bind.
        final int position = (Integer) adapter.fragment.selectedRadio.getTag();
        adapter.fragment.selectedDevice = adapter.getItem(position);

        if (adapter.fragment.continueButton.getVisibility() == View.VISIBLE) {
            // if the continue button is visible, treat a click on the row like
            // a click on the continue button.
            adapter.fragment.listener.onDeviceSelected(adapter.fragment.selectedDevice);
        }
    }

}

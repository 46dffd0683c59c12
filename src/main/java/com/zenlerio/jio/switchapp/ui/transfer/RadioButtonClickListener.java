/*
 * Forwards a tap on a network row's radio button to the adapter's shared handleClick, passing the
 * clicked button itself.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.RadioButton;

class RadioButtonClickListener implements View.OnClickListener {
    final WifiNetworkAdapter adapter;

    RadioButtonClickListener(WifiNetworkAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.handleClick((RadioButton) v);
    }
}

/*
 * Forwards a tap anywhere on a network row to the adapter's handleClick. It passes the row's radio
 * button, found through the WifiRowHolder kept in the row view's tag.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.RadioButton;

class RowClickListener implements View.OnClickListener {
    final WifiNetworkAdapter adapter;

    RowClickListener(WifiNetworkAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        WifiRowHolder rowHolder = (WifiRowHolder) v.getTag();
        RadioButton radioButton = rowHolder.radioButton;
        adapter.handleClick(radioButton);
    }
}

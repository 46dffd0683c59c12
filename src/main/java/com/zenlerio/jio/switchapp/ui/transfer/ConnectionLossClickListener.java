/*
 * Passes a click on the connection-loss dialog's button to the host's ConnectionLossListener,
 * handing over the button captured at construction rather than the clicked view.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class ConnectionLossClickListener implements View.OnClickListener {
	final ConnectionLossDialogFragment fragment;
	final Button button;


	ConnectionLossClickListener(ConnectionLossDialogFragment fragment, Button button) {
		this.fragment = fragment;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		fragment.listener.onButtonClicked(button);
	}
}

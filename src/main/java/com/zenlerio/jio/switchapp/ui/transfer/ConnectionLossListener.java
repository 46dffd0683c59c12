package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

/**
 * The host activity should implement this listener interface
 * so that the fragment can communicate the user's selected button back to the activity.
 */
public interface ConnectionLossListener {
	/**
	 * This callback is invoked when the dialog's button is clicked.
	 * @param button the clicked button
	 */
	void onButtonClicked(Button button);
}

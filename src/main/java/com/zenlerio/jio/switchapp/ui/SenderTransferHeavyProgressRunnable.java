/*
 * Sets the text of one data type's row on the sender transfer screen. It does nothing when no
 * fragment is in the container.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

class SenderTransferHeavyProgressRunnable implements Runnable {

	final SenderTransferHeavyClassesActivity activity;
	final int dataType;
	final String value;

	SenderTransferHeavyProgressRunnable(final SenderTransferHeavyClassesActivity activity,
	                                    final int dataType, final String value) {
		this.activity = activity;
		this.dataType = dataType;
		this.value = value;
	}

	@Override
	public void run() {
		// The cast assumes a DataClassTransferFragment; another fragment type throws
		// ClassCastException.
		final DataClassTransferFragment f = (DataClassTransferFragment)
				activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (f != null) f.updateItemText(dataType, value);
	}
}

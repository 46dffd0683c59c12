/*
 * Refreshes the list row for a checkbox on the UI: it finds the DataClassListFragment in the
 * container and refreshes the item keyed by the checkbox's view id.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassListFragment;

class SenderListLightCheckBoxRunnable implements Runnable {

	final SenderListLightClassesActivity activity;
	final DataClassCheckBox checkBox;

	SenderListLightCheckBoxRunnable(final com.zenlerio.jio.switchapp.ui.SenderListLightClassesActivity activity,
	                                final DataClassCheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public void run() {

		// The cast assumes a DataClassListFragment; any other fragment in the container throws
		// ClassCastException. With no fragment, nothing happens.
		final DataClassListFragment fragment = (DataClassListFragment)
				activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null) fragment.refreshItem(checkBox.getId());
	}

}

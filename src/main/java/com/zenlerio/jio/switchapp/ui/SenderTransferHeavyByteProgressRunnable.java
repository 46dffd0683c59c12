/*
 * Shows byte progress for SenderTransferHeavyClassesActivity. It adds the given byte count to the
 * activity's running total and updates either the transfer fragment or notification id 3.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

class SenderTransferHeavyByteProgressRunnable implements Runnable {

	final SenderTransferHeavyClassesActivity activity;
	final long bytes;

	SenderTransferHeavyByteProgressRunnable(final SenderTransferHeavyClassesActivity activity,
	                                        final long bytes) {
		this.activity = activity;
		this.bytes = bytes;
	}

	@Override
	public void run() {
		// The cast assumes the container holds a DataClassTransferFragment.
		final DataClassTransferFragment f = (DataClassTransferFragment)
				activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Only isVisible is checked here, not pleaseWaitShowing as in the receiver handlers. Otherwise
		// progress goes to notification 3.
		if (f != null && activity.isVisible) {
			f.updateProgress(activity.totalBytesTransferred + bytes, activity.totalBytesToTransfer);
		} else {
			// Example: totalBytesTransferred 2000 plus bytes 500, with a total of 10000, gives 25
			// percent. A zero total gives 0 and avoids dividing by zero.
			int p = activity.totalBytesToTransfer == 0 ? 0 : (int) ((activity.totalBytesTransferred + bytes) * 100.0 /
					activity.totalBytesToTransfer);
			activity.notificationBuilder.setProgress(100, p, false);
			activity.notificationManager.notify(3,
					activity.notificationBuilder.build());
		}
	}
}

/*
 * Picks where the transfer log goes once the network state is known: to the box when connected,
 * otherwise to the server, followed by error code 2.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.utils.BoxNetworkListener;

class ReportSendingConnectionListener implements BoxNetworkListener {

	final ReportSendingActivity activity;

	ReportSendingConnectionListener(final ReportSendingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onNetworkStatusChanged(final boolean connected) {
		ReportSendingActivity.logger.info("ReportSendingActivity", "sendReportsToBox: connected? " +
				(connected ? "YES" : "NO"));
		if (connected) {
			activity.sendTransferLogToBox();
		} else {
			activity.sendTransferLogToServer();
			// The error is reported after the server send is started, and only on the disconnected
			// path.
			activity.onError(2);
		}
	}

}

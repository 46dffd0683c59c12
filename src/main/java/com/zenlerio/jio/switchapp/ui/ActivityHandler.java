/*
 * Routes progress and status messages from download tasks to the apps list screen, keyed by
 * msg.what, with msg.obj carrying the app and arg1/arg2 carrying counts or flags. Each message
 * looks up the AppsListFragment in the activity's fragment container and updates it. When that
 * fragment is missing or not resumed, several cases update the activity's status-bar notification
 * instead, always under id 1. Progress messages accumulate state on the activity (lastUpdateTime,
 * progressFraction), so they must be delivered on the handler's thread in the order they were
 * sent.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.NotificationManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.AppsListFragment;

import java.lang.ref.WeakReference;

class ActivityHandler extends Handler {

	/**
	 * Weak reference to the outer activity
	 */
	private final WeakReference<JioAppsListActivity> activityRefrence;

	/**
	 * Constructor of <code>ActivityHandler</code>
	 * 
	 * @param activity
	 *            - UI Activity
	 */
	public ActivityHandler(JioAppsListActivity activity) {
		// Holding the activity weakly lets it be collected while messages are still queued;
		// handleMessage re-reads the reference on every message.
		activityRefrence = new WeakReference<JioAppsListActivity>(activity);
	}

	/**
	 * Function to handle messages to fragment referred by parent activity
	 * 
	 * @param msg
	 *            - Data in type Message
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		// Once the activity is gone, get() returns null and the message is dropped without any
		// effect.
		final JioAppsListActivity activity = activityRefrence == null ? null
				: activityRefrence.get();
		if (activity != null) {
			// The container must hold an AppsListFragment or nothing, since the cast is unchecked;
			// null here makes every fragment-only case a no-op.
			final AppsListFragment fragment = (AppsListFragment) activity
					.getSupportFragmentManager()
					.findFragmentById(
							R.id.fragment_container);
			// The builder and manager belong to the activity and are shared by every case. The
			// builder is only used after the manager has been checked for null.
			final NotificationCompat.Builder mBuilder = activity.notificationBuilder;
			final NotificationManager mNotificationManager = activity.notificationManager;
			JioAppObject app = null;
			// Some senders pass a null obj, for example the reset message, so app stays null for
			// those; any non-null obj must be a JioAppObject.
			if (null != msg.obj) {
				app = (JioAppObject) msg.obj;
			}
			switch (msg.what) {
			case 3: // show progress
				JioAppsListActivity.logger.debug(
						"JioAppsListActivity",
						"handleMessage: show progress bar @"
								+ app.getPackageName());
				if (fragment != null)

					fragment.clearProgress(app);
				break;
			case 8: // show retry
				JioAppsListActivity.logger.debug("JioAppsListActivity",
						"handleMessage: show retry message for @"
								+ app.getPackageName());
				if (fragment != null) {
					fragment.markForRetry(app);
				}
				break;

			case 9: // show error
				JioAppsListActivity.logger.debug("JioAppsListActivity",
						"handleMessage: show error message");
				if (fragment != null) {
					fragment.onDownloadsFinished();
				}
				break;
			case 11: // show service error
				JioAppsListActivity.logger.debug("JioAppsListActivity",
						"handleMessage: show SERVICE ERROR message");
				activity.showServiceError();
				break;
			// arg2 selects the notification text: 0 means interrupted and 1 means completed. The
			// download task sends 2 after a received file, which leaves the text unchanged but
			// still re-posts the notification. The notification is only touched while the fragment
			// is not resumed.
			case 5: // an app download has ended
				if (fragment != null) {
					fragment.markCancelled(app);
					if (!fragment.isResumed() && null != mNotificationManager) {
						if (msg.arg2 == 0)
							mBuilder.setContentText(activity.getResources().getString(
									R.string.notification_download_interrupted));
						else if (msg.arg2 == 1) {
							mBuilder.setContentText(activity.getResources().getString(
									R.string.notification_download_completed));
							mBuilder.setProgress(100, 100, false);
							mNotificationManager.notify(1, mBuilder.build());
						}
						mNotificationManager.notify(1, mBuilder.build());
					}
				}
				break;
			case 1: // refresh app
				JioAppsListActivity.logger.debug("JioAppsListActivity",
						"handleMessage: refresh the view for "
								+ (app != null ? app.getPackageName() : "-")
								+ "? fragment is not null?"
								+ (fragment != null));
				// app may be null here; the log line above substitutes "-" for that case.
				if (fragment != null)
					fragment.refreshView(app);
				break;

			case 2: { // refresh list
				// arg1 only changes the log text; updateAppsListFragment runs for every value and
				// even when no fragment is present.
				final int whichList = msg.arg1;
				JioAppsListActivity.logger
						.debug("JioAppsListActivity",
								"handleMessage: REFRESH_LIST: "
										+ "updateAppsListFragment? "
										+ (whichList == 1 ? "YES" : "NO")
										+ ", fragment=" + fragment);
				activity.updateAppsListFragment();
				break;
			}

			case 4: // update app progress
				int progress = msg.arg1;
				// lastUpdateTime sums arg2 over every progress message, so percent covers all
				// downloads. Example: 3,000,000 of 12,000,000 gives 25. The division is on whole
				// numbers, so the fraction is dropped before it becomes a float.
				activity.lastUpdateTime += msg.arg2;
				float percent = (activity.totalFileSize != 0) ? (activity.lastUpdateTime * 100L)
						/ activity.totalFileSize : 0;
				JioAppsListActivity.logger.info("JioAppsListActivity", "currProgress "
						+ progress + "overallbytes " + activity.lastUpdateTime);
				// A resumed fragment shows progress itself. Otherwise the notification is updated,
				// but only if a manager exists.
				if (fragment != null && fragment.isResumed()) {
					fragment.updateProgress(app, progress);
				} else {
					if (mNotificationManager != null) {
						// At exactly 100 the content text is left as the previous "Downloading"
						// text or whatever an earlier case set.
						if (percent != 100) {
							mBuilder.setContentText("Downloading "
									+ ((activity.pendingApp != null) ? activity.pendingApp
											.getAppName() : ""));
						}
						// This throttles notifications to whole-point steps, and progressFraction
						// stores the last posted value. Example: with progressFraction 25, a
						// percent of 25 is skipped and 26 is posted and stored. A percent below
						// the stored value gives a negative difference, so it is never posted.
						if (percent - activity.progressFraction >= 1) {
							mBuilder.setProgress(100, Math.round(percent), false);
							mNotificationManager.notify(1, mBuilder.build());
							activity.progressFraction = percent;
						}
					}
				}
				break;

			case 10: { // please wait
				long t = System.currentTimeMillis();
				// Only arg1 == 0 is handled, which clears both static flags and hides the wait
				// indicator with the current time; other values do nothing.
				if (msg.arg1 == 0) {
					JioAppsListActivity.pleaseWaitShowing = false;
					JioAppsListActivity.viewOfferClicked = false;
					JioAppsListActivity.logger.info("JioAppsListActivity",
							"PLEASE_WAIT_SHOW: turnOffPleaseWait [" + t + "]");
					activity.turnOffPleaseWait(t);
				}
				break;
			}
			case 14: // install app
				if (fragment != null)
					fragment.showInstalling(app);
				break;
			case 7: // downloads finished
				JioAppsListActivity.logger.debug("JioAppsListActivity",
						"downloads finished, fragment: " + fragment);
				if (fragment != null) {
					fragment.onDownloadsFinished();
					// The "all completed" text is posted only when the user is away from the
					// fragment.
					if (!fragment.isResumed() && null != mNotificationManager) {
						mBuilder.setContentText("All downloads completed");
						mNotificationManager.notify(1, mBuilder.build());
					}
				}
				break;
			case 13: // reset all
				if (fragment != null)
					fragment.resetDownloadState();
				break;
			case 6: // go online reminder
				JioAppsListActivity.logger.debug("JioAppsListActivity",
						"handleMessage: GO_ONLINE_SHOW fragment=" + fragment);
				if (fragment != null) {
					// Any non-zero arg1 shows the reminder; zero hides it.
					boolean show = (msg.arg1 == 0) ? false : true;
					JioAppsListActivity.logger.info("JioAppsListActivity",
							"handleMessage: GO_ONLINE_SHOW show=" + show);
					fragment.setOnlineReminderVisible(show);
				}
				break;
			}
		}
	}

}

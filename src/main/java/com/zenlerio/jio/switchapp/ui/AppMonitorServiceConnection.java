package com.zenlerio.jio.switchapp.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.AppMonitorBinder;

/**
 * Stores the app monitor service on JioAppsListActivity and picks one start-up path once the
 * binder arrives.
 */
class AppMonitorServiceConnection implements ServiceConnection {

  /**
   * reference to activity
   */
  final JioAppsListActivity activity;

  /**
   * constructor
   * @param activity activity object
   */
  AppMonitorServiceConnection(JioAppsListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    // With a null binder nothing is stored and no path below runs.
    if (service != null)	{
      activity.appMonitorService = ((AppMonitorBinder) service).getService();
      activity.serviceBound = true;
      // Paths are exclusive, in this order: appListType 1 registers the messenger, then an
      // ACTION_VIEW intent is handled, and only otherwise is the UI initialised.
      if (activity.appListType == 1) {
        JioAppsListActivity.logger.debug("JioAppsListActivity", "mAppMonitorServiceConnection.onServiceConnected: service connected show transferred apps list: mLocalMessenger=" + activity.messenger);
        activity.appMonitorService.updateTransferredAppsFromFile(2, activity.messenger);
      } else if (activity.getIntent().getAction() != null && Intent.ACTION_VIEW.equals(activity.getIntent().getAction())) {
        activity.handleIntentForDeepLink();
      } else {
        JioAppsListActivity.logger.debug("JioAppsListActivity", "mAppMonitorServiceConnection.onServiceConnected are we connected? " + activity.isConnectedNetwork);
        // A pending notification start is recorded once the service is available, then cleared so a later
        // connection does not set it again.
        if (activity.startedFromNotification) {
          activity.appMonitorService.recordStartFromNotification();
          activity.startedFromNotification = false;
          // Read only for logging; -1 means the preference is not set.
          int alarmCount = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", -1);
          JioAppsListActivity.logger.debug("JioAppsListActivity", "mAppMonitorServiceConnection.onServiceConnected: NOTIFICATION alarmCount=" + alarmCount);
        }
        JioAppsListActivity.logger.debug("JioAppsListActivity", "mAppMonitorServiceConnection.onServiceConnected() call initUI");
        activity.initUI();
      }
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Both are cleared together so code checking the flag never reaches a stale service reference.
    activity.appMonitorService = null;
    activity.serviceBound = false;
  }
}

/*
 * Runnable that unregisters the activity's wifi AP receiver and then cancels the given callback on
 * the hotspot network controller singleton.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;
import com.zenlerio.jio.switchapp.utils.NetworkStateCallback;

class ShowHotspotDetailsTask
  implements Runnable
{
  final HotspotDetailsActivity activity;
  final NetworkStateCallback listener;
  
  ShowHotspotDetailsTask(HotspotDetailsActivity activity, NetworkStateCallback listener)
  {
    this.activity = activity;
    this.listener = listener;
  }
  
  @Override
  public void run()
  {
    activity.unregisterWifiApReceiver();
    HotspotNetworkController.getInstance().cancel(listener);
  }
}

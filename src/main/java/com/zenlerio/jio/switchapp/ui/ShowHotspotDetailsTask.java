package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;
import com.zenlerio.jio.switchapp.utils.NetworkStateCallback;

class ShowHotspotDetailsTask
  implements Runnable
{
  final HotspotDetailsActivity activity;
  final NetworkStateCallback listener;
  
  ShowHotspotDetailsTask(HotspotDetailsActivity paramHotspotDetailsActivity, NetworkStateCallback paramNetworkStateCallback)
  {
    activity = paramHotspotDetailsActivity;
    listener = paramNetworkStateCallback;
  }
  
  @Override
  public void run()
  {
    // Local hotspot state is reset before this listener's pending controller work is cancelled.
    activity.unregisterWifiApReceiver();
    HotspotNetworkController.getInstance().cancel(listener);
  }
}

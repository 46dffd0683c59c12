package app.sharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HotspotStateReceiver extends BroadcastReceiver {
	final HotspotManager manager;
	final HotspotStateListener listener;
	
	HotspotStateReceiver(HotspotManager manager, HotspotStateListener listener) {
		super();
		this.manager = manager;
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Acts only when the AP is off while state is ENABLED. The receiver is removed before the
		// listener is told.
		boolean interruption = !manager.isHotspotEnabled();
		if (interruption && HotspotManager.state == HotspotManager.ENABLED) {
			// in case the interruption comes while enabled, say that the hot spot
			// is no more available
			try {
				manager.unregisterHotspotReceiver();
				listener.onHotSpotInterrupted();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

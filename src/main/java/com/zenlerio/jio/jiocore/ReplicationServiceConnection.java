/*
 * Receives the bind result for the replication service and wires the bound engine into the
 * JioReplicationClient, whose fields it sets directly. On connect it registers the client as
 * delegate and discovery listener and marks the engine bound. It then replays what the client
 * asked for before binding finished: a pending device connection or a device search.
 */
package com.zenlerio.jio.jiocore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ReplicationServiceConnection implements ServiceConnection {
	final JioReplicationClient engine;

	ReplicationServiceConnection(JioReplicationClient jioReplicationClient) {
		this.engine = jioReplicationClient;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		if (binder != null) {
			// The cast assumes an EngineBinder; any other IBinder type throws ClassCastException.
			// A null binder leaves every field untouched.
			this.engine.replicationEngine = ((EngineBinder) binder).getEngine();
			this.engine.replicationEngine.setDelegate(this.engine);
			JioReplicationClient.logger
					.info("JioReplicationClient", "ServiceConnection.onServiceConnected: setDeviceDiscoveryListener="
							+ this.engine.deviceDiscoveryListener);
			this.engine.replicationEngine.addPeerDeviceListener(this.engine.deviceDiscoveryListener);
			this.engine.engineBound = true;
			JioReplicationClient.logger.info("JioReplicationClient",
					"ServiceConnection.onServiceConnected: mPeerDevice=" + this.engine.pendingDevice);
			JioReplicationClient.logger.info("JioReplicationClient",
					"ServiceConnection.onServiceConnected: mFlagLoadDevicesRequested="
							+ this.engine.flagLoadDevicesRequested);
			// A pending device wins over a search request; pendingDevice is cleared after use so a
			// later reconnect does not repeat it, while flagLoadDevicesRequested stays set.
			if (this.engine.pendingDevice != null) {
				this.engine.replicationEngine.connectWithDevice(this.engine.pendingDevice);
				this.engine.pendingDevice = null;
			} else if (this.engine.flagLoadDevicesRequested) {
				JioReplicationClient.logger.warn("JioReplicationClient",
						"ServiceConnection.onServiceConnected: need to look for nearby devices");
				this.engine.lookForNearByDevices();
			}
			JioReplicationClient.logger.info("JioReplicationClient",
					"ServiceConnection.onServiceConnected: mConnection=" + this.engine.engineConnection
							+ ", mReplicationEngine=" + this.engine.replicationEngine);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		JioReplicationClient.logger
				.info("JioReplicationClient", "ServiceConnection.onServiceDisconnected(" + name + ") mConnection="
						+ this.engine.engineConnection + ", mReplicationEngine=" + this.engine.replicationEngine);
		// Only the bound flag is cleared; replicationEngine keeps its last reference.
		this.engine.engineBound = false;
	}

}

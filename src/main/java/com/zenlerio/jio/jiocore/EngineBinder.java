/*
 * Binder that hands out the replication engine given at construction to clients binding to the
 * service.
 */
package com.zenlerio.jio.jiocore;

import android.os.Binder;

public class EngineBinder extends Binder {
	final JioReplicationEngine engine;

	public EngineBinder(JioReplicationEngine replicationEngine) {
		engine = replicationEngine;
	}

	public JioReplicationEngine getEngine() {
		return engine;
	}
}

/*
 * Holds one JioReplicationClient, created when this class is first initialized.
 */
package com.zenlerio.jio.jiocore;

class EngineHolder {
	static final JioReplicationClient engine = new JioReplicationClient();
}

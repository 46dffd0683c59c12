/*
 * Forwards peer group events to the handler's peerGroupCallback, logging each one, mostly with the
 * group's session id when groupManager exists. Every event is dropped when no callback is set.
 * Name found and name lost events are passed on only for transport value 4, while group lost, peer
 * added and peer removed events are passed on whatever their values.
 */
package com.zenlerio.jio.jiocore.alljoyn;

class PeerEventListener extends org.alljoyn.cops.peergroupmanager.PeerGroupListener {
	final BusHandler handler;
	
	PeerEventListener(BusHandler handler) {
		this.handler = handler;
	}
    /**
     * Peer group callback for an advertised name found.
     */
    @Override
    public void foundAdvertisedName(String gm, short transport) {
        // The session id lookup is guarded so the log line still works when groupManager is null.
        BusHandler.log.debug("BusHandler", "PGM " + this + " foundAdvertisedName("+gm+","+ transport + ") session id=" + ((handler.groupManager==null)? "-" : handler.groupManager.getSessionId(gm)) + " mPeerGroupManagerInterface:"+handler.peerGroupCallback);

        if (handler.peerGroupCallback != null) {
        	// Other transport values are logged above but not forwarded, so the callback only sees
        	// names found on transport 4.
        	if (transport == 4) {
        		handler.peerGroupCallback.foundAdvertisedName(gm,transport);
        	}
        }
    }
    
    /**
     * Peer group callback for an advertised name lost.
     */
    @Override
    public void lostAdvertisedName(String gm, short transport) {
        BusHandler.log.debug("BusHandler", "PGM " + this + " lostAdvertisedName("+gm+","+ transport + ") session id=" + ((handler.groupManager==null)? "-" : handler.groupManager.getSessionId(gm))+ " mPeerGroupManagerInterface:"+handler.peerGroupCallback);

        if (handler.peerGroupCallback != null) {
        	// Uses the same transport filter as foundAdvertisedName, so found and lost events
        	// reach the callback for the same names.
        	if (transport == 4) {
        		handler.peerGroupCallback.lostAdvertisedName(gm, transport);
        	}
        }
    }

    /**
     * Peer group callback for PG lost.
     */
    @Override
    public void groupLost(String gm) {
        BusHandler.log.debug("BusHandler", "PGM " + this + " groupLost("+gm+") session id=" + ((handler.groupManager==null)? "-" : handler.groupManager.getSessionId(gm))+ " mPeerGroupManagerInterface:"+handler.peerGroupCallback);

        if (handler.peerGroupCallback != null) {
            handler.peerGroupCallback.groupLost(gm);
        }
    }
    
    /**
     * Peer group callback for Peer Added.
     */
    @Override
    public void peerAdded(String mac, String gm, int type) {
        BusHandler.log.info("BusHandler", "PGM " + this + " peerAdded("+mac+","+gm+"," + type + ") session id=" +((handler.groupManager==null)? "-" : handler.groupManager.getSessionId(gm))+ " mPeerGroupManagerInterface:"+handler.peerGroupCallback);

        if (handler.peerGroupCallback != null) {
            handler.peerGroupCallback.peerAdded(mac, gm, type);
        }
    }

    /**
     * Peer group callback for Peer Removed.
     */
    @Override
    public void peerRemoved(String mac, String gm, int type) {
        // Unlike the other callbacks here, this log line has no session id lookup.
        BusHandler.log.debug("BusHandler", "PGM " + this + " peerRemoved("+mac+","+gm+"," + type + ")");

        if (handler.peerGroupCallback != null) {
            handler.peerGroupCallback.peerRemoved(mac, gm, type);
        }
    }
}

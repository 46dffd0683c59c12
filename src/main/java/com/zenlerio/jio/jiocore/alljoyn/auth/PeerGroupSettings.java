/*
 * Accepts AllJoyn peer authentication for the ALLJOYN_ECDHE_NULL mechanism, a key exchange that
 * asks for no credentials, so any peer asking with it is let in. The bus calls requested() with
 * the pending credential requests and later calls completed() with the outcome, which is only
 * logged. getKeyStoreFileName() puts the key store in the app's private files directory.
 */
package com.zenlerio.jio.jiocore.alljoyn.auth;

import android.util.Log;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.util.Arrays;

import org.alljoyn.bus.AuthListener;

/**
 * Authentication listener that accepts remote peer authentication
 * requests made with the ALLJOYN_ECDHE_NULL mechanism.
 */
public class PeerGroupSettings implements AuthListener {
    private static final Logger logger = Logger.getInstance();

    /**
     * Constructor for the ECDHE_NULL peer authentication mechanism listener.
     */
    public PeerGroupSettings() {
        logger.debug("ECDHE_NULLKeyXListener","ECDHE_NULLKeyXListener()");
    }

    public String getMechanisms() {
        logger.debug("ECDHE_NULLKeyXListener","getMechanisms()");
        return "ALLJOYN_ECDHE_NULL";
    }

    public String getKeyStoreFileName() {
        // getFileStreamPath resolves the name inside the app's internal files directory; the file
        // does not have to exist yet.
        return JioSwitchApplication.getAppContext().getFileStreamPath("alljoyn_keystore").getAbsolutePath();
    }

    @Override
    public boolean requested(String mechanism, String authPeer, int count,
                             String userName, AuthListener.AuthRequest[] requests) {
    	 logger.debug("ECDHE_NULLKeyXListener","Authentication requested(" 
    			 			+ mechanism 
    			 			+ "," + authPeer 
    			 			+ "," + count 
    			 			+ "," + userName 
    			 			+ "," + Arrays.deepToString(requests)
    			 			+ ")");
        // Any exception, such as a null mechanism or request array, is printed and falls through
        // to a refusal.
        try {
            Log.i("ECDHE_NULLKeyXListener", "there are "+requests.length +" auth requests");
            for (AuthListener.AuthRequest request : requests) {
                // Only expiration requests are answered, with 100000; other request kinds are
                // logged and left unset.
                if (request instanceof AuthListener.ExpirationRequest) {
		    ((AuthListener.ExpirationRequest) request).setExpiration(100000);
                }
                Log.i("ECDHE_NULLKeyXListener", "Authentication requested: request=" + request);
            }
            // The answer depends only on the mechanism name, so a peer using another mechanism is
            // refused even after its requests were handled.
            if (mechanism.equals("ALLJOYN_ECDHE_NULL")) {
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void completed(String mechanism, String authPeer, boolean authenticated) {
    	 logger.debug("ECDHE_NULLKeyXListener","Authentication completed("
    			 			+ mechanism 
		    			 	+ "," + authPeer 
		    			 	+ "," + authenticated 
		    			 	+ ")");
        if (!authenticated) {
            logger.warn("ECDHE_NULLKeyXListener","Authentication failed.");
        } else {
        	logger.debug("ECDHE_NULLKeyXListener","Authentication successful.");
        }
    }
    
}

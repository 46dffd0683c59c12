// Stand-in for the AllJoyn Java binding (org.alljoyn.bus), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.bus;

/**
 * Answers authentication requests of remote peers.
 */
public interface AuthListener {

    class AuthRequest {
    }

    class ExpirationRequest extends AuthRequest {
        private int expiration;

        public void setExpiration(int expiration) {
            this.expiration = expiration;
        }
    }

    boolean requested(String mechanism, String peerName, int count, String userName, AuthRequest[] requests);

    void completed(String mechanism, String peerName, boolean authenticated);
}

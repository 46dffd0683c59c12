// Stand-in for the AllJoyn file transfer library (org.alljoyn.cops.filetransfer), not the real library: only the members this app uses.
package org.alljoyn.cops.filetransfer.data;

/**
 * Progress of a file being sent or received.
 */
public class ProgressDescriptor {
    public byte[] fileID;
    public int bytesTransferred;
}

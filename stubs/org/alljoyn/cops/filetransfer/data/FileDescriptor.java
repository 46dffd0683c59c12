// Stand-in for the AllJoyn file transfer library (org.alljoyn.cops.filetransfer), not the real library: only the members this app uses.
package org.alljoyn.cops.filetransfer.data;

/**
 * Describes a file announced by a peer.
 */
public class FileDescriptor {
    public String owner;
    public String sharedPath;
    public String filename;
    public byte[] fileID;
    public int size;
}

// Stand-in for the AllJoyn file transfer library (org.alljoyn.cops.filetransfer), not the real library: only the members this app uses.
package org.alljoyn.cops.filetransfer.listener;

import org.alljoyn.cops.filetransfer.data.FileDescriptor;

public interface FileAnnouncementReceivedListener {
    void receivedAnnouncement(FileDescriptor[] fileList, boolean isFileIdResponse);
}

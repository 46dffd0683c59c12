// Stand-in for the AllJoyn file transfer library (org.alljoyn.cops.filetransfer), not the real library: only the members this app uses.
package org.alljoyn.cops.filetransfer.listener;

import java.util.ArrayList;

public interface FileAnnouncementSentListener {
    void announcementSent(ArrayList<String> failedPaths);
}

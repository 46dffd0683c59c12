// Stand-in for the AllJoyn file transfer library (org.alljoyn.cops.filetransfer), not the real library:
// only the members this app calls. No native bus behind it: nothing is announced, offered, sent or
// received, so every list is empty and every request for a file answers 1 (no such file id).
package org.alljoyn.cops.filetransfer;

import java.io.File;
import java.util.ArrayList;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.cops.filetransfer.data.FileDescriptor;
import org.alljoyn.cops.filetransfer.data.ProgressDescriptor;
import org.alljoyn.cops.filetransfer.listener.FileAnnouncementReceivedListener;
import org.alljoyn.cops.filetransfer.listener.FileAnnouncementSentListener;
import org.alljoyn.cops.filetransfer.listener.FileCompletedListener;
import org.alljoyn.cops.filetransfer.listener.OfferReceivedListener;
import org.alljoyn.cops.filetransfer.listener.RequestDataReceivedListener;
import org.alljoyn.cops.filetransfer.listener.UnannouncedFileRequestListener;

/**
 * Announces local files to the peers of a session and transfers files between them in chunks.
 */
public class FileTransferModule {

    /**
     * Status code for a file id that is not known.
     */
    private static final int BAD_FILE_ID = 1;

    private int chunkSize = 1024;
    private String defaultSaveDirectory;

    public FileTransferModule(BusAttachment busAttachment, int sessionId) {
    }

    public void destroy() {
    }

    public void cleanCacheFile() {
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setShowSharedPath(boolean showSharedPath) {
    }

    public void setCacheFile(File cacheFile) {
    }

    /**
     * Returns 0 (OK).
     */
    public int setDefaultSaveDirectory(String directory) {
        this.defaultSaveDirectory = directory;
        return 0;
    }

    public void setFileAnnouncementReceivedListener(FileAnnouncementReceivedListener listener) {
    }

    public void setFileAnnouncementSentListener(FileAnnouncementSentListener listener) {
    }

    public void setFileCompletedListener(FileCompletedListener listener) {
    }

    public void setRequestDataReceivedListener(RequestDataReceivedListener listener) {
    }

    public void setOfferReceivedListener(OfferReceivedListener listener) {
    }

    public void setUnannouncedFileRequestListener(UnannouncedFileRequestListener listener) {
    }

    public void announce(ArrayList<String> paths) {
    }

    /**
     * Returns the paths that could not be unannounced: all of them, as none was announced.
     */
    public ArrayList<String> stopAnnounce(ArrayList<String> paths) {
        return new ArrayList<String>(paths);
    }

    public ArrayList<FileDescriptor> getAnnouncedLocalFiles() {
        return new ArrayList<FileDescriptor>();
    }

    public ArrayList<FileDescriptor> getAvailableRemoteFiles() {
        return new ArrayList<FileDescriptor>();
    }

    public int cancelSendingFile(byte[] fileId) {
        return BAD_FILE_ID;
    }

    public int cancelReceivingFile(byte[] fileId) {
        return BAD_FILE_ID;
    }

    public ArrayList<ProgressDescriptor> getReceiveProgressList() {
        return new ArrayList<ProgressDescriptor>();
    }

    public ArrayList<ProgressDescriptor> getSendingProgressList() {
        return new ArrayList<ProgressDescriptor>();
    }

    public int requestFile(String peer, byte[] fileId, String saveFileName) {
        return BAD_FILE_ID;
    }
}

/*
 * Runs one restore pass for ContactSaveService. It walks each contact folder under the contacts
 * path, parses each matching file as JSON into a contact and hands it to the service's group
 * manager, deleting files and updating the notification as saves succeed. It reads and writes
 * shared service state (isSaving, the notification builder and manager, lastSaveTime) and checks
 * the static saveInProgress flag so a stop request ends the pass early. When no contact folders
 * remain, it deletes the base folder and stops the service for its start id.
 */
package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.objects.JioContactObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the contacts found in the contact folders, deleting their files as they are saved.
 */
class SaveContactsTask implements Runnable {

    final ContactSaveService service;
    /**
     * The start id of the service request this task handles; stopSelf(startId) at the end stops
     * the service only if no newer start request has arrived since.
     */
    final int startId;

    SaveContactsTask(ContactSaveService service, int startId) {
        this.service = service;
        this.startId = startId;
    }

    /**
     * start saving contacts
     */
    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        // Holds files read since the last successful save. They are deleted together only when the
        // group manager returns 2, so a file whose save returned another value, or whose JSON
        // failed to parse, is deleted along with the next file that returns 2.
        List<File> fileList = new ArrayList<File>();
        File baseFolder = new File(JioSwitchApplication.getContactsFilePath());
        ContactSaveService.logger.info("ContactSaveService",
                "saveContacts: baseFolder=" + baseFolder.getAbsolutePath());
        if ((!baseFolder.exists()) || (!baseFolder.isDirectory())) {
            // no contacts to save
        } else {
            // When contact_group.json exists in the app's files, it is read before any contacts
            // are processed.
            if (service.fileExists(JioSwitchApplication.getAppContext(),
                    "contact_group.json")) {
                service.readContactGroupsFromFile();

            }

            File[] contactFolderList = baseFolder.listFiles(service.folderFilter);
            if ((contactFolderList == null) || (contactFolderList.length <= 0)) {
                // no contacts to save
            } else {
                service.isSaving = true;
                ContactSaveService.logger.info("ContactSaveService",
                        "saveContacts: there are " + contactFolderList.length + " folders");
                for (File contactFolder : contactFolderList) {
                    ContactSaveService.logger.info("ContactSaveService",
                            "saveContacts: contactFolder=" + contactFolder.getAbsolutePath());
                    // Checked before each folder and again before each file, so clearing the
                    // static saveInProgress flag ends the pass at the next check.
                    if (!ContactSaveService.saveInProgress) {
                        ContactSaveService.logger.info("ContactSaveService",
                                "saveContacts: saving has stopped");
                        break;
                    }
                    if (contactFolder.isDirectory()) {
                        File[] fileArray = contactFolder.listFiles(service.contactFilter);
                        int totalFiles = fileArray.length;
                        // update group to reflect new file count
                        service.contactGroupManager.setExpectedContactCount(totalFiles);
                        ContactSaveService.logger.info("ContactSaveService", "saveContacts: there are "
                                + totalFiles + " files in " + contactFolder.getAbsolutePath());
                        int progress = 0;
                        for (File file : fileArray) {
                            if (!ContactSaveService.saveInProgress) {
                                ContactSaveService.logger.info("ContactSaveService",
                                        "saveContacts: saving has stopped");
                                break;
                            }
                            ContactSaveService.logger.debug("ContactSaveService",
                                    "saveContacts: contactFile=" + file.getAbsolutePath());
                            fileList.add(file);
                            try {
                                String fileContents = service.readFileContents(file);
                                if (fileContents == null) {
                                    ContactSaveService.logger.warn("ContactSaveService",
                                            "saveContacts: EMPTY CONTACT STRING FROM FILE");
                                } else {
                                    JSONObject contactJSONObject = new JSONObject(fileContents);
                                    JioContactObject contactObject = new JioContactObject(contactJSONObject);
                                    if (contactObject.getRingtoneUri() != null) {
                                        contactObject.setRingtoneUri(null);
                                    }
                                    // Counts only files that parsed and were handed to the group
                                    // manager; a file with null contents or bad JSON does not
                                    // advance it.
                                    progress++;
                                    int rval = service.contactGroupManager.saveContact2(contactObject);
                                    if (rval == 2) {
                                        for (File fileToDelete : fileList) {
                                            fileToDelete.delete();
                                        }
                                        fileList.clear();
                                        // Notification 100 is reused, so each update replaces the
                                        // same notification. For example, after the third saved
                                        // contact in a folder of 5 files, the bar shows 3 of 5.
                                        service.notificationBuilder.setProgress(totalFiles, progress, false);
                                        service.notificationBuilder.setOngoing(true);
                                        String msg = service.getString(
                                                R.string.contact_notification_progress_count_msg,
                                                progress, totalFiles);

                                        service.notificationBuilder.setContentText(msg);
                                        service.notificationManager.notify(100,
                                                service.notificationBuilder.build());
                                    } else if (rval == -1) {
                                        // On -1 the tracked files are dropped from the list
                                        // without being deleted, so they stay on disk.
                                        fileList.clear();
                                        // saving group failed
                                        ContactSaveService.logger.warn("ContactSaveService",
                                                "saveContacts error");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // done saving all files
                        service.notificationBuilder.setContentText(
                                service.getString(R.string.contact_notification_complete_msg))
                                .setProgress(0, 0, false);
                        // Reached after the file loop ends, even when it broke on a stop request,
                        // so the complete message is shown for a partly saved folder too.
                        service.notificationBuilder.setOngoing(false);
                        service.notificationManager.notify(100, service.notificationBuilder.build());
                    }
                    // The folder is deleted once its files are processed, whether or not every
                    // contact was saved; the listing that follows only logs what remained.
                    service.deleteFolderAndContents(contactFolder);
                    File[] nls = contactFolder.listFiles();
                    ContactSaveService.logger.debug("ContactSaveService",
                            "saveContacts: finished contactFolder "
                                    + contactFolder.getAbsolutePath() + "? there are " + (nls == null
                                    ? "-" : nls.length) + " files left, deleted? "
                                    + contactFolder.exists());
                }
            }
        }
        // A null listing means the base folder is gone or unreadable; either null or an empty
        // array counts as all folders done.
        File[] ls = baseFolder.listFiles(service.folderFilter);
        ContactSaveService.logger.debug("ContactSaveService", "saveContacts: finished all folders? "
                + (ls == null ? "YES" : "NO") + "? there are " + (ls == null ? "-" : ls.length)
                + " folders left");
        // Finishing needs both that no folders remain and that isSaving is set, which this task
        // does when it finds folders to save.
        if (((ls == null) || (ls.length == 0)) && service.isSaving) {
            service.isSaving = false;
            service.setSaveInProgress(false);
            long endTime = System.currentTimeMillis();
            // Elapsed whole seconds by integer division; for example 12,500 ms becomes 12, which
            // is shown in the complete message with a Sec suffix.
            service.lastSaveTime = (endTime - startTime) / 1000;
            service.notificationBuilder.setContentText(service.getString(
                    R.string.contact_notification_complete_msg) + service.lastSaveTime + "Sec");
            service.notificationManager.notify(100, service.notificationBuilder.build());
            service.deleteFolderAndContents(baseFolder);

            ContactSaveService.logger.warn("ContactSaveService", "saveContacts DONE");
            service.stopSelf(startId);
        } else {
            ContactSaveService.logger.debug("ContactSaveService", "saveContacts: not finished all folders");
        }
    }
}

/*
 * Callback that receives the chosen apps together with their summed file size in bytes and their
 * count.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import com.zenlerio.jio.jiocore.managers.JioAppManager.AppDescription;

import java.util.ArrayList;

public interface AppSelectionListener {
    void onAppSelectionChanged(long totalBytes, int itemCount,  ArrayList<AppDescription> selectedApps);
}

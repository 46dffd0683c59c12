/*
 * Handles a tap on an app row's check box by adding the tapped app to the owning fragment's
 * selection or removing it from that selection. It keeps the fragment's byte total and item count
 * in step with the change.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.CheckBox;

import com.zenlerio.jio.jiocore.managers.JioAppManager.AppDescription;

import java.io.File;

class AppCheckBoxListener implements View.OnClickListener {
    final AppSelectionAdapter adapter;

    AppCheckBoxListener(AppSelectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        CheckBox cb = (CheckBox)v;

        // The row position comes from the check box tag, which getView resets on every bind. The
        // position is also saved in the fragment's static lastSelected.
        AppSelectionFragment.lastSelected = (Integer)cb.getTag();
        AppDescription app = adapter.getItem(AppSelectionFragment.lastSelected);

        // The app's file length is the byte count added or removed. File.length gives 0 for a
        // missing file, so such an app changes only the count.
        File pathFile = new File(app.getFilePath());

        // A CheckBox toggles itself before onClick runs, so an unchecked box here means the user
        // has just deselected the app.
        if (cb.isChecked() == false) {
            adapter.owner.selectedApps.remove(app);
            adapter.owner.totalBytes -= pathFile.length();
            adapter.owner.totalClassCount--;
        } else {
            adapter.owner.selectedApps.add(app);
            adapter.owner.totalBytes += pathFile.length();
            adapter.owner.totalClassCount++;
        }
    }
}

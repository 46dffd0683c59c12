/*
 * Stores the tapped row position in the shared static selectedIndex. The button listener later
 * reports that value, and the adapter reads it to mark the selected picture.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.AdapterView;

class PicturePairingItemClickListener implements AdapterView.OnItemClickListener {

    final PicturePairingSelectionFragment f;

    PicturePairingItemClickListener(PicturePairingSelectionFragment f) {
        this.f = f;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A later tap overwrites an earlier one.
        PicturePairingSelectionFragment.selectedIndex = position;
        PicturePairingSelectionFragment.log.debug("PicturePairingSelectionFragment", "on list item click, mSelectedIndex=" +
                PicturePairingSelectionFragment.selectedIndex);
    }
}

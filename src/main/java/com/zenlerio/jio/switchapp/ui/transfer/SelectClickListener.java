/*
 * Handles a tap on a category header's select/deselect button, telling the two actions apart by
 * the button's current text. Select sets the category bit and moves each app of that category
 * below state 1 to state 1. Deselect clears the bit and moves each app at state 1 or below to -1.
 * Apps at higher states keep their state, and the whole list is then redrawn.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.R;

import java.util.ListIterator;

class SelectClickListener implements View.OnClickListener {

    final AppsListAdapter adapter;

    SelectClickListener(final AppsListAdapter a) {
        adapter = a;
    }

    @Override
    public void onClick(final View v) {
        final TextView b = (TextView) v;
        // Disabled while the apps list is rewritten and enabled again at the end.
        b.setEnabled(false);
        final JioAppObject appObject = adapter.getItem((Integer) b.getTag());
        final int categoryId = appObject.getCategoryId();

        final String currText = (String) b.getText();
        if (currText.equals(adapter.fragment.getResources().getString(R.string.app_select_button))) {
            // users want to select a category
            // update the value in the bitset, if the category exists in the bitset
            if (categoryId >= 0) {
                // With a negative id the bitset is left alone, but apps with that id are still
                // updated below.
                adapter.selectedCategories.set(categoryId);
            }
            // set app state for all apps with the same category
            final ListIterator<JioAppObject> iter = adapter.fragment.apps.listIterator();
            while (iter.hasNext()) {
                final JioAppObject app = iter.next();
                // Example: states -1, 0 and 3 become 1, 1 and 3.
                if (app.getCategoryId() == categoryId && app.getState() < 1) {
                    app.setState(1);
                }
            }
        } else if (currText.equals(adapter.fragment.getResources().getString(R.string.app_deselect_button))) {
            if (categoryId >= 0) {
                adapter.selectedCategories.clear(categoryId);
            }
            final ListIterator<JioAppObject> iter = adapter.fragment.apps.listIterator();
            while (iter.hasNext()) {
                final JioAppObject app = iter.next();
                // Example: states 0, 1 and 3 become -1, -1 and 3; getView's default branch then
                // shows these apps unchecked.
                if (app.getCategoryId() == categoryId && app.getState() <= 1) {
                    app.setState(-1);
                }
            }
        }
        // Makes getView rebind every visible row, including this header's new label.
        adapter.fragment.adapter.notifyDataSetChanged();
        b.setEnabled(true);
    }
}

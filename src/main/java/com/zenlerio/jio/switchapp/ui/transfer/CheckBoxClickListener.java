package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.CheckBox;

import com.zenlerio.jio.jiocore.objects.JioAppObject;

class CheckBoxClickListener implements View.OnClickListener {

    final AppsListAdapter adapter;

    CheckBoxClickListener(final AppsListAdapter a) {
        adapter = a;
    }

    @Override
    public void onClick(final View v) {
        final CheckBox checkBox = (CheckBox) v;

        AppsListFragment.selectedPosition = (Integer) checkBox.getTag();
        final JioAppObject appObject = adapter.getItem(AppsListFragment.selectedPosition);
        final int categoryId = appObject.getCategoryId();

        // isChecked already holds the new value here. Checking sets state 1 and marks the category
        // once every app in it is 1.
        if (checkBox.isChecked()) {
            appObject.setState(1);
            // allAppsSelectedInCategory is false for negative ids, so set() never gets a negative
            // index.
            if (adapter.allAppsSelectedInCategory(categoryId)) {
                // users just selected all apps in this category, mark it in the bitset to true
                adapter.selectedCategories.set(categoryId);
            }
        } else {
            appObject.setState(0);
            // Unchecking sets state 0. The category bit is cleared only for a disabled app. For an
            // enabled app the bit keeps its value.
            if (categoryId >= 0 && !appObject.isEnabled()) {
                // the app has been disabled, and user just deselected it, make sure the corresponding category is cleared in the bitset
                adapter.selectedCategories.clear(categoryId);
            }
        }

        adapter.fragment.refreshView(appObject);
    }
}

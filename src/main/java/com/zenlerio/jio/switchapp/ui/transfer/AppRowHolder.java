/*
 * Caches one app row's icon, check box and label views, so a recycled row need not search its
 * layout again. It also holds the owning fragment.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class AppRowHolder {
    public ImageView icon;
    public CheckBox checkBox;
    public TextView label;

    final AppSelectionFragment owner;

    AppRowHolder(AppSelectionFragment owner) {
        this.owner = owner;
    }
}

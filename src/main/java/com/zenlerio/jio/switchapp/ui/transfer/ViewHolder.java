/*
 * Holds the child views of one inflated apps_list_row so AppsListAdapter.getView can rebind a
 * recycled row without findViewById. One instance is stored in each row's view tag and is also
 * handed to IconLoadingListener for icon reloads.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class ViewHolder {
    public TextView categoryName;
    public Button selectButton;
    public ImageView icon;
    public ImageView cancelIcon;
    public TextView appName;
    public ProgressBar progressBar;
    public TextView appDownloadStatus;
    public TextView offerTitle;
    public Button installButton;
    public Button retryButton;
    public Button offerButton;
    public CheckBox installCheckbox;
    public ProgressBar downloadingProgressBar;

    final AppsListFragment fragment;

    ViewHolder(final AppsListFragment f) {
        fragment = f;
    }

}

/*
 * Feeds the app-selection list, where each row shows an app's name, decoded icon and a check box.
 * The fragment's selectedApps list holds the selection, and the adapter only mirrors it when
 * binding. Each bind attaches an AppCheckBoxListener that changes that shared selection and its
 * totals.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zenlerio.jio.jiocore.managers.JioAppManager.AppDescription;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;
import java.util.BitSet;

class AppSelectionAdapter extends ArrayAdapter<AppDescription> {
    final AppSelectionFragment	owner;
    private final BitSet selectedPositions = new BitSet();

    public AppSelectionAdapter(AppSelectionFragment owner,  ArrayList<AppDescription> apps) {

        super(owner.getActivity(), 0, apps);
        this.owner = owner;

        // Deselect all.
        selectedPositions.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final AppDescription app = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        AppRowHolder appRowHolder = null;
        if (convertView == null) {
            convertView = owner.getActivity().getLayoutInflater().inflate(R.layout.app_selection_list,
                          parent, false);

            appRowHolder = new AppRowHolder(owner);
            appRowHolder.icon = (ImageView) convertView.findViewById(R.id.appicon);
            appRowHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxSelection);
            appRowHolder.label = owner.styler.asTextView(
                                     convertView.findViewById(R.id.appselectionname), TextFormatter.robotoRegular);

            // The else branch reads this holder back when the list recycles the view.
            convertView.setTag(appRowHolder);
        } else {
            // re-use get holder
            appRowHolder = (AppRowHolder) convertView.getTag();
        }

        appRowHolder.label.setText(((AppDescription) owner.totalApps.get(position)).getAppName());
        appRowHolder.label.setTag(position);
        // The box starts checked and is cleared only when selectedApps exists and lacks the app. A
        // null selectedApps therefore shows every row as checked.
        appRowHolder.checkBox.setChecked(true);
        if (owner.selectedApps != null) {
            if (!owner.selectedApps.contains(app)) {
                appRowHolder.checkBox.setChecked(false);
            }
        }
        // AppCheckBoxListener finds the app through this position tag. The tag is set on every
        // bind because a recycled box may now belong to a different row.
        appRowHolder.checkBox.setTag(position);

        appRowHolder.checkBox.setOnClickListener(createCheckListener());
        Bitmap bitme = decodeBitmap(((AppDescription) owner.totalApps.get(position)).getIcon());
        appRowHolder.icon.setImageBitmap(bitme);
        // Return the completed view to render on screen
        return convertView;
    }

    private View.OnClickListener createCheckListener() {
        return new AppCheckBoxListener(this);
    }

    /**
     * Decodes a Base64 string with default flags into a bitmap. Any exception returns null, and
     * BitmapFactory also yields null for bytes it cannot decode, so the row then shows no image.
     */
    public Bitmap decodeBitmap(String encodedMessage) {
        Bitmap bitMap = null;
        try {
            byte[] encodeByte = Base64.decode(encodedMessage, 0);
            bitMap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitMap;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
}

/*
 * Binds each DataClassInfo in the list to a row of the transfer screen, reading the owning
 * DataClassTransferFragment for its activity, resources, text utilities and sending or receiving
 * flag. Rows are recycled through a RowViewHolder stored in the row's tag. Each call rebinds the
 * label and checkbox state from the current item, and the count when the row is shown, so the
 * fragment can redraw one row just by calling getView again.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

public class DataClassAdapter2 extends ArrayAdapter<DataClassInfo> {
    final DataClassTransferFragment fragment;

    public DataClassAdapter2(DataClassTransferFragment ctx, ArrayList<DataClassInfo> items) {
        super(ctx.getActivity(), R.layout.data_class_row, items);
        fragment = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder vh;
        View row = convertView;
        // set up various views
        if (row == null) {
            LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            row = inflater.inflate(R.layout.data_class_row, parent, false);
            vh = new RowViewHolder(fragment);
            vh.descriptionView = fragment.utils.asTextView(row.findViewById(R.id.classType),
                    TextFormatter.robotoRegular);
            vh.statusView = fragment.utils.asTextView(row.findViewById(R.id.classCount),
                    TextFormatter.robotoRegular);
            vh.checkBox = (DataClassCheckBox) row.findViewById(R.id.transfer);
            row.setTag(vh);
        } else {
            vh = (RowViewHolder) row.getTag();
        }

        DataClassInfo item = getItem(position);

        // set static data
        vh.descriptionView.setText(item.getLabel());
        // The checkbox only displays state; disabling it keeps the user from toggling it.
        vh.checkBox.setEnabled(false);
        vh.checkBox.setTransferSupported(item.isSupported());
        vh.checkBox.setTransferComplete(item.isDone());

        // handle differences between sender and receiver
        vh.checkBox.setButtonDrawable(fragment.isSending
                ? R.drawable.checkbox_transfer_sending
                : R.drawable.checkbox_transfer_receiving);
        if (fragment.isSending) {
            // When sending, a row shows only if its class is selected with a positive total, and
            // the count shown is that total: a selected class of 12 items shows "12", while an
            // unselected one or one with 0 items is hidden.
            if (item.isSelected() && item.getItemsTotal() > 0) {
                vh.checkBox.setChecked(true);
                vh.statusView.setText(String.valueOf(item.getItemsTotal()));
                vh.statusView.setTextColor(fragment.getResources().getColorStateList(R.drawable.selector_red));
                vh.setAllVisibility(View.VISIBLE);
            } else {
                vh.setAllVisibility(View.GONE);
            }
        } else {
            // When receiving, any nonzero total shows the row with the count sent so far, so 5
            // sent of 12 shows "5".
            if (item.getItemsTotal() != 0) {
                vh.statusView.setText(String.valueOf(item.getItemsSent()));
                vh.statusView.setTextColor(fragment.getResources().getColorStateList(R.drawable.selector_orange));
                vh.setAllVisibility(View.VISIBLE);
            } else {
                vh.setAllVisibility(View.GONE);
            }
        }
        return row;
    }
    
}

package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenlerio.jio.jiocore.PictureMatcher;
import com.zenlerio.jio.jiocore.PicturePair;
import com.zenlerio.jio.switchapp.R;

/**
 * A fixed list of three pictures. Both the item and its id are the row position.
 */
class PicturePairingAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public PicturePairingAdapter(Context context) {
        // Get the layout inflater
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Always three rows, at positions 0 to 2.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PicturePairingSelectionFragment.log.debug("PicturePairingSelectionFragment",
                "getView(" + position + ")");

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        PicturePairingViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Inflate a new view and setup the view holder for future use
            convertView = mInflater.inflate(R.layout.picpair_selection_row, null);

            holder = new PicturePairingViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

            convertView.setTag(holder);
        } else {
            holder = (PicturePairingViewHolder) convertView.getTag();
        }
        // The picture is looked up by the zero-based position.
        int id = position;
        // Bind the data efficiently with the holder
        holder.imageView.setImageResource(PicturePair.getPictureResource(id));

        PicturePairingSelectionFragment.log.debug("PicturePairingSelectionFragment", "mSelectedIndex=" +
                PicturePairingSelectionFragment.selectedIndex);

        // Marks the row matching the choice recorded by the item listener.
        if (PicturePairingSelectionFragment.selectedIndex == position) {
            holder.imageView.setSelected(true);
        }
        // The description lookup uses position plus one, so row 0 asks for id 1 and row 2 for id
        // 3.
        String cd = PictureMatcher.contentDescForId(id + 1);
        holder.imageView.setContentDescription(cd);

        return convertView;
    }
}

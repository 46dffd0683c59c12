/*
 * Supplies the rows of the data class list. The transferable classes come first, then the
 * non-transferable ones, and the constructor decides each one's starting selection. The selected
 * classes are recorded in a BitSet indexed by type, whose cardinality StartTransferClickListener
 * reads as the selection count. getView binds one recycled row per item. It wires each checkbox to
 * DataClassCheckClickListener, which keeps the item's selected flag and the BitSet in step. The
 * DataClassInfo objects are the fragment's own list entries, so their selected flags change in
 * place.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;
import java.util.BitSet;

class DataClassAdapter extends BaseAdapter {
  
  /**
   * Read for isSender, transferType, the text utils and the listener that row clicks notify.
   */
  final DataClassListFragment fragment;
  
  private ArrayList<Object> items = new ArrayList<Object>();
  
  private Activity activity;

  /**
   * Bit n is set when the data class of type n is selected; two items with the same type would
   * share one bit.
   */
  BitSet checkedItems = new BitSet();

  
  public DataClassAdapter(DataClassListFragment frag, Activity activity, ArrayList<DataClassInfo> transDataClassInfos, ArrayList<DataClassInfo> nonTransDataClassInfos) {
    super();
    fragment = frag;
    this.activity = activity;

    DataClassListFragment.logger.debug("DataClassListFragment","DataClassAdapter.transDataClassInfos=" + transDataClassInfos);
    
    for (DataClassInfo info : transDataClassInfos) {
      boolean selectable;
      // Light transfers select every permitted, supported class with items, whatever its prior
      // state. Heavy transfers also require it to have been selected already; for example, a heavy
      // class with 5 items that was not selected stays unselected.
      if (info.isLight()) {
        selectable = (info.isPermitted() && info.isSupported() && (info.getItemsTotal() > 0));
        DataClassListFragment.logger.info("testingclass state",String.valueOf(info.isSelected())+info.getLabel()+selectable);
      }
      else {
        selectable = (info.isPermitted() && info.isSupported() && (info.getItemsTotal() > 0) && info.isSelected());
        DataClassListFragment.logger.info("testingclass state",String.valueOf(info.isSelected())+info.getLabel()+selectable);
      }
      // Overwrites the flag so that the item and checkedItems agree from the start.
      info.setSelected(selectable);
      items.add(info);
      if (selectable) {
        checkedItems.set(info.getType() );
      }
    }

    DataClassListFragment.logger.debug("DataClassListFragment","DataClassAdapter.notTransDataClassInfos=" + nonTransDataClassInfos);

    for (DataClassInfo info : nonTransDataClassInfos) {
      // Non-transferable classes are always shown deselected and never get a bit.
      info.setSelected(false);
      items.add(info);
    }
  }
  
  public int getSelectedCount() {
    return checkedItems.cardinality();
  }

  @Override
  public int getCount() {
    return items.size();
  }
  
  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public boolean hasStableIds() {
    // Ids are the data class types, so they stay stable across changes to the data.
    return true;
  }

  @Override
  public long getItemId(int position) {
    return ((getItem(position) instanceof DataClassInfo) ? ((DataClassInfo) getItem(position)).getType() : 0);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    View row = convertView;
    RowViewHolder holder = null;

    
    // A new row is inflated and given its holder and checkbox listener once; recycled rows reuse
    // both through the view tag.
    if(row == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      row = inflater.inflate(R.layout.data_class_row, parent, false);

      holder = new RowViewHolder(fragment);
      holder.descriptionView = fragment.utils.asTextView(row.findViewById(R.id.classType),TextFormatter.robotoRegular);
      holder.statusView = fragment.utils.asTextView(row.findViewById(R.id.classCount),TextFormatter.robotoRegular);
      holder.checkBox = (DataClassCheckBox) row.findViewById(R.id.transfer);
      holder.checkBox.setEnabled(false);
      holder.actionButton = (Button)row.findViewById(R.id.showapplist);

      // The listener finds its item from the checkbox id set during binding, so a recycled row
      // still resolves to its current position.
      holder.checkBox.setOnClickListener(new DataClassCheckClickListener(this, holder));
     
      row.setId(R.id.data_class_row);
      row.setTag(holder);
    } else {
      holder = (RowViewHolder) row.getTag();
      
    }
    
    // Reset on every bind because a recycled row may still show an earlier transfer state.
    holder.checkBox.setTransferComplete(false);

    DataClassInfo info = (DataClassInfo) getItem(position);
    holder.descriptionView.setText(info.getLabel());
      // on the sender side the apps row gets a button that shows the app list
    if ((info.getLabel().equals(fragment.getResources().getString(R.string.data_type_apps))) && fragment.isSender && info.isSupported()) {
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setTag(Integer.valueOf(R.string.show_app_list));
        // The button is enabled only while the apps class is selected; DataClassCheckClickListener
        // toggles it afterwards.
        holder.actionButton.setEnabled(info.isSelected());
          holder.actionButton.setOnClickListener(new ShowAppListClickListener(this,holder));
      } else {
          // Hidden and disabled here because a recycled row may previously have been the apps row.
          holder.actionButton.setVisibility(View.INVISIBLE);
          holder.actionButton.setEnabled(false);
      }


    boolean permission = info.isPermitted();
    boolean supported = info.isSupported();
    // Usable classes show their item count in large text. Otherwise the status explains why, with
    // the permission check taking priority; for example, not permitted and not supported shows
    // permission_denied.
    if (supported && permission) {
      holder.statusView.setTextSize(22);
      int classCount = info.getItemsTotal();
      holder.statusView.setText(String.valueOf(classCount));
      int darkTextColor = getDarkTextColor();
      holder.descriptionView.setTextColor(darkTextColor);
      // Reads as (count > 0 and selected) or receiver, so a receiver always gets the selectable
      // colors.
      if (classCount > 0 && info.isSelected() ||(!fragment.isSender)) {
        holder.statusView.setTextColor(getSelectableColors());
      } else {
          holder.statusView.setTextColor(getLightTextColor());
        }
    } else {
      final int labelId = ((!permission) ? R.string.permission_denied : R.string.not_supported);
      holder.statusView.setText(labelId);
      holder.statusView.setTextSize(16);
      int textColor = getLightTextColor();
      holder.descriptionView.setTextColor(textColor);
      holder.statusView.setTextColor(textColor);
    }

    if (fragment.isSender) {
      // The position stored as the id is how DataClassCheckClickListener finds the item; it is set
      // only on the sender side.
      holder.checkBox.setId(position);
      holder.checkBox.setTag(info);
      holder.checkBox.setChecked(info.isSelected());
      // The checkbox is enabled only for a permitted, supported class with at least one item.
      boolean canTransfer = (supported && permission) && ((info.getItemsTotal() > 0));
      holder.checkBox.setEnabled(canTransfer);
      holder.checkBox.setTransferSupported(canTransfer);
      holder.checkBox.setVisibility(View.VISIBLE);
    } else {
      // On the receiver side the checkbox is disabled and hidden but still shows whether the class
      // is supported.
      holder.checkBox.setEnabled(false);
      holder.checkBox.setTransferSupported(supported);
      holder.checkBox.setVisibility(View.INVISIBLE);
    }

    return row;
  }

  private int getDarkTextColor() {
    return ContextCompat.getColor(fragment.getActivity(), R.color.text_dark_grey);
  }
  
  final int getLightTextColor() {
    return ContextCompat.getColor(fragment.getActivity(), R.color.text_light_grey);
  }

  final ColorStateList getSelectableColors() {
    // transferType 0, the sender, uses the red selector; any other value uses orange, matching the
    // fragment's title colors.
    return (fragment.transferType == 0 ?
        ContextCompat.getColorStateList(fragment.getActivity(), R.drawable.selector_red) :
        ContextCompat.getColorStateList(fragment.getActivity(), R.drawable.selector_orange));
  }
}

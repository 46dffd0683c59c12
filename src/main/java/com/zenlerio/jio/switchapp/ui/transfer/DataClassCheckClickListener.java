/*
 * Handles taps on a row checkbox. It finds the row's item from the position stored as the checkbox
 * id and copies the checked state into the item and the adapter's BitSet. It then recolours the
 * count, enables or disables the row's app-list button and notifies the fragment's listener.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;

class DataClassCheckClickListener implements View.OnClickListener {
  final DataClassAdapter adapter;
  final RowViewHolder holder;

  DataClassCheckClickListener(DataClassAdapter adp, RowViewHolder hldr) {
    adapter = adp;
    holder=hldr;
  }


  @Override
  public void onClick(View v) {
    DataClassCheckBox chk = (DataClassCheckBox)v;
    int position = chk.getId();
    DataClassInfo info = (DataClassInfo) adapter.getItem(position);
    info.setSelected(chk.isChecked());
    // Keeps getSelectedCount in step so the start button sees the new selection.
    adapter.checkedItems.set(info.getType(), chk.isChecked());
    if (chk.isChecked()) {
      holder.statusView.setTextColor(adapter.getSelectableColors());
      holder.actionButton.setEnabled(true);
    }
    else {
      holder.statusView.setTextColor(adapter.getLightTextColor());
      holder.actionButton.setEnabled(false);
    }
    
    adapter.fragment.listener.onDataClassToggled(chk);
  }

}

/*
 * Forwards a tap on the apps row's button to the list fragment's listener, passing the row's
 * action button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class ShowAppListClickListener implements View.OnClickListener {
  final DataClassAdapter adapter;
  final RowViewHolder holder;

  ShowAppListClickListener(DataClassAdapter adp, RowViewHolder hldr) {
    adapter = adp;
    holder=hldr;
  }


  @Override
  public void onClick(View v) {
    adapter.fragment.listener.onButtonClicked(holder.actionButton);
  }

}

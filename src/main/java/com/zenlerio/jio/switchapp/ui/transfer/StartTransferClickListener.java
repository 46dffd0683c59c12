/*
 * Passes the adapter's count of selected data classes to startTransfer, which starts only when
 * that count is above zero.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class StartTransferClickListener implements View.OnClickListener {
  final DataClassListFragment fragment;
  
  StartTransferClickListener(DataClassListFragment frag) {
    fragment = frag;
  }

  @Override
  public void onClick(View v) {
    int checkCount = fragment.adapter.getSelectedCount();
    fragment.startTransfer(checkCount);
  }
  
}

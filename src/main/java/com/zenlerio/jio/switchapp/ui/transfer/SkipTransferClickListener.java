/*
 * Sends skip-button clicks to skipTransfer, which disables both buttons and notifies the host.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class SkipTransferClickListener implements View.OnClickListener {
  final DataClassListFragment fragment;
  
  SkipTransferClickListener(DataClassListFragment frag) {
    fragment = frag;
  }

  @Override
  public void onClick(View v) {
    fragment.skipTransfer();
  }

}

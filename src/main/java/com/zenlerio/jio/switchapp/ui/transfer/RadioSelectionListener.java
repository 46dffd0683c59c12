/*
 * Listener shared by both profile radio groups. It stores the new checked id under the preference
 * key in the group's tag, then enables continue only when both groups have a selection.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.RadioGroup;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

class RadioSelectionListener implements RadioGroup.OnCheckedChangeListener {
  final ConsumerProfileFragment profileFragment;
  
  RadioSelectionListener(ConsumerProfileFragment frag) {
    profileFragment = frag;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    JioSwitchApplication.setIntPreference((String)group.getTag(), checkedId);
    boolean complete = profileFragment.isComplete();
    if (profileFragment.continueButton != null) {
      profileFragment.continueButton.setEnabled(complete);
    }
  }

}

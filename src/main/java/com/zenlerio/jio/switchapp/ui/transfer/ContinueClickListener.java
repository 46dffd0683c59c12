/*
 * Continue-button handler that reads both code strings from the fragment and passes them to its
 * host listener.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class ContinueClickListener implements View.OnClickListener {
  final ConsumerProfileFragment profileFragment;
  
  ContinueClickListener(ConsumerProfileFragment frag) {
    profileFragment = frag;
  }

  @Override
  public void onClick(View v) {
    String gender = profileFragment.getGenderCode();
    String ageGroup = profileFragment.getAgeGroupCode();
    ConsumerProfileFragment.logger.debug("ConsumerProfileFragment", "continueButton onClick: gender=" + gender +", ageGroup="+ ageGroup);
    // Reaches the activity through the listener set in the fragment's onAttach.
    profileFragment.listener.onProfileConfirmed(gender, ageGroup);
  }
  
}

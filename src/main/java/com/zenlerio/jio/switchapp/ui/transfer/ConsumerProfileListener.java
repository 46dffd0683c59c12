/*
 * Callback the host activity implements to receive the profile codes.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

public interface ConsumerProfileListener {

  public void onProfileConfirmed(String gender,String ageGroup);

}

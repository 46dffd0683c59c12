/*
 * Collects a gender and an age group through two radio groups, then hands their code strings to
 * the host activity. Each group's checked button id is restored from an int preference when the
 * view is built. The shared RadioSelectionListener writes each change back under the key in the
 * group's tag and re-checks completeness. ContinueClickListener turns the checked ids into codes
 * and calls ConsumerProfileListener, so onAttach must have set listener first. onCreate must also
 * run before onCreateView, which reads fontHelper.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class ConsumerProfileFragment extends Fragment {

  static final Logger logger = Logger.getInstance();
  /**
   * Index 0 is returned for the genderMale button and index 1 for genderFemale.
   */
  private static final String[] genderCodes = {"3001","3002"};
  /**
   * Indices 0 to 3 are returned for the ageGroup1 to ageGroup4 buttons.
   */
  private static final String[] ageGroupCodes = {"2501","2502","2503","2504"};


  /**
   * Set in onAttach from the host activity and read by ContinueClickListener; it stays null if no
   * activity was available at attach time.
   */
  ConsumerProfileListener listener;
  /**
   * Package-visible so RadioSelectionListener can enable or disable it whenever a selection
   * changes.
   */
  Button continueButton;
  
  private RadioGroup genderGroup;
  private RadioGroup ageGroup;

  /**
   * One instance serves both groups; it tells them apart only by the preference key stored in each
   * group's tag.
   */
  private RadioGroup.OnCheckedChangeListener checkListener  = new RadioSelectionListener(this);

  private TextFormatter fontHelper;

  public ConsumerProfileFragment() {
  }

  /**
   * Creates a new instance of this fragment.
   * @return A new instance of fragment ConsumerProfileFragment.
   */
  public static ConsumerProfileFragment newInstance() {
    ConsumerProfileFragment fragment = new ConsumerProfileFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment is not retained, so after recreation the selections come back from the stored
    // preferences read in onCreateView.
    setRetainInstance(false);

    // Must be assigned here because onCreateView uses it to style the continue button, and
    // onCreate runs first.
    fontHelper = TextFormatter.getInstance(getActivity());
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity, not the context argument, is cast; when it is null the listener is left
    // unset.
    Activity activity = getActivity();
    if (activity != null) {
      try {
        listener = (ConsumerProfileListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_consumer_profile, container, false);


    continueButton = fontHelper.asButton(rootView.findViewById(R.id.continueButton),TextFormatter.robotoRegular);


    genderGroup = (RadioGroup)rootView.findViewById(R.id.genderGroup);
    ageGroup = (RadioGroup)rootView.findViewById(R.id.ageGroup);
    
    // The stored value is a raw radio button id, and -1 when nothing was saved; check(-1) clears
    // the group's selection.
    int checkedGender = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.PROFILE_GENDER",-1);
    genderGroup.check(checkedGender);
    genderGroup.setTag("com.zenlerio.jio.jioswitch.PROFILE_GENDER");
    // Attached after check() so that restoring the saved selection does not write it straight back
    // to preferences.
    genderGroup.setOnCheckedChangeListener(checkListener);
    
    int checkedAgeGroup = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.PROFILE_AGE_GROUP",-1);
    ageGroup.check(checkedAgeGroup);
    ageGroup.setTag("com.zenlerio.jio.jioswitch.PROFILE_AGE_GROUP");
    ageGroup.setOnCheckedChangeListener(checkListener);

    boolean complete = isComplete();
    // The button starts enabled only if both restored selections are present.
    continueButton.setEnabled(complete);

    continueButton.setOnClickListener(new ContinueClickListener(this));
    
    return rootView;
  }


  final boolean isComplete() {
    boolean complete = true;;
    // -1 stands for both a group that has not been inflated yet and a group with nothing checked.
    int genderId = (genderGroup == null ? -1 : genderGroup.getCheckedRadioButtonId());    
    int ageGroupId = (ageGroup == null ? -1 : ageGroup.getCheckedRadioButtonId());

    logger.debug("ConsumerProfileFragment","gender checked? " + (genderId != -1) + ", value=" + getGenderCode());
    logger.debug("ConsumerProfileFragment","age checked? " + (ageGroupId != -1) + ", value=" + getAgeGroupCode());
    // Both groups must have a selection; for example gender checked but age -1 gives false.
    complete = !(genderId == -1 || ageGroupId == -1);

    return complete;
  }

  final String getGenderCode() {
    int genderId = (genderGroup == null ? -1 : genderGroup.getCheckedRadioButtonId());
    logger.debug("ConsumerProfileFragment","gender id: " +  genderId);
    String value = null;
    // Any id other than the two gender buttons, including -1, leaves the result null.
    switch (genderId) {
    case R.id.genderMale:
      value = genderCodes[0];
      break;
    case R.id.genderFemale:
      value = genderCodes[1];
      break;
    }
    return value;
  }

  final String getAgeGroupCode() {
    int ageGroupId = (ageGroup == null ? -1 : ageGroup.getCheckedRadioButtonId());
    logger.debug("ConsumerProfileFragment","age group id: " + ageGroupId);
    String value = null;
    // An unchecked group (-1) or an unknown id falls through and returns null.
    switch (ageGroupId) {
    case R.id.ageGroup1:
      value = ageGroupCodes[0];
      break;
    case R.id.ageGroup2:
      value = ageGroupCodes[1];
      break;
    case R.id.ageGroup3:
      value = ageGroupCodes[2];
      break;
    case R.id.ageGroup4:
      value = ageGroupCodes[3];
      break;
    }
    return value;
  }
}

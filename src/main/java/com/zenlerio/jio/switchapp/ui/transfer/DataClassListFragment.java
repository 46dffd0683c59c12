/*
 * Lists the data classes of a peer transfer, and acts as sender or receiver, light or heavy, based
 * on the inherited transferType and transferClass. The arguments supply the byte total, resume
 * flag and peer name. A sender gets multiple choice, start and skip buttons and, for heavy
 * transfers, a time estimate. A receiver sees a disabled list with no buttons. Start and skip
 * disable both buttons and then pass the clicked button to the listener. The host can later call
 * refreshItem, updateItemCount or updateTransferTimeEstimate.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class DataClassListFragment extends BasePeerTransferFragment {
  
  static final Logger logger = Logger.getInstance();

    boolean isSender;

    DataClassAdapter adapter;
    private boolean isLightTransfer;
    private long totalBytes;
    private boolean resumePossible;
    private String peerName2;
    private int totalDataClasses;
    private Button startButton;
    private Button skipButton;
    private TextView timeEstimateView;

    public static DataClassListFragment newInstance(Bundle sourceBundle) {
        DataClassListFragment fragment = new DataClassListFragment();
        fragment.setArguments(sourceBundle);
        return fragment;
    }

    public DataClassListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its adapter survive configuration changes, so onCreate is not run again
        // for a retained fragment.
        setRetainInstance(true);
        
        // false = receiver: true = sender
        this.isSender = (transferType == 0);
        // true = light: false = heavy
        this.isLightTransfer = (transferClass == 0);

        Bundle arguments = getArguments();
        // Without arguments, totalBytes stays 0, resumePossible stays false and peerName2 stays
        // null.
        if (arguments != null) {
          this.totalBytes = arguments.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0L);
          this.resumePossible = arguments.getBoolean("com.zenlerio.jio.jioswitch.transfer_resume", false);
          this.peerName2 = arguments.getString("com.zenlerio.jio.jioswitch.target_group_name");
          this.totalDataClasses = arguments.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
          logger.debug("DataClassListFragment", "onCreate: total bytes to transfer = " + this.totalBytes + ", mResumePossible? " + this.resumePossible + ", peer=" + this.peerName2);
        }
    }

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // This makes sure that the container activity has implemented
      // the callback interface. If not, it throws an exception
      try {
        this.listener = (OnButtonPressedListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
            + " must implement OnButtonPressedListener");
      }
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_data_class_list, container, false);
    TextView titleView = utils.asTextView(rootView.findViewById(R.id.transferStatus),TextFormatter.robotoRegular);
    titleView.setText(getTitle());

    // Senders get a red title and receivers an orange one.
    int statusColor =  (ContextCompat.getColor(getActivity(),isSender ? R.color.red: R.color.orange));
    titleView.setTextColor(statusColor);

    // time estimate text, only for heavy sending
    if (isSender && !isLightTransfer) {
      // Uses the byte total from the arguments; updateTransferTimeEstimate can replace the text
      // later.
      Spannable timeEstimate = buildTimeEstimate(totalBytes);
      timeEstimateView = utils.asTextView(rootView.findViewById(R.id.timeEstimate), TextFormatter.robotoRegular);
      timeEstimateView.setText(timeEstimate);
      timeEstimateView.setVisibility(View.VISIBLE);
    }

    // Building the adapter also resets each item's selected flag in the inherited lists.
    adapter = new DataClassAdapter(this, getActivity(), transferableDataClasses, nonTransferableDataClasses);

    ListView list = (ListView)rootView.findViewById(android.R.id.list);
    list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    list.setAdapter(adapter);

    final int skipButtonLabel;

    startButton = utils.asButton(rootView.findViewById(R.id.startButton),TextFormatter.robotoRegular);
    if (isSender) {
      list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
      
      startButton.setText(R.string.transfer_start);
      startButton.setTag(Integer.valueOf(R.string.transfer_start));
      startButton.setEnabled(true);
      // isSender is always true inside this branch, so this always picks the red selector.
      startButton.setBackgroundResource(isSender ? R.drawable.selector_solid_red : R.drawable.selector_solid_orange);
      startButton.setOnClickListener(new StartTransferClickListener(this));
      
    } else {
      // The receiver's list is not interactive, and the adapter also hides its checkboxes.
      list.setEnabled(false);
      startButton.setVisibility(View.GONE);
    }

    skipButton = utils.asButton(rootView.findViewById(R.id.skipButton),TextFormatter.robotoRegular);
    if (isSender) {
      skipButtonLabel = getSkipLabel();
      skipButton.setText(skipButtonLabel);
      skipButton.setTag(Integer.valueOf(skipButtonLabel));
      skipButton.setEnabled(true);
      skipButton.setOnClickListener(new SkipTransferClickListener(this));
    } else {
      skipButton.setVisibility(View.GONE);
    }

    return rootView;
  }
  

    // start (sender) - all selected data classes
    void startTransfer(int selectionSize) {
      // The count comes from the adapter's BitSet. With zero selected, only a toast is shown and
      // both buttons stay enabled.
      if (selectionSize > 0) {
          // Both buttons are disabled before notifying, so a second tap can't trigger another
          // start or skip.
          startButton.setEnabled(false);
          skipButton.setEnabled(false);
          listener.onButtonClicked(startButton);
      } else {
        showToast(getString(R.string.nothing_selected));
      }
    }

    // skip / enough (sender)
    final void skipTransfer() {
      // Skipping needs no selection and disables both buttons, just as start does.
      startButton.setEnabled(false);
      skipButton.setEnabled(false);
      listener.onButtonClicked(skipButton);
    }

    public void refreshItem(int index) {
      logger.info("DataClassListFragment","initItem["+index+"]");
      // An index of -1 is ignored.
      if (index != -1) {
        ListView list = getListView();
        logger.info("DataClassListFragment","initItem: listView="+list);
        if (list != null) {
          // Converts the adapter position to a child index; for example, index 7 with the first
          // visible row at 5 gives child 2. An off-screen row yields null, and getView then
          // inflates a detached row.
          View rowView = list.getChildAt(index - list.getFirstVisiblePosition());
          // Rebinding the visible row in place updates it without notifying the whole adapter.
          adapter.getView(index, rowView, getListView());
        }
      }   
    }
    
    public Spannable buildTimeEstimate(long bytesToTransfer) {
      logger.debug("DataClassListFragment", "getTransferTimeEstimate: bytesToTransfer="+bytesToTransfer);
      WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifi.getConnectionInfo();
      // The link speed is reported in Mbps and is -1 when unknown.
      int linkSpeed = wifiInfo.getLinkSpeed();

      // bit rate unit to connection speed factor
      final float bitSpeedFactor = 2.5f;

      final float MB = 1.0f * 1048576.0f;

      if (linkSpeed <= 0) {
        // Any non-positive speed is replaced by 50 so the division below stays finite.
        linkSpeed = 50; // fall back on 50
      }
      logger.debug("DataClassListFragment", "getTransferTimeEstimate: linkSpeed=" + linkSpeed);

      // bytes to MB, divided by the estimated transfer rate
      float estimate = ((float) bytesToTransfer / MB) / ((float) linkSpeed * bitSpeedFactor);
      logger.debug("DataClassListFragment", "getTransferTimeEstimate: estimate=" + estimate);
      String timeEstimateMessage = getString(R.string.dialog_transfer_heavy_message, formatHours(estimate));
      logger.debug("DataClassListFragment", "getTransferTimeEstimate: timeEstimateMessage=" + timeEstimateMessage);
      return this.utils.formatSpans(timeEstimateMessage, TextFormatter.redColor, 0, 0.9F);
      
    }
    
    public void updateTransferTimeEstimate(long bytesToTransfer) {
      // The view exists only for a heavy sender; otherwise this does nothing.
      if (timeEstimateView != null) {
        Spannable estimateMsg = this.buildTimeEstimate(bytesToTransfer);
          timeEstimateView.setText(estimateMsg);
        }    
    }
    
    public void updateItemCount(String label, int total) {
      // Every item whose label matches gets the new total; rows already on screen change only when
      // they are bound again, for example through refreshItem.
      for (int i = 0; i != transferableDataClasses.size(); ++i) {
        DataClassInfo info = transferableDataClasses.get(i);
        if (info.getLabel().equals(label)) {
          info.setItemsTotal(total);
          transferableDataClasses.set(i, info);
          }
        }    
      }

    // returns human readable time in hour:minute from float in minutes
    private String formatHours(float estimate) {
          
      // Zero or negative estimates keep this default.
      String hourMinuteString = "00:00 Hours";
      
      // anything less than a minute is shown as one minute
      if (estimate > 0F) {
           // Example: 125.5 minutes gives 2 hours and 5 minutes, shown as "02:05 Hours"; hours
           // from 10 upward are printed without padding, as in "12:30 Hours".
           int hours = (int) (estimate / 60F); // mins to hours
           int mins = (int) (estimate % 60F); // remainder
           // Estimates under one minute, such as 0.4, come out as "00:01 Hours".
           if (hours == 0 && mins == 0) {
              hourMinuteString = "00:01 Hours";
           } else {
             String hoursString = ((hours < 10) ? "0" + hours : hours) + ":";
             String minsString = ((mins < 10) ? "0" + mins : mins) + " Hours";
               hourMinuteString = hoursString + minsString;    
           }
      
      }
      return hourMinuteString;
    }


    private String getTitle() {
        final int titleId = isSender ? R.string.sender_title_list : R.string.receiver_title_list;
        // The title uses the inherited peerName, not the peerName2 read from the arguments.
        return getResources().getString(titleId, peerName);
    }

    private int getSkipLabel() {
          return isLightTransfer ? R.string.transfer_skip_light : R.string.transfer_skip_heavy;
    }
}

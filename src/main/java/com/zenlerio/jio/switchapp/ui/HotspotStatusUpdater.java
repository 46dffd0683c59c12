/*
 * Holds the activity and the requested hotspot state, and reads the activity's transferType,
 * peerType and hotspotEnabled only when run() executes, so a posted instance shows the state at
 * run time, not at construction. The mode picks the color: red for transferType 0 and orange for
 * 1. Within a mode, a mismatch between hotspotEnabled and the requested state replaces the text
 * with the enabling or disabling message. The text view is updated directly, so run() belongs on
 * the UI thread.
 */
package com.zenlerio.jio.switchapp.ui;

import android.text.Spannable;

import com.zenlerio.jio.switchapp.R;

/**
 * Builds the hotspot status line from transferType, peerType and hotspotEnabled, then formats it,
 * shows it and sets the signal alpha.
 */
class HotspotStatusUpdater
  implements Runnable
{
  final HotspotDetailsActivity activity;
  /**
   * Requested hotspot state; when it differs from hotspotEnabled, a change is still pending and
   * the enabling or disabling message is shown.
   */
  final boolean enabling;
  
  HotspotStatusUpdater(HotspotDetailsActivity activity, boolean enabling)
  {
    this.activity = activity;
    this.enabling = enabling;
  }
  
  @Override
  public void run()
  {
    int enablingResId = R.string.hotspot_enabling;
    String text = null;
    int color;
    if (this.activity.transferType == 0)
    {
      text = this.activity.getString(R.string.hotspot_select);
      // For peerType 1 in mode 0, the select prompt stays whatever the hotspot state.
      if (this.activity.peerType != 1)
      {
        if (this.activity.hotspotEnabled) {
          text = this.activity.getHotspotDetailsText();
        } else {
          text = this.activity.getString(R.string.hotspot_not_enabled);
        }
        // Example: hotspotEnabled false and enabling true gives hotspot_enabling in place of
        // hotspot_not_enabled.
        if (this.activity.hotspotEnabled != this.enabling) {
          text = this.activity.getString(this.enabling ? R.string.hotspot_enabling : R.string.hotspot_disabling);
        }
      }
      color = this.activity.getResources().getColor(R.color.red);
    }
    else if (this.activity.transferType == 1)
    {
      if (this.activity.hotspotEnabled)
      {
        // In mode 1, peerType 1 gets the short enabled message and any other peer gets the full
        // details text.
        if (this.activity.peerType == 1) {
          text = this.activity.getString(R.string.hotspot_enabled);
        } else {
          text = this.activity.getHotspotDetailsText();
        }
      }
      else
      {
        text = this.activity.getString(R.string.hotspot_select);
      }
      if (this.activity.hotspotEnabled != this.enabling) {
        // This picks the same strings as the mode-0 case: hotspot_enabling (held in enablingResId)
        // when enabling, else hotspot_disabling.
        text = this.activity.getString(!this.enabling ? R.string.hotspot_disabling : enablingResId);
      }
      color = this.activity.getResources().getColor(R.color.orange);
    }
    else
    {
      // Any other mode leaves text null and the color 0, which is fully transparent as an ARGB
      // color.
      color = 0;
    }
    HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "addHotspotStatusTextView: " + text);
    // When transferType is neither 0 nor 1, text is still null when it reaches formatSpans.
    Spannable spannable = this.activity.transferHelper.formatSpans(text, 0, 1, 1.3F);
    this.activity.statusText.setText(spannable);
    this.activity.statusText.setTextColor(color);
    // The alpha is set to 25 on every run, whichever branch chose the text.
    this.activity.setSignalAlpha(25);
  }
}

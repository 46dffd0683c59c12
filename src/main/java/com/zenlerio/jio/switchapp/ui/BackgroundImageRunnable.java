/*
 * Sets the hotspot details screen's backgroundImage view to its signal drawable and resets the
 * activity's signal level and step to 1.
 */
package com.zenlerio.jio.switchapp.ui;

import android.widget.ImageView;

import com.zenlerio.jio.switchapp.R;

class BackgroundImageRunnable  implements Runnable {

  /**
   * reference to activity
   */
  final HotspotDetailsActivity activity;

  /**
   * constructor
   * @param activity reference to activity
   */
  BackgroundImageRunnable(HotspotDetailsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.signalImage = (ImageView) activity.findViewById(R.id.backgroundImage);
    activity.signalImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.snw_wifi_0000_005));
    // Level and step are reset together with the drawable, so the counters match the image just
    // set.
    activity.signalLevel = 1;
    activity.signalStep = 1;
  }
}

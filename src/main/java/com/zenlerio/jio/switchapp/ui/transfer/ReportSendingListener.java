package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

/**
 * Activities containing {@link ReportSendingFragment} MUST implement this interface.
 */
public interface ReportSendingListener {
    /**
     * The button's tag holds the string resource id of its label.
     */
    void onButtonClicked(Button button);
}

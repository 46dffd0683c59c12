package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;

/**
 * implemented by the Activity hosting a BasePeerTransferFragment
 */
public interface OnButtonPressedListener {
    /**
     * called when a button is clicked
     *
     * @param b the button that was clicked
     */
    void onButtonClicked(Button b);

    /**
     * called when the user changes the state of one of the data class checkboxes
     *
     * @param cb the checkbox that was toggled
     */
    void onDataClassToggled(DataClassCheckBox cb);

}

package com.zenlerio.jio.switchapp.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zenlerio.jio.switchapp.R;

/**
 * Check box of a data class row. Besides checked and enabled it carries two states of the class's
 * transfer, supported and complete, which its button drawable (checkbox_transfer_sending or
 * checkbox_transfer_receiving) shows through the state_transfer_supported and
 * state_transfer_complete attributes.
 */
public class DataClassCheckBox extends CheckBox {

    private static final int[] STATE_TRANSFER_SUPPORTED = {R.attr.state_transfer_supported};
    private static final int[] STATE_TRANSFER_COMPLETE = {R.attr.state_transfer_complete};

    private boolean transferSupported;
    private boolean transferComplete;

    public DataClassCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransferSupported(boolean supported) {
        if (transferSupported != supported) {
            transferSupported = supported;
            refreshDrawableState();
        }
    }

    public void setTransferComplete(boolean complete) {
        if (transferComplete != complete) {
            transferComplete = complete;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] state = super.onCreateDrawableState(extraSpace + 2);
        if (transferSupported) {
            mergeDrawableStates(state, STATE_TRANSFER_SUPPORTED);
        }
        if (transferComplete) {
            mergeDrawableStates(state, STATE_TRANSFER_COMPLETE);
        }
        return state;
    }
}

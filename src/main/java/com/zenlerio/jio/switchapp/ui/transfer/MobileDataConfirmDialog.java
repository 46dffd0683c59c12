/*
 * Asks whether to continue or cancel using mobile data, reusing the exit-confirm layout and
 * relabelling its two buttons. Each button has its own listener class, but both pass the pressed
 * Button to the host's MobileDataListener and then call closeDialog. The host tells the buttons
 * apart by their tags, which hold each button's string resource id. onCreateDialog must run before
 * onCreateView because it creates the styler.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class MobileDataConfirmDialog extends android.support.v4.app.DialogFragment {

    private TextFormatter styler;
    MobileDataListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement MobileDataListener, or attaching throws.
            listener = (MobileDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        styler = TextFormatter.getInstance(getActivity());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        final View fragView = inflater.inflate(R.layout.fragment_exit_confirm_dialog, container);
        final String activityName = getActivity().getClass().getSimpleName();
        // Only a host with this simple class name gets the replacement message. Others keep the
        // layout's default text.
        if (activityName.equals("JioAppsListActivity")) {
            final TextView tv = (TextView) fragView.findViewById(R.id.message);
            tv.setText(R.string.disable_mobile_data);
        }

        final Button cont = styler.asButton(fragView.findViewById(R.id.yesButton), TextFormatter.robotoRegular);
        cont.setText(R.string.mobile_data_continue);
        cont.setTag(R.string.mobile_data_continue);
        cont.setOnClickListener(new MobileDataConfirmClickListener(this, cont));

        final Button cancel = styler.asButton(fragView.findViewById(R.id.noButton), TextFormatter.robotoRegular);
        cancel.setText(R.string.mobile_data_cancel);
        cancel.setTag(R.string.mobile_data_cancel);
        cancel.setOnClickListener(new MobileDataCancelClickListener(this, cancel));
        
        return fragView;
    }

    final void closeDialog() {
        dismiss();
    }

}

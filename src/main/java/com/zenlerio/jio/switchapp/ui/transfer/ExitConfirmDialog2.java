package com.zenlerio.jio.switchapp.ui.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * Asks a user if they're really sure they want to exit the app.
 */
public class ExitConfirmDialog2 extends DialogFragment {

    /**
     * Object that will fulfill callbacks on this dialog.
     * Set when the dialog is attached to its activity.
     */
    ExitConfirmListener listener;

    /*
     * Utility to create text attributes
     */
    private TextFormatter utils;

    /**
     * The host activity must implement ExitConfirmListener. Any other host fails here with a
     * ClassCastException, before a button can be pressed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ExitConfirmListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Android only accepts requestFeature before content is added to the window, so the title
        // bar is removed here and not after the layout is inflated.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The view-building method below reads utils, so it relies on this having run first.
        utils = TextFormatter.getInstance(getActivity());

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // keep the dialog open when touching outside of it
        getDialog().setCanceledOnTouchOutside(false);

        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_exit_confirm_dialog, container);

        // The message is chosen by matching the host's simple class name as a string, so renaming
        // that activity silently brings back the default exit text.
        if (getActivity().getClass().getSimpleName().equals("JioAppsListActivity")) {
            ((TextView)view.findViewById(R.id.message))
                .setText(R.string.cancel_download_confirm_message);
        }

        Button yesButton = utils.asButton(view.findViewById(R.id.yesButton), TextFormatter.robotoRegular);
        // The tag lets the receiving listener tell the yes button from the no button.
        yesButton.setTag(R.string.back_pressed_yes);
        yesButton.setOnClickListener(new ExitConfirmYesListener2(this, yesButton));

        Button noButton = utils.asButton(view.findViewById(R.id.noButton), TextFormatter.robotoRegular);
        noButton.setTag(R.string.exit_confirm_no);
        noButton.setOnClickListener(new ExitConfirmNoListener2(this, noButton));

        return view;
    }

    /**
     * Dismisses this dialog; used by the button listeners.
     */
    final void closeDialog() {
        dismiss();
    }
}

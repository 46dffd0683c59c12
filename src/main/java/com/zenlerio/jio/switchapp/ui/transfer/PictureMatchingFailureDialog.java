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
 * Dialog shown when picture matching fails or runs into an error. Its title, message and button
 * depend on the number of remaining attempts; a negative count stands for an error.
 */
public class PictureMatchingFailureDialog extends DialogFragment {

    /** Object that will fulfill callbacks on this dialog. Set when the dialog is attached to its activity. */
    PictureMatchingFailureListener listener;

    /** Utility to create text attributes */
    private TextFormatter utils;

    /**
     * The host activity must implement PictureMatchingFailureListener, or attaching throws a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PictureMatchingFailureListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // disable the default title bar since we provide our own.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The view-building method reads utils, so this must have run first.
        utils = TextFormatter.getInstance(getActivity());

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_picture_matching_failure_dialog, container);

        // keep the dialog open when touching outside of it
        getDialog().setCanceledOnTouchOutside(false);

        String name = null;
        // With no arguments the count stays 0, which selects the final-failure title, message and
        // exit button.
        int attemptsRemaining = 0;
        // retrieve fragment creation arguments
        Bundle args = getArguments();
        if (args != null) {
            attemptsRemaining = args.getInt("REMAINING_ATTEMPTS", 0);
            // name is only used by the error message (negative count) and may be null.
            name = args.getString("NETWORK_NAME");
        }

        TextView titleView = utils.asTextView(view.findViewById(R.id.title), TextFormatter.robotoRegular);
        int titleResource = titleResourceFor(attemptsRemaining);
        titleView.setText(titleResource);

        TextView messageView = utils.asTextView(view.findViewById(R.id.message), TextFormatter.robotoRegular);
        String message = messageFor(attemptsRemaining, name);
        messageView.setText(message);

        Button tryAgainButton = utils.asButton(view.findViewById(R.id.tryAgainButton), TextFormatter.robotoRegular);
        int tryAgainResource = buttonTextResourceFor(attemptsRemaining);
        tryAgainButton.setText(tryAgainResource);
        // The tag carries the button's text resource, so the listener can tell the retry, OK and
        // exit buttons apart.
        tryAgainButton.setTag(tryAgainResource);
        tryAgainButton.setOnClickListener(new PictureMatchingRetryListener(this, tryAgainButton));

        return view;
    }

    /**
     * A positive count means attempts remain, a negative one means an error, and zero means no
     * attempts are left.
     */
    private int titleResourceFor(int remaining) {

        return remaining > 0 ? R.string.dialog_picture_matching_failure_title
                : remaining < 0 ? R.string.dialog_picture_matching_error_title
                : R.string.dialog_picture_matching_final_failure_title;
    }

    private String messageFor(int remaining, String name) {
        // A positive count fills in the count and a plural suffix. For example, 2 gives {2, "s"}
        // and 1 gives {1, ""}.
        return remaining > 0
                ? getString(R.string.dialog_picture_matching_failure_message, new Object[]{remaining, remaining == 1 ? "" : "s"})
                : remaining < 0
                ? getString(R.string.dialog_picture_matching_error_message, new Object[]{name})
                : getString(R.string.dialog_picture_matching_final_failure_message);
    }

    /**
     * Maps to the select-again, OK and exit buttons, in the same order as the titles.
     */
    private int buttonTextResourceFor(int remaining) {

        return remaining > 0 ? R.string.button_select_again
                : remaining < 0 ? R.string.button_ok
                : R.string.button_exit;
    }

    /**
     * Dismisses this dialog; used by the button listener.
     */
    final void closeDialog() {
        dismiss();
    }

}

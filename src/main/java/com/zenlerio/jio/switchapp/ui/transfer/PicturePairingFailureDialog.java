/*
 * Dialog shown when picture pairing fails, with a fixed title, a fixed message and a single
 * try-again button. onAttach binds the hosting activity as the listener, and onCreateDialog
 * removes the title bar and fetches the text formatter. onCreateView fills the layout and wires
 * the button to a PicturePairingRetryListener, which calls back to the activity and then closes
 * the dialog through closeDialog.
 */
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

public class PicturePairingFailureDialog extends DialogFragment {

    /**
     * Object that will fulfill callbacks on this dialog. Set when the dialog is attached to its activity.
     */
    PicturePairingFailureListener listener;

    /**
     * Set in onCreateDialog, which the dialog fragment runs before onCreateView uses the
     * formatter.
     */
    private TextFormatter utils;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PicturePairingFailureListener) activity;
        } catch (ClassCastException e) {
            // A host activity that does not implement the listener interface fails here, at attach
            // time.
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must be requested before any content is set on the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        utils = TextFormatter.getInstance(getActivity());

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_picture_pair_failure_dialog, container);

        // keep the dialog open when touching outside of it
        getDialog().setCanceledOnTouchOutside(false);

        TextView titleView = utils.asTextView(view.findViewById(R.id.title),  TextFormatter.robotoRegular);
        titleView.setText(R.string.dialog_picture_pair_failure_title);

        TextView messageView = utils.asTextView(view.findViewById(R.id.message), TextFormatter.robotoRegular);
        messageView.setText(R.string.dialog_picture_pair_failure_message);

        Button tryAgainButton = utils.asButton(view.findViewById(R.id.tryAgainButton), TextFormatter.robotoRegular);
        tryAgainButton.setText(R.string.dialog_picture_pair_failure_button);
        // The tag holds the button's text resource id, which gives the listener a way to tell
        // which button it received.
        tryAgainButton.setTag(R.string.dialog_picture_pair_failure_button);
        tryAgainButton.setOnClickListener(new PicturePairingRetryListener(this, tryAgainButton));

        return view;
    }

    /**
     * Package-private so that the retry listener can dismiss the dialog.
     */
    final void closeDialog() {
        dismiss();
    }

}

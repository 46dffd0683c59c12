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

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

// Class representing the cancel transfer dialog fragment
public class CancelTransferDialogFragment extends DialogFragment {


    CancelTransferListener listener;
    private TextFormatter styler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement CancelTransferListener, or attach fails with a
            // ClassCastException.
            listener = (CancelTransferListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The only reason you might override this method when using onCreateView() is
        // to modify any dialog characteristics. For example, the dialog includes a
        // title by default, but your custom layout might not need it. So here you can
        // remove the dialog title, but you must call the superclass to get the Dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature must be requested before content is set, which happens when the view from
        // onCreateView is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Set here because onCreateDialog runs before onCreateView, which needs styler.
        styler = TextFormatter.getInstance(getActivity());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the dialog layout
        View view = inflater.inflate(R.layout.fragment_cancel_transfer_dialog, container, false);
        // Outside touches are ignored, but the back key can still cancel the dialog.
        getDialog().setCanceledOnTouchOutside(false);


        Button cancelClickListener, continueClickListener;

        cancelClickListener = styler.asButton(view.findViewById(R.id.cancelButton), TextFormatter.robotoRegular);
        // Tags hold the label string ids, so the activity can tell cancel from continue by the
        // button.
        cancelClickListener.setTag(R.string.dialog_cancel_transfer_cancel_button);
        cancelClickListener.setOnClickListener(new CancelTransferCancelClickListener
                (this, cancelClickListener));

        continueClickListener = styler.asButton(view.findViewById(R.id.continueButton), TextFormatter.robotoRegular);
        continueClickListener.setTag(R.string.dialog_cancel_transfer_continue_button);
        continueClickListener.setOnClickListener(new CancelTransferContinueClickListener
                (this, continueClickListener));

        return view;
    }

    /**
     * Package-visible so both button listeners can close the dialog.
     */
    final void dismissDialog() {
        dismiss();
    }
}

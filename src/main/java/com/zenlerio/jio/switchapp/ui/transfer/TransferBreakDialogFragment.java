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

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

// Dialog to pop up when a file transfer is broken
public class TransferBreakDialogFragment extends DialogFragment {

    private static final Logger log = Logger.getInstance();

    TransferBreakListener listener;
    private TextFormatter styler;

    /**
     * The public no-argument constructor lets the framework recreate this dialog.
     */
    public TransferBreakDialogFragment() {
        super();
        log.debug("TransferBreakDialogFragment", "TransferBreakDialogFragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement TransferBreakListener, or attach fails with a
            // ClassCastException.
            listener = (TransferBreakListener) activity;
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
        log.debug("TransferBreakDialogFragment", "onCreateView()");
        // Outside touches are ignored, but the back key can still cancel the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.fragment_broken_transfer_dialog, container);
        Button okListener;

        okListener = styler.asButton(view.findViewById(R.id.okButton), TextFormatter.robotoRegular);
        // The tag is the label string id, which lets the activity recognise the OK button.
        okListener.setTag(R.string.dialog_broken_transfer_ok_button);
        okListener.setOnClickListener(new TransferBreakOkClickListener(this, okListener));
        return view;
    }

    /**
     * Package-visible so the OK listener can close the dialog after reporting.
     */
    final void dismissDialog() {
        dismiss();
    }
}

/*
 * Shows a fixed-text dialog saying hotspot sharing failed, with one action button. The host
 * activity receives the outcome through HotspotShareFailureListener. A button click and a cancel
 * both notify the listener with the same actionButton, so the host sees one kind of event either
 * way. The styler is created in onCreateDialog and used in onCreateView, which depends on that
 * order.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class HotspotShareFailureDialog extends android.support.v4.app.DialogFragment {

    private static final Logger logger = Logger.getInstance();
    private TextFormatter styler;

    HotspotShareFailureListener listener;

    Button actionButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement HotspotShareFailureListener, or attaching throws.
            listener = (HotspotShareFailureListener) activity;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragView = inflater.inflate(R.layout.fragment_hotspotshare_failure_dialog, container);
        // Outside touches do not cancel the dialog, but other cancel paths such as the back key
        // still reach onCancel.
        getDialog().setCanceledOnTouchOutside(false);

        final TextView titleText = styler.asTextView(fragView.findViewById(R.id.title), TextFormatter.robotoRegular);
        final String title = getResources().getString(R.string.dialog_hotspotShare_failure_title);
        titleText.setText(styler.formatSpans(title, TextFormatter.blueColor, 1, 1.2f));

        final TextView messageText = styler.asTextView(fragView.findViewById(R.id.message), TextFormatter.robotoRegular);
        messageText.setText(getResources().getString(R.string.dialog_hotspotShare_failure_message));

        // Kept in a field so the click listener and onCancel() pass the same button to the listener.
        actionButton = styler.asButton(fragView.findViewById(R.id.actionButton), TextFormatter.robotoRegular);
        actionButton.setText(R.string.dialog_hotspotShare_failure_button);
        actionButton.setTag(R.string.dialog_hotspotShare_failure_button);
        actionButton.setOnClickListener(new HotspotShareFailureClickListener(this));

        return fragView;
    }

    final void dismissDialog() {
        dismiss();
    }

    // the listener is also notified when the dialog is cancelled without a click
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // If the dialog is cancelled before onCreateView has run, actionButton is still null and
        // the listener receives null.
        listener.onButtonClicked(actionButton);
    }

    /**
     * Public way to dismiss the dialog. It delegates to dismissDialog.
     */
    public void closeDialog() {
        dismissDialog();
    }

}

/*
 * Tells the user the network was interrupted, using the exit-confirm layout with one OK button and
 * the second button hidden. Clicking OK notifies the host's NetworkInterruptListener with that
 * button, then closes the dialog. onCreateView needs the styler created in onCreateDialog, so that
 * order matters.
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

public class NetworkInterruptDialog extends android.support.v4.app.DialogFragment {

    private TextFormatter styler;
    NetworkInterruptListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (NetworkInterruptListener) activity;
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
        // Only a host with this simple class name gets the interrupt message. Others keep the
        // layout's default text.
        if (activityName.equals("JioAppsListActivity")) {
            final TextView tv = (TextView) fragView.findViewById(R.id.message);
            tv.setText(R.string.continue_network_interrupt_message);
        }

        final Button yesBt = styler.asButton(fragView.findViewById(R.id.yesButton), TextFormatter.robotoRegular);
        // The visible text is a literal, while the tag carries a string resource id for the
        // listener to compare.
        yesBt.setText("OK");
        yesBt.setTag(R.string.network_interrupt_yes);
        yesBt.setOnClickListener(new NetworkInterruptClickListener(this, yesBt));

        final Button noBt = styler.asButton(fragView.findViewById(R.id.noButton), TextFormatter.robotoRegular);
        // The second button is hidden but stays in the layout.
        noBt.setVisibility(View.GONE);
        return fragView;
    }

    final void closeDialog() {
        dismiss();
    }

}

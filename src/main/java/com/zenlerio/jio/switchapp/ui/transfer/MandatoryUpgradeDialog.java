/*
 * Shows a dialog asking the user to update, and finishes the splash activity when the dialog goes
 * away without a confirmation. The host must be both a MandatoryUpgradeListener and a
 * SplashActivity. onAttach marks the splash dialog as visible and onDestroyView clears that mark.
 * The shared state is static: MandatoryUpgradeClickListener sets upgradeConfirmed before
 * dismissing, onDestroyView resets it, and yesButton is the button that listener passes on.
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
import com.zenlerio.jio.switchapp.ui.SplashActivity;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class MandatoryUpgradeDialog extends android.support.v4.app.DialogFragment {

    /**
     * Set by the click listener before dismissing. onDestroyView() reads it and resets it to false.
     */
    static boolean upgradeConfirmed = false;
    /**
     * Static, so it always refers to the host from the most recent attach, across dialog
     * instances.
     */
    private static SplashActivity splashActivity;
    static Button yesButton;

    private TextFormatter styler;

    MandatoryUpgradeListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MandatoryUpgradeListener) activity;
            // This cast is inside the same try as the listener cast. A host that implements the
            // listener but is not a SplashActivity therefore also gets the rethrown
            // ClassCastException.
            splashActivity = (SplashActivity) activity;
            splashActivity.setDialogVisible(true);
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
        final View fragView = inflater.inflate(R.layout.fragment_mandatory_upgrade_dialog, container);

        final String activityName = getActivity().getClass().getSimpleName();
        // The message depends on the host's simple class name. A host matching neither name keeps
        // the layout's default message.
        if (activityName.equals("JioSnwAppShareActivity")) {
            final TextView tv = (TextView) fragView.findViewById(R.id.message);
            tv.setText(R.string.snw_share_exit);
        } else
            if (activityName.equals("SplashActivity")) {
                        final TextView snwsplashtv = (TextView) fragView.findViewById(R.id.message);
                        snwsplashtv.setText(R.string.snw_mandatory_app_update);
            }

        yesButton = styler.asButton(fragView.findViewById(R.id.yesButton), TextFormatter.robotoRegular);
        // The tag holds a string resource id for the listener. The button's text is left as the
        // layout defines it.
        yesButton.setTag(R.string.done_confirm_upgrade);
        yesButton.setOnClickListener(new MandatoryUpgradeClickListener(this));
        return fragView;
    }

    final void dismissDialog() {
        dismiss();
    }

    // closing the dialog without confirming the upgrade finishes the splash screen
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs on every view teardown, not only on dismiss. Without a prior confirmation it
        // finishes the splash activity.
        splashActivity.setDialogVisible(false);
        if (!upgradeConfirmed) {
            splashActivity.finish();
        } else {
            upgradeConfirmed = false;
        }
    }
}

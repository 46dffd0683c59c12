/*
 * A modal allow/deny dialog shown over SplashActivity, whose host must also implement
 * UpgradeDialogListener. onAttach stores the host as listener and as a static SplashActivity and
 * marks the dialog visible; the two button listeners set skipFinish, call back and dismiss.
 * onDestroyView clears the visible flag and finishes the splash activity unless a button set
 * skipFinish, then resets that flag for the next dialog.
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

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.SplashActivity;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class UpgradeDialog extends android.support.v4.app.DialogFragment {
    /**
     * Static, so the button listeners can set it without holding an instance; it goes back to
     * false whenever the view is destroyed after a button press.
     */
    static boolean skipFinish = false;

    /**
     * Shared by all instances; each onAttach overwrites it with the current host.
     */
    private static SplashActivity splashActivity;
    private TextFormatter textStyler;
    UpgradeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            /* This makes sure that the container activity has implemented
             * the callback interface. If not, it throws an exception
             */
            listener = (UpgradeDialogListener) activity;
            // The host must be a SplashActivity as well as the listener; if either cast fails, the
            // exception below is thrown.
            splashActivity = (SplashActivity) activity;
            // Cleared again in onDestroyView().
            splashActivity.setDialogVisible(true);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        textStyler = TextFormatter.getInstance(getActivity());

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        View layout = inflater.inflate(R.layout.fragment_exit_upgrade_dialog, parent);

        Button yesButton = textStyler.asButton(layout.findViewById(R.id.yesButton), TextFormatter.robotoRegular);
        // Tags carry the string resource ids so the host can tell allow from deny.
        yesButton.setTag(R.string.app_upgrade_allow);
        yesButton.setOnClickListener(new UpgradeAllowListener(this, yesButton));

        Button noButton = textStyler.asButton(layout.findViewById(R.id.noButton), TextFormatter.robotoRegular);
        noButton.setTag(R.string.app_upgrade_deny);
        noButton.setOnClickListener(new UpgradeDenyListener(this, noButton));

        return layout;
    }

    final void dismissDialog() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        splashActivity.setDialogVisible(false);
        super.onDestroyView();
        // Without a button press, for example when the dialog is cancelled with the back key, its
        // teardown also finishes the splash activity.
        if (!skipFinish) {
            splashActivity.finish();
        } else {
            skipFinish = false;
        }
    }

}

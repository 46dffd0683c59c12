/*
 * Shows a full-screen wait dialog that the user cannot cancel, with a transparent window
 * background. onCreate applies the theme, onCreateDialog sizes and styles the window, and
 * onCreateView inflates the content. Callers close it with dismissSafely.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;

/**
 * A simple {@link DialogFragment} subclass. A fragment displayed
 * on the screen for the user to wait
 */
public class PleaseWaitDialogFragment extends DialogFragment {
    private static final Logger log = Logger.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normal style with the alertdialog theme; setStyle has to run before the dialog is
        // created.
        int style = DialogFragment.STYLE_NORMAL, theme = R.style.alertdialog;
        setStyle(style, theme);
    }

    public PleaseWaitDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The back key and outside taps cannot close the dialog, so it stays until code dismisses
        // it.
        setCancelable(false);
        view = inflater.inflate(R.layout.fragment_please_wait_dialog, container);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Transparent, so only the inflated layout is visible over the activity.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        return dialog;
    }

    /**
     *  A safe way to dismiss the dialog
     */
    public void dismissSafely() {
        try {
            // Allows state loss, so it can run after the activity has saved its state; any
            // Exception thrown here is ignored.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            // ignored
        }
    }
}

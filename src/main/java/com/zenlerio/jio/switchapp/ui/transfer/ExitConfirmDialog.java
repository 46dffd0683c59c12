/*
 * A modal yes/no dialog asks the user to confirm exiting and reports the choice to its host
 * activity through ExitDialogListener. onAttach captures the host as listener, onCreateDialog
 * drops the title bar and gets the TextFormatter, and onCreateView, which runs after it, inflates
 * the buttons and wires them to ExitConfirmYesListener and ExitConfirmNoListener. Each of those
 * calls back with its button and then dismisses the dialog.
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

public class ExitConfirmDialog extends android.support.v4.app.DialogFragment {
    private TextFormatter textStyler;
    /**
     * Package-visible so the yes and no listeners can call it.
     */
    ExitDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            /* This makes sure that the container activity has implemented
             * the callback interface. If not, it throws an exception
             */
            listener = (ExitDialogListener) activity;

        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a host that does not implement the
            // callback fails as soon as the dialog attaches.
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // This must run before the dialog's content is set, which is why it happens here and not
        // in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        textStyler = TextFormatter.getInstance(getActivity());

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Touching outside does not dismiss the dialog; the user has to pick a button.
        getDialog().setCanceledOnTouchOutside(false);
        View layout = inflater.inflate(R.layout.fragment_exit_confirm_dialog, parent);
        String curActivityName = getActivity().getClass().getSimpleName();

        // Only this host, matched by its simple class name, replaces the default message with the
        // share-specific one.
        if (curActivityName.equals("JioSnwAppShareActivity")) { // To show Exiting App string in
            // the confirmation dialog
            // during snw share
            ((TextView) layout.findViewById(R.id.message)).setText(R.string.snw_share_exit);
        }

        Button yesButton = textStyler.asButton(layout.findViewById(R.id.yesButton), TextFormatter.robotoRegular);
        // Each tag holds the button's string resource id, so the listener can tell yes from no.
        yesButton.setTag(R.string.exit_confirm_yes);
        yesButton.setOnClickListener(new ExitConfirmYesListener(this, yesButton));

        Button noButton = textStyler.asButton(layout.findViewById(R.id.noButton), TextFormatter.robotoRegular);
        noButton.setTag(R.string.exit_confirm_no);
        noButton.setOnClickListener(new ExitConfirmNoListener(this, noButton));

        return layout;
    }

    final void dismissDialog() {
        dismiss();
    }
}

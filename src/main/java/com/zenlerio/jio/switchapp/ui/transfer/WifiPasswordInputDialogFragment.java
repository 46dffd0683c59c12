/*
 * Builds the password dialog for one SSID. newInstance stores the SSID in the arguments, and
 * onCreateDialog reads it, removes the title and fetches the font helper. onCreateView then styles
 * the views and wires Continue and Cancel to PasswordSubmitListener and PasswordCancelListener,
 * which answer through listener. For a shown dialog, onCreateDialog runs before onCreateView, so
 * fontHelper and ssid are ready when the view is built.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * Asks for the password of one SSID. The answer goes to the activity through onPasswordEntered,
 * where two nulls mean the user cancelled.
 */
public class WifiPasswordInputDialogFragment extends DialogFragment {
    /**
     * Read from the arguments in onCreateDialog; the password listeners read it at tap time.
     */
    String ssid;

    private boolean hasError = false;

    private Button cancelButton;

    private Button continueButton;

    private TextFormatter fontHelper;

    static final Logger logger = Logger.getInstance();



    public static WifiPasswordInputDialogFragment newInstance(String ssid) {
        WifiPasswordInputDialogFragment fragment = new WifiPasswordInputDialogFragment();
        Bundle args = new Bundle();
        args.putString("SSID", ssid);
        fragment.setArguments(args);

        return fragment;
    }

    public WifiPasswordInputDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Set in onAttach; receives the SSID and password, or two nulls on cancel.
     */
    WifiPasswordListener listener;

    // attached to its activity, which must listen for the password
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (WifiPasswordListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                         + " must implement OnButtonPressedListener");
        }
    }

    // creates the dialog without a title
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // newInstance always attaches this bundle with the SSID key.
        ssid = args.getString("SSID");

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content view is set, which is why the
        // title is removed here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        fontHelper = TextFormatter.getInstance(getActivity());

        return dialog;
    }

    // builds the view of this dialog
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wifi_password_input_dialog, container);
        Dialog dialog = getDialog();
        // keep the dialog open when the user taps outside it
        dialog.setCanceledOnTouchOutside(false);

        TextView title = fontHelper.asTextView(view.findViewById(R.id.title), TextFormatter.robotoRegular);
        title.setText(R.string.dialog_wifi_password_input_title);

        EditText passwordText = (EditText) view.findViewById(R.id.passwordEditText);

        continueButton = fontHelper.asButton(view.findViewById(R.id.continueButton),
                                             TextFormatter.robotoRegular);
        continueButton.setTag(R.id.continueButton);
        // The submit listener keeps the EditText and reads its text only when the button is
        // tapped.
        continueButton.setOnClickListener(new PasswordSubmitListener(this, passwordText));
        cancelButton = fontHelper.asButton(view.findViewById(R.id.cancelButton),
                                           TextFormatter.robotoRegular);
        cancelButton.setTag(R.id.cancelButton);
        cancelButton.setOnClickListener(new PasswordCancelListener(this));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        logger.debug( "WifiPasswordInputDialogFragment","onDismiss() - error? " + hasError);

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A system cancel, such as the back key, gives the listener two nulls, the same answer the
        // Cancel button gives. Taps outside the dialog do not cancel it.
        logger.debug( "WifiPasswordInputDialogFragment","onCancel() - error? " + hasError);

        super.onCancel(dialog);

        listener.onPasswordEntered(null, null);
    }

}

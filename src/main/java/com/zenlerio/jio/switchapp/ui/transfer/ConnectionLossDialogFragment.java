/*
 * Shows a fixed layout with one OK button and no title. onAttach captures the host as
 * ConnectionLossListener, and onCreateDialog removes the title and creates the TextFormatter.
 * onCreateView then styles the button and wires it to a ConnectionLossClickListener, and it relies
 * on that order because the styler is null before onCreateDialog. Nothing here dismisses the
 * dialog; the host handles the button.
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

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * A dialog fragment that displays a Connection Loss message.
 */
public class ConnectionLossDialogFragment extends DialogFragment {

	private static final Logger log = Logger.getInstance();
	ConnectionLossListener listener;
	private TextFormatter styler;


	public ConnectionLossDialogFragment() {
		log.debug("ConnectionLossDialogFragment","ConnectionLossDialogFragment");
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
			// A host that does not implement ConnectionLossListener fails here at attach time.
			listener = (ConnectionLossListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
        }
	}	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Disable title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		styler = TextFormatter.getInstance(getActivity());
	    return dialog;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.debug("ConnectionLossDialogFragment", "onCreateView()");
		// disable outside touch to dismiss:
		getDialog().setCanceledOnTouchOutside(false);
		View v = inflater.inflate(R.layout.fragment_connection_loss_dialog, container);
		Button okButton = styler.asButton(v.findViewById(R.id.okButton), TextFormatter.robotoRegular);
		// The tag carries a string resource id, readable from the Button the listener receives.
		okButton.setTag(R.string.dialog_connection_loss_ok_button);
		okButton.setOnClickListener(new ConnectionLossClickListener(this, okButton));
        return v;
	}

}

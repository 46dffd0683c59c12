/*
 * Builds a titleless dialog from the arguments bundle: optional title and message strings and a
 * button-label resource, hiding any text view whose text is absent. onCreateDialog must run before
 * onCreateView, because it creates the TextFormatter that styles each view. The button is tagged
 * with its label resource id and its clicks go to an ExitDialogButtonListener holding this
 * fragment and the button.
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
import android.widget.TextView;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * A generic dialog box fragment displays confirmation dialog with
 * title, message, and a button.
 * The content activity must implement this dialog's listener interface
 * which expects a callback for the indicated button.
 */
public class AlertDialogFragment extends DialogFragment {

	private TextFormatter styler;
	SimpleButtonListener listener;
	private String title;
	private String message;
	private int buttonTextRes = R.string.button_ok;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
			// A host activity that does not implement SimpleButtonListener fails here with a
			// ClassCastException at attach time.
			listener = (SimpleButtonListener)activity;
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
	    // disable outside touch to dismiss:
		getDialog().setCanceledOnTouchOutside(false);
		View v = inflater.inflate(R.layout.fragment_alert_dialog, container);
		// Assign title and message text:
        Bundle args = this.getArguments();
		if (args != null) {
			title = args.getString("title");
			message = args.getString("message");
			// Without a button key the field keeps its default, the OK string resource, so callers
			// may omit it.
			buttonTextRes = args.getInt("button", buttonTextRes);
        }
		TextView titleView = styler.asTextView(v.findViewById(R.id.title), TextFormatter.robotoBold);
        titleView.setText(title);
        // A missing key yields null, so the view is hidden rather than shown empty.
        titleView.setVisibility((title == null) ? View.GONE : View.VISIBLE);
		TextView messageView = styler.asTextView(v.findViewById(R.id.message), TextFormatter.robotoRegular);
        messageView.setText(message);
        messageView.setVisibility((message == null) ? View.GONE  : View.VISIBLE);
        Button okButton = styler.asButton(v.findViewById(R.id.okButton), TextFormatter.robotoRegular);
        okButton.setText(getResources().getString(buttonTextRes));
        okButton.setTag(buttonTextRes);
        okButton.setOnClickListener(new ExitDialogButtonListener(this,okButton));
        return v;
		
	}
	
	/**
	 * Package-visible wrapper around dismiss for classes in this package.
	 */
	final void closeDialog() {
		dismiss();
	}

}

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

// Class representing the resume session confirm dialog fragment
public class ResumeConfirmDialogFragment extends DialogFragment {


    ResumeConfirmListener listener;
    private TextFormatter styler;

    /**
     * The host activity must implement ResumeConfirmListener, or attach fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ResumeConfirmListener) activity;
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
        // The window feature must be requested before content is set, which happens later when the
        // view from onCreateView is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Set here because onCreateDialog runs before onCreateView, which uses styler.
        styler = TextFormatter.getInstance(getActivity());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Outside touches no longer dismiss the dialog. The back key still cancels it, because it
        // stays cancelable.
        getDialog().setCanceledOnTouchOutside(false);
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.fragment_resume_confirm_dialog, container);
        TextView tv;

        Button resumeListener, restartListener;
        tv = styler.asTextView(view.findViewById(R.id.title), TextFormatter.robotoBold);
        tv.setText(R.string.dialog_transfer_resume_title);

        tv = styler.asTextView(view.findViewById(R.id.message), TextFormatter.robotoRegular);
        tv.setText(R.string.dialog_transfer_resume_message);

        resumeListener = styler.asButton(view.findViewById(R.id.resumeButton), TextFormatter.robotoRegular);
        // Tags hold the label string ids, so the activity can tell resume from restart by the
        // button.
        resumeListener.setTag(R.string.dialog_transfer_resume_yes);
        resumeListener.setOnClickListener(new ResumeYesClickListener(this, resumeListener));

        restartListener = styler.asButton(view.findViewById(R.id.restartButton), TextFormatter.robotoRegular);
        restartListener.setTag(R.string.dialog_transfer_resume_no);
        restartListener.setOnClickListener(new ResumeNoClickListener(this, restartListener));

        return view;
    }

    /**
     * Package-visible so the click listeners can close the dialog after reporting.
     */
    final void dismissDialog() {
        dismiss();
    }
}

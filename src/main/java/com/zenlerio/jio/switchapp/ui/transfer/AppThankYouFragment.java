package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * Final screen of the app transfer flow. The sender sees red styling and an exit button, the
 * receiver sees orange styling and a continue button.
 */
public class AppThankYouFragment extends android.support.v4.app.Fragment {
    private static final Logger log = Logger.getInstance();

    /**
     * Tells whether this device is the one sending content, and whether the
     * content sending was successful.
     */
    private boolean isSender;

    private boolean reportSendingFailed;

    /**
     * Set when the fragment is attached. It stays null if there is no host activity at that point.
     */
    protected ButtonPressedListener listener;

    private TextFormatter uiHelper;

    private int style;

    private TextView messageView;

    Button nextButton;


    /**
     * Initializes a new fragment for the last frame in the App transfer flow.
     *
     * @param isSender Indicates whether this device is sending or receiving
     *                 content. The message of the frame and the style of
     *                 the next button will be different depending on it.
     * @param reportSendingFailed Indicates whether we should acknowledge the
     *                            cancellation or failure of the send/receive
     *                            action.
     * @return A new fragment holding both flags in its arguments.
     */
    public static AppThankYouFragment newInstance(boolean isSender, boolean reportSendingFailed) {
        log.debug("AppThankYouFragment", "newInstance("+isSender+")");
        Bundle args = new Bundle();
        // These keys must match the ones read back when the fragment is created.
        args.putBoolean("Sender", isSender);
        args.putBoolean("ReportSendingFailed", reportSendingFailed);
        AppThankYouFragment fragment = new AppThankYouFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AppThankYouFragment() {
        // Required empty public constructor
    }

    /** Reads the flags from the fragment arguments. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            // Missing keys read as false, so without arguments the fragment behaves as a receiver
            // with no failure to report.
            isSender = args.getBoolean("Sender");
            reportSendingFailed = args.getBoolean("ReportSendingFailed");
        }

        uiHelper = TextFormatter.getInstance(getActivity());
    }


    /** Builds the view with the next button and the exit message. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_thank_you, container, false);

        // The same role picks the button background below, so the message colour and the button
        // colour always agree.
        style = isSender
                ? TextFormatter.redColor : TextFormatter.orangeColor;

        nextButton = uiHelper.asButton(v.findViewById(R.id.nextButton),
                                        TextFormatter.robotoBold);
        nextButton.setText(isSender
                ? R.string.button_exit : R.string.button_continue);
        // The tag holds the same string id as the text, because both conditions pick the same
        // branch. The listener can read the tag to tell exit from continue.
        nextButton.setTag(
                !isSender
                ? R.string.button_continue : R.string.button_exit);
        nextButton.setBackgroundResource(
                isSender
                ? R.drawable.selector_solid_red
                : R.drawable.selector_solid_orange);
        nextButton.setOnClickListener(new ThankYouClickListener(this));

        messageView = (TextView)v.findViewById(R.id.message);

        String exitText = getResources().getString(R.string.app_exit_message);
        // The failure text is put before the exit message, only when a failure was reported and
        // isLyfDialogRequired() is false.
        if (!JioSwitchApplication.isLyfDialogRequired() && reportSendingFailed)
            exitText = getResources().getString(R.string.box_connection_failed_message).concat(exitText);

        log.debug("AppThankYouFragment", "onCreateView: exit text="+exitText);

        Spannable spanned = uiHelper
                .formatSpans(exitText, style, 0, 1.0F);
        messageView.setText(spanned);

        return v;
    }

    /** Keeps the attached activity as the button listener. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                // A host that does not implement ButtonPressedListener fails here at attach time,
                // not later on the first click.
                listener = (ButtonPressedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
            }
        }
    }
}

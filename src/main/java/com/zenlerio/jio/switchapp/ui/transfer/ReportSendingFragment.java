/*
 * Shows a connecting message with a progress bar and a next button, styled for either the sender
 * or the receiver side. newInstance stores the side in the arguments and onCreate reads it back.
 * onCreateView uses it to pick the color, button text, tag and background before calling
 * showConnecting. Clicks go through ReportSendingClickListener to the host's
 * ReportSendingListener, which onAttach stores.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * A simple {@link Fragment} subclass. A fragment that shows a connecting
 * message and a next button, for the sender or the receiver side.
 */
public class ReportSendingFragment extends Fragment {

    private static final Logger log = Logger.getInstance();

    // the fragment initialization parameter
    private boolean sender;


    protected ReportSendingListener listener;
    private TextFormatter styler;
    /**
     * Set in onCreateView and used by showConnecting, so it stays 0 until the first view is built.
     */
    private int color;
    private TextView messageView;
    /**
     * Package-visible so that ReportSendingClickListener can pass it to the listener.
     */
    Button nextButton;
    private ProgressBar progressBar;

    public static ReportSendingFragment newInstance(boolean sender) {
        log.debug("ReportSendingFragment", "newInstance(" + sender + ")");
        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putBoolean("Sender", sender);
        ReportSendingFragment fragment = new ReportSendingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments needed
     */
    public ReportSendingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across activity recreation, so sender and styler survive while
        // the views are rebuilt in onCreateView.
        setRetainInstance(true);
        if (getArguments() != null) {
            // Without arguments, sender stays false, which gives the receiver styling.
            sender = getArguments().getBoolean("Sender");
        }
        FragmentActivity activity = getActivity();
        styler = TextFormatter.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the fragment layout and configure the next button
        View view = inflater.inflate(R.layout.fragment_report_sending, container, false);
        // Red for the sender and orange for the receiver; showConnecting uses this color for the
        // message.
        color = sender ? TextFormatter.redColor : TextFormatter.orangeColor;

        nextButton = styler.asButton(view.findViewById(R.id.nextButton), TextFormatter.robotoBold);
        nextButton.setText(sender ? R.string.button_exit : R.string.button_continue);
        // The tag repeats the text resource id, which lets the listener tell exit from continue by
        // the tag.
        nextButton.setTag(sender ? R.string.button_exit : R.string.button_continue);
        nextButton.setBackgroundResource(sender ?
                R.drawable.selector_solid_red : R.drawable.selector_solid_orange);
        nextButton.setOnClickListener(new ReportSendingClickListener(this));

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        messageView = (TextView) view.findViewById(R.id.message);
        log.debug("ReportSendingFragment", "onCreateView: message texview=" + messageView);
        log.debug("ReportSendingFragment", "onCreateView: existing text=" + messageView.getText());
        // Called only after progressBar, messageView and color are set, since showConnecting uses
        // all three.
        showConnecting();
        return view;
    }

    /**
     * Needs the views from onCreateView; before that, progressBar and messageView are null.
     */
    public void showConnecting() {
        progressBar.setVisibility(View.VISIBLE);
        Resources res = getResources();
        String connecting = res.getString(R.string.box_connecting_message);
        Spannable s = styler.formatSpans(connecting, color, 0, 1.0f);
        messageView.setText(s);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                // The host activity must implement ReportSendingListener, or attaching fails.
                listener = (ReportSendingListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnButtonPressedListener");
            }
        }
    }
}

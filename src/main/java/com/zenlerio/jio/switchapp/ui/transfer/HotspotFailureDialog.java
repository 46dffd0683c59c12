/*
 * Shows a dialog saying the hotspot step failed or is not supported, with one action button.
 * onAttach binds the host activity as HotspotFailureListener. onCreateDialog reads four flags from
 * the arguments and creates the styler. onCreateView builds the title, message and button from
 * those flags, so it relies on onCreateDialog having run first. A button click goes through
 * HotspotFailureClickListener, which notifies the listener and then calls closeDialog.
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

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class HotspotFailureDialog extends android.support.v4.app.DialogFragment {

    private static final Logger logger = Logger.getInstance();

    /**
     * Without arguments these stay false and null, which selects the not-supported title, message
     * and button.
     */
    private boolean hotspotSupported;
    private boolean hotspotEnabled;
    private boolean peerIsAndroid;
    private String preferredSsid;
    private TextFormatter styler;

    HotspotFailureListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (HotspotFailureListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement HotspotFailureListener fails at attach time instead
            // of on the first click.
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must run before the dialog's content is added, because Android rejects the feature
        // request afterwards.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final Bundle args = getArguments();
        if (args != null) {
            hotspotSupported = args.getBoolean("com.zenlerio.jio.jioswitch.hotspot_supported");
            hotspotEnabled = args.getBoolean("com.zenlerio.jio.jioswitch.hotspot_enabled");
            peerIsAndroid = args.getBoolean("com.zenlerio.jio.jioswitch.target_device_is_android");
            preferredSsid = args.getString("com.zenlerio.jio.jioswitch.preferred_box_ssid");
        }

        logger.warn("HotspotFailureDialogFragment",

                "signalUser: mHotspotSupported? " + hotspotSupported
                        + ", mHotspotEnabled? " + hotspotEnabled
                        + ", mPeerIsAndroid? " + peerIsAndroid
                        + ", mPreferredSSID=" + preferredSsid);
        styler = TextFormatter.getInstance(getActivity());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View fragView = inflater.inflate(R.layout.fragment_hotspot_failure_dialog, container);
        final Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);

        final TextView titleText = styler.asTextView(fragView.findViewById(R.id.title), TextFormatter.robotoRegular);
        final String title = getResources().getString(hotspotSupported
                ? R.string.dialog_hotspot_failure_title : R.string.dialog_hotspot_not_supported_title);

        titleText.setText(styler.formatSpans(title, TextFormatter.blueColor, 1, 1.2f));

        final TextView messageText = styler.asTextView(fragView.findViewById(R.id.message), TextFormatter.robotoRegular);
        if (hotspotSupported) {
            // With an Android peer the message is hidden, leaving only the title and button. Other
            // peers get the generic failure message.
            if (peerIsAndroid) {
                messageText.setVisibility(View.GONE);
            } else {
                messageText.setText(getResources().getString(R.string
                        .dialog_hotspot_failure_message));
            }

        } else {
            // Fills the message's format argument when no SSID was passed. It also overwrites the
            // field itself.
            if (preferredSsid == null) preferredSsid = "the same wifi";

            final String message = getResources().getString(R.string
                    .dialog_hotspot_not_supported_message, preferredSsid);
            messageText.setText(styler.formatSpans(message, 0, 1, 1));
        }

        final Button actionButton = styler.asButton(fragView.findViewById(R.id.actionButton), TextFormatter.robotoRegular);

        final int actionMessage = hotspotSupported ? R.string.dialog_hotspot_failure_button : R.string.dialog_hotspot_not_supported_button;
        actionButton.setText(actionMessage);
        // The tag holds the same string resource id as the button text. That lets the listener
        // tell the supported and not-supported cases apart from the single Button it receives.
        actionButton.setTag(actionMessage);
        actionButton.setOnClickListener(new HotspotFailureClickListener(this, actionButton));

        return fragView;
    }

    final void closeDialog() {
        dismiss();
    }

}

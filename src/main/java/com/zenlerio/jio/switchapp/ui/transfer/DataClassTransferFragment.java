/*
 * Shows progress for one batch of data classes being sent or received: a title, a progress bar
 * with percent and byte text, a list of classes bound by DataClassAdapter2, and one action button.
 * Its caller pushes state in through updateProgress, onClassComplete, updateItemText, refreshItem,
 * showTransferComplete and showTransferSkipped. The last two set transferFinished and run
 * updateUI, which picks a button layout by sender or receiver and light or heavy. The instance is
 * retained across configuration changes, so fields such as transferFinished and continueEnabled
 * survive and onCreateView rebuilds the views from them. Clicks on the button go to the fragment's
 * listener along with the button, whose tag carries the label's string resource id.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class DataClassTransferFragment extends BasePeerTransferFragment {

    static final String TAG = "DataClassTransferFragment";
    static final Logger logger = Logger.getInstance();
    /**
     * Progress counters read from the arguments; a total of -1 marks an unknown amount, which
     * updateProgress turns into the "preparing..." text.
     */
    private long totalItemsToTransfer;
    private long itemsTransferred;
    private long itemsTransferredInClass;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView percentView;
    private TextView bytesView;
    private TextView appsAvailableView;
    private TextView chargesWarningView;
    /**
     * Package-visible so DataClassAdapter2 can pick row drawables and which count to show.
     */
    boolean isSending;

    /**
     * Package-visible because TransferButtonClickListener hands this button, not the clicked view,
     * to the listener.
     */
    Button actionButton;
    private boolean isLightTransfer;
    private boolean loggingEnabled;
    public boolean localAppsAvailable;
    /**
     * Set by showTransferComplete or showTransferSkipped; it switches the button label from cancel
     * to exit or continue.
     */
    private boolean transferFinished;
    private DataClassAdapter2 transferAdapter;
    /**
     * Remembers enableButton so that a later updateSenderLightButton does not disable the button
     * again.
     */
    private boolean continueEnabled;

    public static DataClassTransferFragment newInstance(Bundle args) {
        DataClassTransferFragment frag = new DataClassTransferFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields through rotation; only the views are rebuilt
        // in onCreateView.
        setRetainInstance(true);

        // A transferType of 0 means sending and a transferClass of 0 means a light transfer; every
        // other value means receiving or heavy.
        isSending = transferType == 0;
        isLightTransfer = transferClass == 0;

        Bundle args = getArguments();

        if (args != null) {
            loggingEnabled = args.getBoolean("com.zenlerio.jio.jioswitch.logging_enabled", false);
            localAppsAvailable = args.getBoolean("com.zenlerio.jio.jioswitch.local_apps_available", false);
            // The transferred count defaults to -1 while the in-class count defaults to 0, so when
            // both keys are absent, the sum passed to updateProgress in onCreateView is -1.
            itemsTransferred = args.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred", -1L);
            itemsTransferredInClass = args
                    .getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred_in_class", 0L);
            totalItemsToTransfer = args.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total", -1L);
        }
        logger.debug(TAG, "onCreate: for " +
                (isSending ? "sending" : "receiving") + " " +
                (isLightTransfer ? "light" : "heavy") +
                " classes" + " - with local apps available? " + localAppsAvailable +
                ", mIsLogging? " + loggingEnabled
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_class_transfer, parent, false);

        titleView = utils.asTextView(view.findViewById(R.id.progressTitle), TextFormatter.robotoRegular);
        // Starts with the transferring title; the updateProgress call at the end of this method
        // sets the title again, to complete only if the restored counts reach 100%.
        titleView.setText(getStatusTitle(0));
        titleView.setTextColor(getResources().getColor(isSending ? R.color.red : R.color.orange));

        progressBar = (ProgressBar) view.findViewById(R.id.transferProgress);
        progressBar.setProgressDrawable(
                getResources().getDrawable(
                        isSending
                                ? R.drawable.progress_red
                                : R.drawable.progress_orange));

        percentView = utils.asTextView(view.findViewById(R.id.progressPerCent),
                TextFormatter.robotoRegular);

        bytesView = utils.asTextView(view.findViewById(R.id.progressBytes),
                TextFormatter.robotoRegular);
        // Byte progress is shown only for heavy transfers.
        bytesView.setVisibility(isLightTransfer ? View.GONE : View.VISIBLE);

        // The adapter wraps the shared transferableDataClasses list itself, so changes made to its
        // DataClassInfo entries appear on the next rebind.
        transferAdapter = new DataClassAdapter2(this, transferableDataClasses);
        ListView listView = (ListView) (view.findViewById(android.R.id.list));
        listView.setAdapter(transferAdapter);
        listView.setClickable(false);

        appsAvailableView = utils.asTextView(view.findViewById(R.id.appsAvailableMessage),
                TextFormatter.robotoRegular);
        chargesWarningView = utils.asTextView(view.findViewById(R.id.chargesWarning),
                TextFormatter.robotoRegular);

        // The label depends on transferFinished, so a view rebuilt after the transfer ended shows
        // exit or continue rather than cancel; the same resource id goes into the tag for the
        // click listener.
        int currentButtonTag = getActionButtonText();
        actionButton = utils.asButton(view.findViewById(R.id.button), TextFormatter.robotoRegular);
        actionButton.setText(currentButtonTag);
        actionButton.setTag(currentButtonTag);
        actionButton.setBackgroundResource(isSending ?
                R.drawable.selector_solid_red : R.drawable.selector_solid_orange);
        actionButton.setOnClickListener(new TransferButtonClickListener(this));

        // call update to populate the fragment with transfer data
        logger.info(TAG, "onCreateView: mItemsTransferred=" + itemsTransferred + ", mItemsTransferredInClass="
                + itemsTransferredInClass + ", totalToTransfer = " + totalItemsToTransfer);

        // Counts items from earlier classes plus those done in the current class; with no
        // arguments at all, both counts and the total are 0, giving 0% and a size text instead of
        // "preparing...".
        updateProgress(itemsTransferred + itemsTransferredInClass, totalItemsToTransfer);

        return view;
    }

    /**
     * Cancel while running; once finished, exit for a sender without logging, and continue for a
     * receiver or for a sender with logging enabled.
     */
    private int getActionButtonText() {
        int currentButtonTag = getCancelLabel();

        if (transferFinished) {
            if (isSending && !loggingEnabled) {
                currentButtonTag = getExitLabel();
            } else {
                currentButtonTag = getContinueLabel();
            }
        }
        return currentButtonTag;
    }

    /**
     * Hides the progress views and the list, shows the skipped title (index 3), then lets updateUI
     * set up the button.
     */
    public void showTransferSkipped() {
        logger.info(TAG, "showTransferSkipped()");
        transferFinished = true;
        String progressTitleText = getStatusTitle(3);
        titleView.setText(progressTitleText);
        percentView.setVisibility(View.GONE);
        bytesView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        getListView().setVisibility(View.GONE);
        updateUI();
    }

    /**
     * Runs updateUI first, then sets the complete title (index 1) over whatever updateProgress
     * left.
     */
    public void showTransferComplete() {

        logger.info(TAG, "showTransferCompleted() for " +
                (isLightTransfer ? "light" : "heavy") +
                " classes");

        transferFinished = true;

        updateUI();

        String progressTitleText = getStatusTitle(1);

        logger.info(TAG, "showTransferCompleted() for " +
                (isLightTransfer ? "light" : "heavy") +
                " classes: progressTitleText=" + progressTitleText);

        titleView.setText(progressTitleText);
    }

    /**
     * change this to change the layout only, not to change the titles
     */
    private void updateUI() {
        logger.debug(TAG, "updateUI");

        if (isSending) {
            updateSenderUI();
        } else {
            updateReceiverUI();
        }
        logger.debug(TAG, "updateUI: mTransferListAdapter.notifyDataSetChanged");
        // Rebinds all visible rows so that done flags and counts reach the screen.
        transferAdapter.notifyDataSetChanged();
        logger.debug(TAG, "updateUI: mTransferListAdapter.notifyDataSetChanged DONE");
    }

    /**
     * Marks the class done, then rebinds its row in place, but only if the class has items sent or
     * a positive total.
     */
    public void onClassComplete(int itemType) {

        int itemIndex = findItemPosition(itemType);

        if (itemIndex != -1) {

            DataClassInfo dataClass = transferableDataClasses.get(itemIndex);

            /* mark the data class as done. */
            dataClass.setDone(true);
            logger.info(TAG, "showItemComplete(" + itemType + ") info" +
                    ".getItemProgress()=" + dataClass.getItemsSent() + ", info" +
                    ".getItemTotal()=" + dataClass.getItemsTotal());

            if (dataClass.getItemsSent() > 0 || dataClass.getItemsTotal() > 0) {
                int firstPos = getListView().getFirstVisiblePosition();
                // Visible children are numbered from the first visible position, so with firstPos
                // 3, index 5 is child 2. A row scrolled out of view gives null, so getView builds
                // a detached row, and the real row picks up the change when the list binds it
                // again.
                View cell = getListView().getChildAt(itemIndex - firstPos);
                transferAdapter.getView(itemIndex, cell, getListView());
            }
        }
        return;
    }

    /**
     * Saves the text as the class's status, then rebinds its visible row the same way as
     * onClassComplete.
     */
    public void updateItemText(int itemType, String text) {
        int itemIndex = findItemPosition(itemType);

        if (itemIndex != -1) {

            DataClassInfo dataClass = transferableDataClasses.get(itemIndex);

            dataClass.setStatus(text);

            int firstPos = getListView().getFirstVisiblePosition();
            View cell = getListView().getChildAt(itemIndex - firstPos);
            transferAdapter.getView(itemIndex, cell, getListView());
        }
        return;
    }

    /* Refresh the list row of this data class. */
    public void refreshItem(int dataClass) {
        int itemIndex = findItemPosition(dataClass);
        if (itemIndex != -1) {
            // Uses the same visible-row lookup as onClassComplete, without changing the model.
            int firstPos = getListView().getFirstVisiblePosition();
            View cell = getListView().getChildAt(itemIndex - firstPos);
            transferAdapter.getView(itemIndex, cell, getListView());
        }
        return;
    }

    public void updateProgress(long transferred, long total) {
        // Floor keeps a nearly done transfer below 100: 2047 of 2048 gives 99, and 512 of 2048
        // gives 25. A total of 0 or less gives 0 instead of dividing by zero.
        int pc = total <= 0 ? 0 : (int) Math.floor((100.0 * transferred) / total);
        // Only exactly 100 switches the title to complete; a count above the total gives more than
        // 100 and keeps the transferring title.
        boolean finished = pc == 100;
        String xfer = utils.formatSize(transferred);
        String tot = utils.formatSize(total);

        String progTitle = getStatusTitle(finished ? 1 : 0);

        // A negative total, such as the -1 default, means the size is not known yet; a total of 0
        // still shows the size text.
        String progText = total >= 0 ? getProgressText(xfer, tot) : "preparing...";

        applyProgress(pc, getProgressPercentText(pc), progTitle, progText);
    }

    /**
     * Read by showHeavyWarnings on the next updateUI; setting it does not redraw anything by
     * itself.
     */
    public void setLocalAppsAvailable(boolean local) {
        localAppsAvailable = local;
    }

    private void updateSenderUI() {
        if (isLightTransfer) {
            updateSenderLightButton();
        } else {
            updateSenderHeavyUI();
        }
    }

    private void updateReceiverUI() {
        if (isLightTransfer) {
            // A light receiver has no button action, so the button is hidden.
            hideActionButton();
        } else {
            updateHeavyReceiverUI();
        }
    }

    private void hideActionButton() {
        actionButton.setVisibility(View.GONE);
    }

    /**
     * Continue stays disabled until enableButton has run, even across later updateUI calls.
     */
    private void updateSenderLightButton() {
        int label = getContinueLabel();
        actionButton.setText(label);
        actionButton.setTag(label);
        actionButton.setEnabled(continueEnabled);
    }

    public void enableButton() {
        continueEnabled = true;
        // Also enables the button at once instead of waiting for the next updateUI.
        actionButton.setEnabled(true);
    }

    private void updateSenderHeavyUI() {
        // display warnings
        showHeavyWarnings();

        // update button
        int label = getActionButtonText();
        actionButton.setText(label);
        actionButton.setTag(label);
    }

    private void showHeavyWarnings() {
        // With local apps, both messages appear with red spans, the second one naming peerName;
        // otherwise both turn INVISIBLE, which, unlike GONE, keeps their space in the layout.
        if (localAppsAvailable) {
            String text = getResources().getString(R.string.heavy_sender_body_warning);
            Spannable spannable = utils.formatSpans(text, TextFormatter.redColor, 1, 1.0F);
            chargesWarningView.setVisibility(View.VISIBLE);
            chargesWarningView.setText(spannable);

            text = getResources().getString(R.string.heavy_sender_body_status, peerName);
            spannable = utils.formatSpans(text, TextFormatter.redColor, 1, 1.0F);
            appsAvailableView.setVisibility(View.VISIBLE);
            appsAvailableView.setText(spannable);
        } else { // no local apps
            appsAvailableView.setVisibility(View.INVISIBLE);
            chargesWarningView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateHeavyReceiverUI() {

        logger.debug(TAG, "updateHeavyReceiverUI: change button to continue");

        // update button
        int label = getContinueLabel();
        actionButton.setText(label);
        actionButton.setTag(label);
    }

    /**
     * Maps 0 to transferring, 1 to complete, 2 to cancelled, 3 to skipped and 4 to broken; the
     * first two depend on direction and the rest on light or heavy, and any other index falls back
     * to R.string.empty. This class only passes 0, 1 and 3.
     */
    private String getStatusTitle(int index) {
        String text;
        int id = R.string.empty;
        switch (index) {
            case 0:
                id = isSending ? R.string.sender_title_transferring : R.string.receiver_title_transferring;
                break;
            case 1:
                id = isSending ? R.string.sender_title_complete : R.string.receiver_title_complete;
                break;
            case 2:
                id = isLightTransfer ? R.string.transfer_light_cancelled : R.string.transfer_heavy_cancelled;
                break;
            case 3:
                id = isLightTransfer ? R.string.transfer_light_skipped : R.string.transfer_heavy_skipped;
                break;
            case 4:
                id = isLightTransfer ? R.string.transfer_light_broken : R.string.transfer_heavy_broken;
                break;
        }
        text = getResources().getString(id);
        return text;
    }

    private String getProgressPercentText(int pc) {
        return getResources().getString(R.string.transfer_progress_pc, pc);
    }

    private String getProgressText(String xfer, String tot) {
        return getResources().getString(R.string.transfer_progress_text, xfer, tot);
    }

    private int getCancelLabel() {
        return R.string.button_cancel;
    }

    private int getContinueLabel() {
        return R.string.button_continue;
    }

    private int getExitLabel() {
        return R.string.button_exit;
    }

    private void applyProgress(int progress, String percent, String dataClass, String bytes) {
        int pgs = progressBar.getProgress();

        // The bar never moves backward except for a reset to 0: with the bar at 40, an update of
        // 35 leaves the bar and percent at 40, while the title and byte text still change.
        if (progress == 0 || progress > pgs) {
            progressBar.setProgress(progress);
            percentView.setText(percent);
        }
        if (dataClass != null) {
            titleView.setText(dataClass);
        }
        if (bytes != null) {
            bytesView.setText(bytes);
        }
    }

    /**
     * Linear scan returning the first entry of that type, or -1 when none matches, which every
     * caller checks before touching the list.
     */
    private int findItemPosition(int itemType) {

        for (int i = 0, size = transferableDataClasses.size(); i < size; i++) {
            if (transferableDataClasses.get(i).getType() == itemType) {
                return i;
            }
        }
        return -1;
    }

}

package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

/**
 * Base for transfer fragments. It reads the peer and transfer setup from the arguments and binds
 * the host as the OnButtonPressedListener.
 */
public abstract class BasePeerTransferFragment extends android.support.v4.app.ListFragment {

    private static final Logger logger = Logger.getInstance();

    /**
     * the name of the peer we are communicating with
     */
    protected String peerName;
    /**
     * the type of transfer
     */
    protected int transferType;
    /**
     * the class of transfer
     */
    protected int transferClass;

    /**
     * holds a list of categories that can be transferred
     */
    protected ArrayList<DataClassInfo> transferableDataClasses = null;

    /**
     * those categories that are present (considered for transfer) but are not currently transferable
     */
    protected ArrayList<DataClassInfo> nonTransferableDataClasses = null;

    /**
     * utility to set fonts
     */
    protected TextFormatter utils;

    /**
     * the hosting Activity, which must implement this listener
     */
    protected OnButtonPressedListener listener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fetch arguments
        final Bundle args = getArguments();
        // Without arguments the fields keep their defaults: null name and lists, 0 type and class.
        if (args != null) {
            final String peerNameFromArgs = args.getString("com.zenlerio.jio.jioswitch.target_group_name");
            // A missing name becomes "UNKNOWN". Underscores turn into spaces, so "my_phone" shows
            // as "my phone".
            peerName = peerNameFromArgs == null ? "UNKNOWN" : peerNameFromArgs.replace("_", " ");
            logger.debug("BasePeerTransferFragment", "onCreate: mPeerName=" + peerName);

            // A missing transfer type or class reads as 0.
            transferType = args.getInt("com.zenlerio.jio.jioswitch.transfer_type", 0);

            transferClass = args.getInt("com.zenlerio.jio.jioswitch.transfer_class", 0);

            // Either list is null when its key is absent.
            transferableDataClasses = args.getParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes");

            logger.debug("BasePeerTransferFragment", "onCreate: mTransferType=" + transferType + ", mTransferClass=" + transferClass + ", mTransDataClassArrayList=" + transferableDataClasses);

            nonTransferableDataClasses = args.getParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes");
        }

        // The formatter is set up even when there are no arguments.
        utils = TextFormatter.getInstance(getActivity());
    }

    /**
     * ensures the containing Activity implements {@link OnButtonPressedListener}
     *
     * @param activity the Activity which created this Fragment
     */
    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        final android.support.v4.app.FragmentActivity act = getActivity();
        // When getActivity() returns null the cast is skipped and listener stays null.
        if (act != null) {
            try {
                // A host that does not implement the interface fails here with a message naming
                // it, not later at the first button press.
                listener = (OnButtonPressedListener) act;
            } catch (ClassCastException e) {
                // the host Activity does not implement our listener
                throw new ClassCastException(act.toString() + " must implement OnButtonPressedListener");
            }
        }
    }

    protected void showToast(final String message) {
        // Short toast using getActivity() as the context.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

}

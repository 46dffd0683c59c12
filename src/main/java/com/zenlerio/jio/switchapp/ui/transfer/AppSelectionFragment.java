/*
 * Shows every transferable app in a multi-choice list with a done button. newInstance packs the
 * byte total, the data type count, the preselected apps and all apps into the arguments bundle,
 * and onCreate unpacks them into fields. onCreateView then builds a working selection list from
 * those fields and hands the full app list to an AppSelectionAdapter. The host activity must
 * implement AppSelectionListener, which onAttach stores in listener. The done button's
 * AppSelectionConfirmListener receives this fragment.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenlerio.jio.jiocore.managers.JioAppManager;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

/**
 * This Fragment class contains the list of apps and a done button.
 */
public class AppSelectionFragment extends ListFragment {

    /**
     * Bundle keys shared by newInstance and onCreate; if a key is changed on one side only, the
     * value read in onCreate falls back to 0 or null.
     */
    private static final String ARG_CLASS_COUNT = "com.zenlerio.jio.jioswitch.transferable_data_classes_total";
    private static final String ARG_TOTAL_BYTES = "com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes";
    private static final String ARG_SELECTED_APP_LIST = "com.zenlerio.jio.jioswitch.transferable_apps_selected";
    private static final String ARG_APP_LIST = "com.zenlerio.jio.jioswitch.transferable_apps_total";

    /**
     * Static and public, so every instance uses the one loader taken from the application object.
     */
    public static final ImageLoader imageLoader = JioSwitchApplication.getImageLoader();

    int totalClassCount;
    long totalBytes;
    ArrayList<JioAppManager.AppDescription> totalApps = new ArrayList<>();
    ArrayList<JioAppManager.AppDescription> selectedApps = new ArrayList<>();
    TextFormatter styler;
    protected AppSelectionListener listener;
    protected long transferSize = -1;
    /**
     * Static, so one value is shared by every instance of this fragment.
     */
    static int lastSelected = -1;

    private AppSelectionAdapter adapter;

    public static AppSelectionFragment newInstance(long totalBytes,
                                                   int totalTypes,
                                                   ArrayList<JioAppManager.AppDescription> selectedApps,
                                                   ArrayList allApps) {
        Bundle args = new Bundle();
        args.putInt(ARG_CLASS_COUNT, totalTypes);
        args.putLong(ARG_TOTAL_BYTES, totalBytes);
        args.putParcelableArrayList(ARG_SELECTED_APP_LIST, selectedApps);
        args.putParcelableArrayList(ARG_APP_LIST, allApps);
        AppSelectionFragment fragment = new AppSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            // A missing byte total reads as 0, and a missing type count also reads as 0.
            totalBytes = args.getLong(ARG_TOTAL_BYTES, 0);
            totalClassCount = args.getInt(ARG_CLASS_COUNT);
            selectedApps = args.getParcelableArrayList(ARG_SELECTED_APP_LIST);
            totalApps = args.getParcelableArrayList(ARG_APP_LIST);
            Log.i("APPLISTSELECTION", "onCreate: total bytes to transfer = " + totalBytes);
        }

        super.onCreate(savedInstanceState);
        styler = TextFormatter.getInstance(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                listener = (AppSelectionListener) activity;
            } catch (ClassCastException e) {
                // A host activity that does not implement AppSelectionListener fails here, at
                // attach time.
                throw new ClassCastException(activity.toString()
                        + " must implement OnButtonPressedListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the app list layout
        View v = inflater.inflate(R.layout.fragment_apps_list_selection, container, false);
        ListView lv = (ListView) v.findViewById(android.R.id.list);

        // With no preselection every app starts selected: for 5 apps and a null list, selectedApps
        // becomes a copy holding all 5. Either way a new list is made, so adding to or removing
        // from selectedApps does not change the list object stored in the arguments.
        if (selectedApps == null) {
            selectedApps = new ArrayList<>(totalApps);
        } else {
            selectedApps = new ArrayList<>(selectedApps);
        }

        // Set up the list adapter
        adapter = new AppSelectionAdapter(this, totalApps);
        lv.setAdapter(adapter);
        // Multiple choice lets several rows be checked at the same time.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Button backButton = (Button) v.findViewById(R.id.appselectionlistdone);
        // The done button's listener gets this fragment, which gives it access to the fields
        // above.
        backButton.setOnClickListener(new AppSelectionConfirmListener(AppSelectionFragment.this));


        return v;
    }


}

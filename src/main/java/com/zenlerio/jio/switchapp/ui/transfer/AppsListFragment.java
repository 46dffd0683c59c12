package com.zenlerio.jio.switchapp.ui.transfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

public class AppsListFragment extends android.support.v4.app.ListFragment {

    static final Logger log = Logger.getInstance();

	/**
	 * These static fields are shared by every AppsListFragment and outlive any single instance, so
	 * scroll and download state carry over to a new fragment.
	 */
	static int selectedPosition = ListView.INVALID_POSITION;
	private static int savedFirstVisiblePosition = 0;
	
	static boolean downloading = false;
	static int currentProgress = 0;
	public static final ImageLoader imageLoader = JioSwitchApplication.getImageLoader();
	
	
	private boolean jioSwitchAvailable;
	/**
	 * Written once from the arguments in creation. For connected, refreshView also re-reads it
	 * from the arguments.
	 */
	boolean onBoxNetwork;
	boolean connected;
	boolean transferredAppsList;
	ArrayList<JioAppObject> apps;

    /** Holds on-screen objects for each app in the list. */
	AppsListAdapter adapter;
	
	private ProgressBar progressBar;
	private TextView statusView;
	private TextView onlineReminderView;
	private Button installButton;

	TextFormatter uiHelper;
	
	protected AppActionListener listener;

    /**
     * Initializes a new instance of fragment to display apps either available from a connected
     * JioSwitch box or from the best-known top apps.
     * @param apps The list of apps to show.
     * @param transferredAppsList Whether the list displayed is the list of apps transferred from
     *                            the sender to the receiver. If so, the header will be different.
     * @param jioSwitchAvailable Whether JioSwitch is available.
     * @param onBoxNetwork Whether this device is connected to a network provided by a box.
     * @param isConnected Whether this device is connected to a JioSwitch sender/receiver peer.
     * @param appDownloading Tells whether there are apps running downloads at time of creation
     * @return A new instance of fragment AppsListFragment for the given app list.
     */
    public static AppsListFragment newInstance(
            ArrayList<JioAppObject> apps, boolean transferredAppsList, boolean jioSwitchAvailable,
            boolean onBoxNetwork, boolean isConnected, boolean appDownloading) {
        log.info("AppsListFragment", "APP LIST: newInstance");
        Bundle args = new Bundle();
        // These keys must match the ones read back during creation and in refreshView.
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.apps", apps);
        args.putBoolean("com.zenlerio.jio.jioswitch.which_app_list", transferredAppsList);
        args.putBoolean("com.zenlerio.jio.jioswitch.jio_switch_available", jioSwitchAvailable);
        args.putBoolean("com.zenlerio.jio.jioswitch.on_box_network", onBoxNetwork);
        args.putBoolean("com.zenlerio.jio.jioswitch.is_connected", isConnected);
        args.putBoolean("com.zenlerio.jio.jioswitch.downloading", appDownloading);
        AppsListFragment fragment = new AppsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AppsListFragment() {
        // Required empty public constructor
    }

    /** onCreate: restores the selected position and reads the fragment arguments. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("AppsListFragment", "APP LIST: onCreate");
        setRetainInstance(true);

        if (savedInstanceState != null) {
            // The saved position replaces the static value only when state is being restored.
            selectedPosition = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.selected_position");
        }

        Bundle args = getArguments();
        if (args != null) {
            apps = args.getParcelableArrayList("com.zenlerio.jio.jioswitch.apps");
            transferredAppsList = args.getBoolean("com.zenlerio.jio.jioswitch.which_app_list");
            // This overwrites the shared static flag with the value given to newInstance.
            downloading = args.getBoolean("com.zenlerio.jio.jioswitch.downloading");
            jioSwitchAvailable = args.getBoolean("com.zenlerio.jio.jioswitch.jio_switch_available");
            onBoxNetwork = args.getBoolean("com.zenlerio.jio.jioswitch.on_box_network");
            connected = args.getBoolean("com.zenlerio.jio.jioswitch.is_connected");
        }

        uiHelper	= TextFormatter.getInstance(getActivity());	

        log.info("AppsListFragment", "APP LIST: onCreate DONE");
    }

    /** Keeps the attached activity as the app action listener. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                listener = (AppActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
            }
        }
    }

    /** onCreateView: builds the list, the status texts and the install button. */
    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log.info("AppsListFragment", "onCreateView: mSelectedPosition="+selectedPosition
                +", mIsOnBoxNetwork="+onBoxNetwork);

        View v = inflater.inflate(R.layout.fragment_apps_list, container, false);

        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        statusView = uiHelper.asTextView(v.findViewById(R.id.loadingStatus),
                                        TextFormatter.robotoRegular);
        statusView.setVisibility(View.GONE);

        TextView tv = uiHelper.asTextView(v.findViewById(R.id.header),
                                        TextFormatter.robotoRegular);
        tv.setText(transferredAppsList
                ? R.string.transferred_apps_header : R.string.top_apps_header);

        ListView listView = (ListView)v.findViewById(android.R.id.list);

        log.info("AppsListFragment",
                "onCreateView: there are "+apps.size()+" apps available");

        /* Set the apps list */
        adapter = new AppsListAdapter(this, apps);
        listView.setAdapter(adapter);
        
        // Several rows can be checked at once.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // An empty list shows a status text instead. Being disconnected takes priority over the
        // transferred-list message.
        if (apps.size() == 0) {
        	log.debug("AppsListFragment",
        			"onCreateView: mIsJioSwitchAvailable? "+jioSwitchAvailable);
        	log.debug("AppsListFragment",
        			"onCreateView: mIsTransferredAppsList? "+transferredAppsList);
        	if (!connected) {
        		String cts = getResources().getString(R.string.connect_to_jioswitch);
        		statusView.setText(cts);
        		statusView.setVisibility(View.VISIBLE);
        	} else if (transferredAppsList) {
                statusView.setText("All transferred apps have already been installed");
                statusView.setVisibility(View.VISIBLE);
            } else {
        		StringBuilder s = new StringBuilder(
	        			getResources().getString(R.string.no_apps_available)); 
	        	log.debug("AppsListFragment",
	        			"onCreateView: showNoAppsAvailable: mIsOnBoxNetwork="
	        			+onBoxNetwork);
	        	if (!connected) {
                    s.append(getResources().getString(R.string.no_apps_offline));
	        	} 

	            statusView.setText(s.toString());
        	}
        	statusView.setVisibility(View.VISIBLE);
        }

        onlineReminderView = uiHelper.asTextView(v.findViewById(R.id.goOnlineReminder),
                TextFormatter.robotoRegular);
        // The reminder shows only when the preference is set (absent counts as false), the device
        // is on a box network and at least one app is listed.
        final boolean showOnlineReminderMessage
                =JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.show_online_reminder", false)
                && onBoxNetwork && apps.size()>0;
        log.debug("AppsListFragment",
                "onCreateView: showOnlineReminderMessage? "+(showOnlineReminderMessage?"YES":"NO"));
        onlineReminderView.setVisibility(
                showOnlineReminderMessage ? View.VISIBLE : View.GONE);

        installButton = uiHelper.asButton(v.findViewById(R.id.installButton), TextFormatter.robotoRegular);
        installButton.setVisibility(View.VISIBLE);
        installButton.setEnabled(true);
        installButton.setOnClickListener(installClickListener);
        
        log.debug("AppsListFragment",
                "onCreateView: mIsDownloading? "+(downloading?"YES":"NO"));

        // While a download runs the button stays disabled. It is enabled again by
        // resetDownloadState, refreshView or onDownloadsFinished.
        if (downloading) {
			log.debug("AppsListFragment", "onCreateView: disable the done & install buttons while downloading");
			installButton.setEnabled(false);
		} else {
			final boolean anyInstallable = anyAppsInstallable();
	        log.debug("AppsListFragment",
	                "onCreateView: are any apps available for install? "+anyInstallable);
	        if (anyInstallable) {
	        	log.debug("AppsListFragment",
	        			"onCreateView: not all are installed so show the install button");
	        } else {
	        	log.debug("AppsListFragment",
	                "onCreateView: not downloading and no apps which can be installed");
                installButton.setEnabled(false);
	        }
		}

        return v;
    }

    /** onStart: scrolls back to the saved first visible position. */
    @Override
    public void onStart() {
        super.onStart();
        getListView().setSelection(savedFirstVisiblePosition);
        log.info("AppsListFragment", "onStart");
    }

    /** onStop: remembers the first visible position. */
    @Override
    public void onStop() {
        super.onStop();
        // Kept in a static so a new instance of this fragment opens at the same scroll position.
        savedFirstVisiblePosition = getListView().getFirstVisiblePosition();
        log.info("AppsListFragment", "onStop");
    }

    /** onSaveInstanceState: stores the selected position. */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
		outState.putInt("com.zenlerio.jio.jioswitch.selected_position", selectedPosition);
        log.info("AppsListFragment", "onSaveInstanceState");
	}

	/**
     * Go back to the initial state of the app list (always display first top app).
     */
    public void resetToStart() {
        // Does nothing when the list is already at the top.
        if (savedFirstVisiblePosition>0) {
            savedFirstVisiblePosition = 0;
            log.debug("AppsListFragment", "resetToStart() mAppListAdapter: " + adapter);
            if (adapter != null) {
                ListView mAppsView = getListView();
                // A failure to scroll is only logged, so the reset never throws to the caller.
                try {
                    mAppsView.setSelection(savedFirstVisiblePosition);
                } catch (Exception e) {
                    log.info("AppsListFragment", "can't set list to first visible position: " + e.toString());
                }
            }
        }
    }

    /**
     * Leaves the downloading state, refreshes the list and re-enables the install button.
     */
    public void resetDownloadState() {
        downloading = false;
        adapter.notifyDataSetChanged();
        installButton.setEnabled(true);
    }

    /**
     * Refreshes the row of the given app, or the whole list when no app is given.
     * @param appObj The application for which we want to update the UI.
     */
    public void refreshView(JioAppObject appObj) {
        // The connection flag is re-read from the arguments, so it reflects the value given to
        // newInstance, not any later change.
        connected = getArguments().getBoolean("com.zenlerio.jio.jioswitch.is_connected");
        log.info("AppsListFragment", "refreshView("+appObj+")");

        if (appObj != null) {
            final int position = findPositionInList(appObj);
            int viewPosition = toScreenPosition(position);
            log.info("AppsListFragment", "refreshView("+appObj.getPackageName()+") "
                    +"sort index="+appObj.getSortingSeq()+", "
                    +"appPositionInList="+position+", "
                    +"appPositionOnScreen="+viewPosition+", "
                    +"mCurrentProgress="+currentProgress);
            View appView = null;
            if (viewPosition >= 0) {
                appView = getListView()
                        .getChildAt(viewPosition);
                // Passing the existing row rebinds it in place instead of refreshing the whole
                // list. Rows that are off screen are skipped.
                adapter.getView(position, appView, getListView());
            }
        } else { // App object not provided so refresh the whole list.
            adapter.notifyDataSetChanged();
        }

        // Re-enables the install button only when no download is running and the device is
        // connected.
        if (!downloading && connected) {
            log.debug("AppsListFragment", "onCreateView: disable the done & install buttons while downloading");
            installButton.setVisibility(View.VISIBLE);
            installButton.setEnabled(true);
        }
    }

    public void clearProgress(JioAppObject appObj) {
        // A progress of 0 skips the downloading branch in updateProgress.
        updateProgress(appObj, 0);
    }

    public void markCancelled(JioAppObject appObj) {
        // A progress of -1 also skips the downloading branch. The row then depends on the app's
        // state.
        updateProgress(appObj, -1);
    }
    
    /**
     * Decide whether or not to display the current progress bar found in the
     * row corresponding to a given app object.
     * If there was an error (cancelled, no connection, etc.), clear the progress.
     * @param appObj The app for which to display the progress bar, if visible.
     * @param progress Current progress of the data transmission.
     */
    public void updateProgress(JioAppObject appObj, int progress) {
        int position = findPositionInList(appObj);
        // Stored in the shared static field even when the row is off screen.
        currentProgress = progress;
        int viewPosition = toScreenPosition(position);
        if (viewPosition >= 0) {
            View selected = getListView().getChildAt(viewPosition);
            if (selected != null) {
                ViewHolder holder = (ViewHolder)selected.getTag();
                // Any positive value shows the row as downloading with the cancel icon. Zero or
                // negative values fall through to the state checks.
                if (progress > 0) {
                    holder.cancelIcon.setVisibility(View.VISIBLE);
                    holder.retryButton.setVisibility(View.GONE);
                    holder.progressBar.setProgress(progress);
                    holder.appDownloadStatus.setText(R.string.appDownloading);
                } else if (appObj.getState() == 9) {
                    holder.progressBar.setProgress(0);
                    holder.appDownloadStatus.setText(R.string.appCancelled);
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.cancelIcon.setVisibility(View.GONE);
                    adapter.getView(position, selected, getListView());
                } else {
                    adapter.getView(position, selected, getListView());
                }
            }
        }
    }

	public void showInstalling(JioAppObject appObj) {
        int position = findPositionInList(appObj);
        int viewPosition = toScreenPosition(position);
        if (viewPosition >= 0) {
            View selected = getListView().getChildAt(viewPosition);
            if (selected != null) {
                ViewHolder holder = (ViewHolder)selected.getTag();
                log.debug("AppsListFragment",
                        "APP INSTALL app "+appObj.getAppName()+" downloaded/installing. "
                        +"Offer available? "+appObj.hasOffer());
                holder.installButton.setVisibility(View.VISIBLE);
                // The button text depends on whether the app has an offer.
                final int btnTextId = appObj.hasOffer()
                        ? R.string.app_install_to_redeem_button
                        : R.string.app_install_button;
                holder.installButton.setText(getResources().getString(btnTextId));
                holder.installButton.setEnabled(true);
                holder.appDownloadStatus.setText("");
                holder.cancelIcon.setVisibility(View.GONE);
            }
        }
	}

    /**
     * Shows or hides the reminder to go online. Only applies while on a box network.
     * @param showMsg Whether the message should be shown.
     */
    public void setOnlineReminderVisible(boolean showMsg) {
		log.debug("AppsListFragment","showOnlineReminderMessage("+showMsg+")");
        // Calls are ignored when not on a box network.
        if (onBoxNetwork) {
            final int visibility = showMsg ? View.VISIBLE : View.GONE;
            log.debug("AppsListFragment","showOnlineReminderMessage("+showMsg+") : "+visibility);
            onlineReminderView.setVisibility(visibility);
        }
    }

    /**
     * Prepare an app to be downloaded again when the user hits "Install".
     * @param appObj The app to mark for retry.
     */
    public void markForRetry(JioAppObject appObj) {
        log.debug("AppsListFragment", "showRetryMessage("+appObj.getPackageName()+")");
        // State 8 is one of the states installSelected collects, so the next install picks this
        // app up.
        appObj.setState(8); // Change state so it can be installed in next session
        refreshView(appObj);
    }

    /**
     * Leaves the downloading state, re-enables the install button if there are
     * still installable apps and puts apps in state 2 or 3 back to state 1.
     */
	public void onDownloadsFinished() {
		log.debug("AppsListFragment",
                "updateUIForDownloadsFinished - are there items still downloading?");
        downloading = false;

        // The button is only re-enabled. It keeps the listener onCreateView gave it.
        if (anyAppsInstallable()) {
			installButton.setEnabled(true);
		}

        if (apps != null) {
	        for (JioAppObject appObj : apps) {
                final int state = appObj.getState();
                // States 2 and 3 go back to 1, which installSelected collects again.
                if (state == 2 || state == 3) {
                    appObj.setState(1);
                }
	        }
            adapter.notifyDataSetChanged();
        }
	}

    /**
     * Shortcut to find if the specified list position is visible on-screen.
     * @param position An item's row in the list.
     * @return -1 if the item is not visible; an index amongst the currently
     * visible rows otherwise.
     */
    private int toScreenPosition(int position) {
        // For example, with rows 10 to 15 visible, position 12 gives child 2 and position 9 gives
        // -1.
        int firstVisible = getListView().getFirstVisiblePosition();
        int lastVisible = getListView().getLastVisiblePosition();
        int onscreenPosition = firstVisible<=position && position<=lastVisible
                ? position-firstVisible : -1;
        return onscreenPosition;
    }
    
    /**
     * Looks through the list of apps and returns the position where it found
     * the one with the same package name as the one provided.
     * @param app The app to be looked for.
     * @return Position in list, or -1 when no app is given or it is not in the list.
     */
    private int findPositionInList(JioAppObject app) {
        // A null app gives -1, and so does an empty list.
        int position = -1;
        if (app!= null) {
            for (JioAppObject appObj : apps) {
                position++;
                if (app.getPackageName().equals(appObj.getPackageName())) {
                    return position;
                }
            }
        }
        return -1;
    }

    private final View.OnClickListener installClickListener
            = new InstallClickListener(this);

    public void installSelected() {
        View appView = null;

        appView = installButton.getRootView();
        // The root view stays disabled after a successful selection. It is re-enabled here only
        // when nothing was selected.
        appView.setEnabled(false);

        SparseArray<JioAppObject> selectedApps = new SparseArray<JioAppObject>();
        long totalFileSize = 0;

        for (int i = 0; i < apps.size(); i++) {
            JioAppObject appObj = apps.get(i);
            final int appState = appObj.getState();

            // Only apps in states 1, 4 or 8 are sent. Each one is keyed by its list index, so the
            // listener receives list positions.
            if (appState == 1
                    || appState == 4
                    || appState == 8) {
                selectedApps.append(i, appObj);
                totalFileSize += appObj.getFileSize();
            }
        }

        if (selectedApps.size()>0) {
            // Set before notifying the listener, so a refresh it triggers already sees the
            // downloading state.
            downloading = true;
            listener.onProgressUpdate(selectedApps, totalFileSize);
        } else {
            showToast("You must have at least one application selected or already downloaded");
            appView.setEnabled(true);
        }

        adapter.notifyDataSetChanged();
    }

	private boolean anyAppsInstallable() {
        // A null or empty list returns false.
        boolean isInstallable = false;
        log.debug("AppsListFragment",
        		"anyAppsInstallable() are we on box wifi? " + onBoxNetwork);

        if (this.apps != null) {
            for (JioAppObject appObj : apps) {
                log.debug("AppsListFragment",
                        "anyAppsInstallable() appObj "+appObj.getPackageName()+" state: "+ appObj.getState());
                // When not connected, an app counts only if it is still downloading and not
                // installed. When connected, any app that is not installed counts. The loop stops
                // at the first match.
                if (!connected) {
                    isInstallable = appObj.isDownloading() && !appObj.isInstalled();
                	log.debug("AppsListFragment",
                            "isAvailableForInstall? "+
                            appObj.isDownloading()+" && "+ (!appObj.isInstalled())+
                            " = "+isInstallable);
                } else {
                    isInstallable = !appObj.isInstalled();
                }
                if (isInstallable) {
                    break;
                }
            }
        }

        return isInstallable;
    }
    
	
	
	private void showToast(String msg) {
		Context context = getActivity();
		int duration = Toast.LENGTH_LONG;		
		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}

}

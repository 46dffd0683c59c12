/*
 * Lets the user choose which kind of peer to pair with. It styles the title, the image and three
 * buttons by transferType, and wires each button to a click listener that gets this activity and a
 * string array. startOldPairingFlow, showHotspotDetailsScreen and isHosting are package-visible
 * rather than private. setupViews adds the device-discovery and connection listeners on each
 * resume, and loadData removes them. Each screen opened from here receives the transfer type, the
 * peer type and this activity's own launching intent.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.utils.AppMonitorService;
import com.zenlerio.jio.switchapp.utils.GoogleAnalyticsHelper;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

public class StartPeerActivity extends JioBaseActivity implements ExitDialogListener {
	static final Logger logger = Logger.getInstance();
	
	static final GoogleAnalyticsHelper adManager = GoogleAnalyticsHelper.getInstance();
	
	public StartPeerActivity() {
		super("StartPeerActivity");
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.info("StartPeerActivity", "onCreate");
		setContentView(R.layout.activity_select_peer);
		
		setupTransferTypeView();

		setupAndroidButton();
		setupIOSButton();
		setupOtherButton();
		
		// Set in onCreate, so the caller already sees RESULT_OK if the user leaves with back
		// before any other result is set.
		setResult(Activity.RESULT_OK);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		logger.info("StartPeerActivity", "onResume");

		// Cleared on every resume before listeners are re-added, so hotspot support from an
		// earlier visit does not carry over.
		hotspotSupported = false;
		
		// Listeners are registered on every resume. loadData removes this same discovery
		// listener and connection listener.
		setupViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    logger.info("StartPeerActivity", "onPause");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		logger.info("StartPeerActivity", "onDestroy");
	}
	
	@Override
	public void onBackPressed() {
		logger.info("StartPeerActivity", "onBackPressed");
		super.onBackPressed();
	}	
	
	@Override
	protected void handleNetworkChange() {
		// Only logged here; super.handleNetworkChange is not called, so the base handling does not
		// run on this screen.
		logger.info("StartPeerActivity", "handleNetworkConnectionChange - IGNORE");		
	}
		
	private void setupTransferTypeView() {
		// transferType 0 picks the sender title, red text and the rocket image; any other value
		// picks the receiver title, orange and the parachute. The three button setups below repeat
		// the same 0 test.
		View transferTypeView = findViewById(R.id.transferType);
		TextView transferTypeTextView = transferHelper.asTextView(transferTypeView, TextFormatter.robotoBold);
		String text = getString((transferType == 0) ? R.string.select_peer_title_message_sender : R.string.select_peer_title_message_receiver);
		transferTypeTextView.setText(text);
		int color = (transferType == 0) ? getResources().getColor(R.color.red) : getResources().getColor(R.color.orange);
		transferTypeTextView.setTextColor(color);
		
		// Class.cast throws ClassCastException if the view is not an ImageView, but passes null
		// through if the id is absent, which then fails at setImageResource.
		ImageView imageNavigation = ImageView.class.cast(findViewById(R.id.backgroundImage));
		int resArg = (transferType == 0) ? R.drawable.ic_rocket : R.drawable.ic_parachute;
		imageNavigation.setImageResource(resArg);
	}

	private void setupAndroidButton() {
		View androidButtonView = findViewById(R.id.connectToAndroidPeerButton);
		Button btn2 = transferHelper.asButton(androidButtonView, TextFormatter.robotoBold);
		
		int res = (transferType == 0) ? R.color.solid_red : R.color.solid_orange;
		btn2.setBackgroundResource(res);
		// Each button gets its own string array, ss_ when transferType is 0 and rs_ otherwise, and
		// hands it to its listener together with this activity.
		String[] device = (transferType == 0) ? getResources().getStringArray(R.array.ss_android_button) : getResources().getStringArray(R.array.rs_android_button);
		
		btn2.setOnClickListener(new ConnectAndroidPeerClickListener(this, device));
	}
	
	private void setupIOSButton() {
		View iosButtonView = findViewById(R.id.connectToIOSPeerButton);
		Button btn3 = transferHelper.asButton(iosButtonView, TextFormatter.robotoBold);
		
		int res = (transferType == 0) ? R.color.solid_red : R.color.solid_orange;
		btn3.setBackgroundResource(res);
		String[] device = (transferType == 0) ? getResources().getStringArray(R.array.ss_ios_button) : getResources().getStringArray(R.array.rs_ios_button);
		
		btn3.setOnClickListener(new ConnectIosPeerClickListener(this, device));
	}

	private void setupOtherButton() {
		View otherButtonView = findViewById(R.id.connectToOtherPeerButton);
		Button btn4 = transferHelper.asButton(otherButtonView, TextFormatter.robotoBold);
		
		// Unlike the two solid buttons, this one gets a bordered selector background and a colour
		// state list for its text. Both are chosen by the same transferType test.
		int res = (transferType == 0) ? R.drawable.selector_border_red : R.drawable.selector_border_orange;
		btn4.setBackgroundResource(res);
		ColorStateList color = (transferType == 0) ? getResources().getColorStateList(R.drawable.selector_red) : getResources().getColorStateList(R.drawable.selector_orange);
		btn4.setTextColor(color);
		String[] device = (transferType == 0) ? getResources().getStringArray(R.array.ss_other_button) : getResources().getStringArray(R.array.rs_other_button);
		
		btn4.setOnClickListener(new ConnectOtherPeerClickListener(this, device));
		}	

	@Override
	protected android.support.v4.app.Fragment getCurrentFragment() {
		// No fragment is hosted here, so getCurrentFragment callers always get null.
		return null;
	}	
	
	/**
	 * True only when the replication client reports a non-null, non-empty connected-device list
	 * and then also returns a non-null group name. A null or empty list returns false without
	 * asking for the name.
	 */
	final boolean isHosting() {
		String apAddress = null;

		ArrayList hostedGroups = JioReplicationClient.getInstance().getConnectedDevices();
		logger.debug("StartPeerActivity", "isHosting: hosted groups: " + hostedGroups);
		if (hostedGroups != null && hostedGroups.size() > 0) {
			apAddress = JioReplicationClient.getInstance().getAllJoynGroupName();
		}			
		logger.debug("StartPeerActivity", "isHosting: hosting? hostId=" + apAddress);
		return (apAddress != null);
	}
	
	@Override
	public void onButtonClicked(Button button) {
		// The tag is a string resource id. OK, cancel and exit-no only log; exit-yes exits the
		// app; the connection-loss OK goes to connection control; any other id is passed to the
		// base class.
		int arg = getButtonTag(button);
    	switch (arg) {
    	case R.string.button_ok:
    	case R.string.button_cancel:
    	case R.string.exit_confirm_no:
    		logger.debug("StartPeerActivity", "do nothing just close the dialog");
    		break;
    	case R.string.exit_confirm_yes:
    		logger.debug("StartPeerActivity", "cancel");
    		exitApp();
    		break;    		
    	case R.string.dialog_connection_loss_ok_button:
    		gotoConnectionControl();
    		break;
    	default:
    		super.onButtonClicked(button);		
    		break;
    	}
	}	
	final void startOldPairingFlow() {
		logger.info("StartPeerActivity", "startOldPairingFlow");
		logger.debug("StartPeerActivity", "startOldPairingFlow: mIsOnBoxNetwork? " + onBox);
		// With onBox true, the replication service is started before the nearby-devices screen
		// opens with old-style pairing set to true.
		if (onBox) {
			logger.warn("StartPeerActivity", "startOldPairingFlow: startReplicationService");
			JioSwitchApplication.startReplicationService(2, true, false);			

			Intent intent = new Intent(this, JioNearByDevicesActivity.class);
			intent.putExtra("com.zenlerio.jio.jioswitch.old_style_pairing", true);
			intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
			intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
			intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
			startActivityIntent(intent, true);
		} else {
			// not on the box network yet, so let the user pick a wifi network first
			logger.warn("StartPeerActivity", "startOldPairingFlow: select wifi network");
			showWifiSelectionActivity(true);
		}			
	}
	
	final void showHotspotDetailsScreen() {
		logger.info("StartPeerActivity", "showHotspotDetailsScreen");

		// Unlike the old pairing flow, this path starts no replication service; it only forwards
		// transfer type, peer type and the launching intent.
		Intent intent = new Intent(this, HotspotDetailsActivity.class);
		intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
		intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
		intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		startActivityIntent(intent, true);
	}	
	
	private void showWifiSelectionActivity(boolean oldStylePairing) {
		logger.info("StartPeerActivity", "showWifiSelectionActivity(" + oldStylePairing + ")");
		// The nearby-devices intent is built but not started here; it is passed to the Wi-Fi
		// screen under NEXT_ACTIVITY. It carries its own copy of peer and transfer type plus the
		// pairing flag.
		Intent requiredIntent = new Intent(this, JioNearByDevicesActivity.class);
		requiredIntent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
		requiredIntent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
		requiredIntent.putExtra("com.zenlerio.jio.jioswitch.old_style_pairing", oldStylePairing);
		
		Intent intent = new Intent(this, WifiConnectionActivity.class);
		intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
		intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
		intent.putExtra("com.zenlerio.jio.jioswitch.NEXT_ACTIVITY", requiredIntent);
		intent.putExtra("com.zenlerio.jio.jioswitch.open_networks_accepted", false);
		intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		startActivityIntent(intent, true);
	}	
	
	/**
	 * Static, and it uses the application context, so it can run without an activity instance.
	 * stopService returns true only if a matching service was running, and that result is what
	 * gets logged.
	 */
	static void stopAppMonitorService() {
		logger.warn("StartPeerActivity", "stopAppMonitorService");
		Context context = JioSwitchApplication.getAppContext();
		boolean done = context.stopService(new Intent(context, AppMonitorService.class));
		logger.warn("StartPeerActivity", "stopAppMonitorService: DONE? " + done);
	}	
	
	@Override
	protected void loadData() {
			// Only detaches what setupViews attaches. The two must stay paired, or a discovery or
			// connection listener would stay registered to this activity.
			logger.debug("StartPeerActivity", "clearListeners");					
			JioReplicationClient.getInstance().unsetDeviceDiscoveryListener(this);
			unregisterConnectionListener();			
		}

	@Override
	protected void setupViews() {
		// Adds listeners only; the views themselves are built once in onCreate.
		logger.debug("StartPeerActivity", "addListeners");					
		JioReplicationClient.getInstance().setDeviceDiscoveryListener(this);	
		registerConnectionListener(true);
	}
}

/*
 * Shows one partner app's offer, reading everything from the arguments bundle in onCreateView: app
 * id, name, package, icon path, activation flag, an offer Parcelable and an install status. With
 * an offer present it fills in descriptions, coupon code, validity dates and a launch button whose
 * label and action depend on the coupon code. Without one it shows either an app-not-installed
 * message or an expired-offer message. Clicks reach the host activity through
 * ConsumerOfferCallback via the cancel and launch listeners, which read callback, appId and
 * appPackage from this fragment.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * A fragment for displaying an offer.
 */ 
public class ConsumerOfferFragment extends Fragment {

	final static Logger log = Logger.getInstance();
	private TextFormatter styler;

	/**
	 * Package-visible because ConsumerOfferLaunchListener reads appId and appPackage; both keep -1
	 * and null until onCreateView loads the arguments.
	 */
	int appId = -1;
	private boolean appActivated = false;
	private String appName = null; 
	String appPackage = null;
	private String appIconPath = null;
	ConsumerOfferCallback callback;
	private JioOfferObject offer = null;
	private int installStatus = -1;

	/**
	 * One listener instance serves both the cancel button and the expired layout's back button.
	 */
	private View.OnClickListener cancelListener = new ConsumerOfferCancelListener(this);

	public static ConsumerOfferFragment newInstance(Bundle offerBundle) {
		ConsumerOfferFragment fragment = new ConsumerOfferFragment();
		// Supply the bundle arguments:
		fragment.setArguments(offerBundle);
		return fragment;
	}

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		styler = TextFormatter.getInstance(getActivity());
		// The logged fields still hold their defaults here, since the arguments are read only
		// later, in onCreateView.
		log.debug("ConsumerOfferFragment", "onCreate() mAppId="+appId +", mAppName="+appName+", mAppPackage="+appPackage+", mAppIconPath="+appIconPath+", mAppActivated="+appActivated+", offer="+offer);
	}
	
	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		FragmentActivity activity = getActivity();
		// Without an activity the callback is left unset.
		if (activity != null) {
			try {
				callback = (ConsumerOfferCallback) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
			}
		}

	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_consumer_offer, container, false);
		// Retrieve our arguments:
		Bundle args = getArguments();
		if (args != null) {
			// Missing int keys read as 0 here, while installStatus below keeps -1 as its explicit
			// default.
			appId = args.getInt("org.reliance.jio.APP_ID");
			appName = args.getString("org.reliance.jio.APP_NAME");
			appPackage = args.getString("org.reliance.jio.APP_PACKAGE_NAME");
			appIconPath = args.getString("org.reliance.jio.APP_ICON_PATH");
			appActivated = args.getBoolean("org.reliance.jio.APP_ACTIVATED");
			offer = (JioOfferObject)args.getParcelable("org.reliance.jio.OFFER");	
			installStatus = args.getInt("org.reliance.jio.APP_INSTALL_STATUS", -1);

		}
		// Load the partner icon into the image view:
		ImageView iconView = (ImageView)v.findViewById(R.id.parterAppIcon);
		// A null path or a failed load gives a null bitmap, which leaves the icon empty.
		iconView.setImageBitmap(loadAppIcon(appIconPath));
		// organize text views:
		TextView appNameView = styler.asTextView(v.findViewById(R.id.partnerAppName), TextFormatter.robotoRegular);
		appNameView.setText(appName);
		appNameView.setSelected(true);
		// assign button callbacks:
		Button cancelButton = (Button)v.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(cancelListener);
		//get the handle of the Views 
		View offerExpired = v.findViewById(R.id.offerExpired);
		View offerAvailable = v.findViewById(R.id.offerAvailable);

		// A non-null offer shows the available panel; a missing offer is the expired or
		// not-installed case.
		if(offer != null) {	 
			offerExpired.setVisibility(View.GONE);
			offerAvailable.setVisibility(View.VISIBLE);

			styler.asTextView(v.findViewById(R.id.offerShortDesc), TextFormatter.robotoRegular).setText(offer.getShortDescription());
			styler.asTextView(v.findViewById(R.id.offerDescription), TextFormatter.robotoRegular).setText(offer.getDescription());
			String couponCode = offer.getCode();
			// The code line is filled only for a real code; null or the no-coupon placeholder
			// string leaves the layout's own text, while a code like SAVE10 goes through the
			// offer_screen_code format.
			if (couponCode != null && !couponCode.equals(getResources().getString(R.string.offer_screen_nocouponcode_text))) {
				styler.asTextView(v.findViewById(R.id.offerCode), TextFormatter.robotoRegular).setText(getResources().getString(R.string.offer_screen_code, couponCode));
			}

			TextView validityText = styler.asTextView(v.findViewById(R.id.offerValidity), TextFormatter.robotoRegular);
			// The start date is formatted without a year and the end date with one, and both go
			// into the validity string.
			String startDate = offer.getStartDate("dd MMM");
			String endDate = offer.getEndDate("dd MMM yyyy");
			validityText.setText(getResources().getString(R.string.offer_screen_validity_period, startDate, endDate));
			// The label is chosen here, and the click listener repeats the same browser-URL test
			// on the code at click time.
			int buttonText = getLaunchButtonText(couponCode);
			Button launchButton = styler.asButton(v.findViewById(R.id.launchAppButton), TextFormatter.robotoRegular);			
			launchButton.setText(buttonText);
			launchButton.setOnClickListener(new ConsumerOfferLaunchListener(this, couponCode));
		} else {

			offerExpired.setVisibility(View.VISIBLE);
			offerAvailable.setVisibility(View.GONE);
			Button cancelBtn = styler.asButton(v.findViewById(R.id.backButton), TextFormatter.robotoRegular);
			cancelBtn.setOnClickListener(cancelListener);
			
			ImageView sadImage = (ImageView)v.findViewById(R.id.sad_imageview);
			TextView messageIntro = (TextView) v.findViewById(R.id.offerexpire_msg_tv1);
			TextView message = (TextView) v.findViewById(R.id.offerexpire_msg_tv2);
			// Install status 0: app not installed, suggest other offers
			if(installStatus == 0){
				sadImage.setVisibility(View.GONE);
				message.setVisibility(View.VISIBLE);
				messageIntro.setText(getString(R.string.offer_screen_app_not_installed));
				message.setText(getString(R.string.offer_screen_check_other_app_msg));
				cancelBtn.setText(getString(R.string.offer_screen_view_other_offer_button));


			} else {//Or show expired offer detail page
				// Any install status other than 0, including the -1 default, shows the
				// expired-offer page.
				sadImage.setVisibility(View.VISIBLE);
				message.setVisibility(View.GONE );
				messageIntro.setText(getString(R.string.offer_screen_expired));
				cancelBtn.setText(getString(R.string.offer_screen_back_button));
			}

		}
		return v;
	}

	/**
	 * Loads the application icon from the given path.
	 * 
	 * @return the app icon, or null if the path is null or loading fails.
	 */
	private Bitmap loadAppIcon(String iconUrl) {
		Bitmap appIcon = null;
		try { 
			if (iconUrl != null) {
				log.debug("ConsumerOfferFragment","getAppIcon("+iconUrl+") iconPath: " + iconUrl);
				// Loads synchronously through the shared loader held by AppsListFragment, on the
				// UI thread, since onCreateView calls this.
				appIcon = AppsListFragment.imageLoader.loadImageSync(iconUrl);
				log.debug("ConsumerOfferFragment","getAppIcon("+iconUrl+") icon: " + appIcon);
			}
		} catch (Exception e) { 
			// Any exception is logged and the method returns null instead of propagating it.
			log.error("ConsumerOfferFragment", "getView() problem getting icon URL " + e.toString());
		}
		return appIcon;				
	}

	/**
	 * Return the label of the launch button for the given coupon code
	 * and the app's activation state.
	 * 
	 * @param couponCode the offer's coupon code
	 * @return the string resource of the launch button label
	 */
	private int getLaunchButtonText(String couponCode) {
		log.debug("ConsumerOfferFragment", "getLaunchButtonText("+couponCode+"), mAppActivated? " + appActivated);
		int launchButtonTextRes; 
		// Order sets precedence: the no-coupon placeholder beats activation, and activation beats
		// a URL code. A null code skips the first test and isNetworkUrl returns false for null, so
		// it ends at the installed-app label.
		if (couponCode != null && couponCode.equals(getResources().getString(R.string.offer_screen_nocouponcode_text))) {
			launchButtonTextRes = R.string.offer_screen_nocode_app_button_text; 
		} else if (appActivated) { 
			launchButtonTextRes = R.string.offer_screen_activated_app_button_text;
		} else if (isBrowserUrl(couponCode)) {
			launchButtonTextRes = R.string.offer_screen_browser_app_button_text;
		} else {
			launchButtonTextRes = R.string.offer_screen_installed_app_button_text;
		}
		return launchButtonTextRes;
	}

	boolean isBrowserUrl(String couponCode) {
		// True for http or https URLs; the launch listener uses the same test to choose between
		// opening the URL and launching the app.
		return URLUtil.isNetworkUrl(couponCode);
	}


}

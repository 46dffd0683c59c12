/*
 * Handles the offer's launch button: a coupon code that is an http or https URL goes to onOpenUrl,
 * otherwise the host launches the app by the fragment's appId and appPackage.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class ConsumerOfferLaunchListener implements View.OnClickListener {
	final ConsumerOfferFragment fragment;
	final String couponCode;
	ConsumerOfferLaunchListener(ConsumerOfferFragment offerFragment, String code) {
		fragment = offerFragment;
		couponCode = code;
	}
	@Override
	public void onClick(View v) {
		ConsumerOfferFragment.log.info("ConsumerOfferFragment", "onclick("+v+") mCallback:"+fragment.callback);
		if (fragment.isBrowserUrl(couponCode)) {
			fragment.callback.onOpenUrl(couponCode);
		} else {
			fragment.callback.onLaunchApp(fragment.appId, fragment.appPackage);
		}
	}
}

/*
 * Forwards a click on either the cancel or the back button of ConsumerOfferFragment to the host's
 * onCancel after logging the view and callback.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class ConsumerOfferCancelListener implements View.OnClickListener {
	final ConsumerOfferFragment fragment;
	ConsumerOfferCancelListener(ConsumerOfferFragment offerFragment) {
		fragment = offerFragment;
	}
	@Override
	public void onClick(View v) {
		ConsumerOfferFragment.log.info("ConsumerOfferFragment", "onclick("+v+") mCallback:"+fragment.callback);						
		fragment.callback.onCancel();
	}
}

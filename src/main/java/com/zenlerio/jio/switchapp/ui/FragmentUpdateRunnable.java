/*
 * Puts the activity's current fragment into the fragment_container view. It adds the fragment when
 * the container is empty and otherwise replaces the fragment there, pushing each change on the
 * back stack. The activity's fragmentUpdating flag is then cleared, whether or not the transaction
 * succeeded.
 */
package com.zenlerio.jio.switchapp.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenlerio.jio.switchapp.R;

class FragmentUpdateRunnable implements Runnable {
	final JioBaseActivity activity;

	FragmentUpdateRunnable(JioBaseActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void run() {
    	// A hidden activity only produces a warning; the update still goes ahead.
    	if (!activity.isVisible) {
			JioBaseActivity.log.warn(activity.logTag, "JioBasesActivity.updateFragment: ACTIVITY IS NOT VISIBLE can screen be updated?");
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);
		// Any exception from building or committing the transaction is logged and swallowed; a
		// plain commit throws IllegalStateException once the activity has saved its state.
		try {
			JioBaseActivity.log.debug(activity.logTag, "JioBasesActivity.updateFragment: fragment="+current+", resumed? "+(current==null?"-":current.isResumed())+", is visible? "+(current==null?"-":current.isVisible()));
			if (current == null) {
				fragmentTransaction.add(R.id.fragment_container, activity.getCurrentFragment());
			} else {
				fragmentTransaction.replace(R.id.fragment_container, activity.getCurrentFragment());
			}
			// A back stack entry with no name lets the back button undo each swap.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} catch (Exception e) {
			JioBaseActivity.log.warn(activity.logTag, "JioBasesActivity.updateFragment: problem creating/updating fragment "+e.toString());
		}
		// Cleared outside the try, so a failed update cannot leave the flag set.
		activity.fragmentUpdating = false;
		JioBaseActivity.log.warn(activity.logTag, "JioBasesActivity.updateFragment UPDATE COMPLETE");
    }
    
}

/*
 * Holds the views of one row in a peer transfer list (a DataClassCheckBox, three text views and an
 * action button) plus the owning BasePeerTransferFragment.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;

public class RowViewHolder {

	@SuppressWarnings("unused")
	final BasePeerTransferFragment owner;
	public DataClassCheckBox checkBox;
	public TextView descriptionView;
	public TextView statusView;
	public TextView detailView;
	public Button actionButton;
	
	protected RowViewHolder(BasePeerTransferFragment owner) {
		this.owner = owner;
	}
	 /**
     * Hides or shows the content of the view holder.
     * @param visibility the visibility to apply
     */
    public void setAllVisibility(int visibility) {
    	// The null checks let rows whose layout lacks some views use this holder; actionButton is
    	// not touched and keeps its own visibility.
    	if (checkBox != null) {
    		checkBox.setVisibility(visibility);
    	}
    	if (descriptionView != null) {
    		descriptionView.setVisibility(visibility);
    	}
    	if (statusView != null) {
    		statusView.setVisibility(visibility);
    	}
    	if (detailView != null) {
    		detailView.setVisibility(visibility);
    	}
    }
}
